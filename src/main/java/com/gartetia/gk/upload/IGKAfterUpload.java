package com.gartetia.gk.upload;

import java.util.List;
import java.util.Map;

/**
 * Implementations need a no-arg constructor. The returned string is placed unescaped inside the
 * result xml element.
 */
public interface IGKAfterUpload {


	/**
	 * 请在该接口的实现类中进行业务控制
	 * <p>
	 * 此方法下得到输入的State信息、文件的状态、解析后文件数据
	 * 
	 * 根据说明文档，进行业务控制，将结果以html table的方式 返回
	 * 
	 * @param params 前台传递的参数 利于扩展
	 * 
	 * @param content content 文件解析后的数据
	 * 
	 */
	public String excute(Map params, List content);




}
