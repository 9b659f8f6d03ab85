package com.gartetia.gk.config;

import java.util.List;

/**
 * <p>Description: 给表示单据配置信息的接口</p>
 */

public interface GKConfig {
    /**
     * 获得指定要素的用户级权层级控制
     * @param elementCode String
     * @return int
     */
    public int getControlLevel(String elementCode);
    /**
     * 获得指定要素的要素名称
     * @param elementCode String
     * @return String
     */
    public String getElementName(String elementCode);
    /**
     * 该要素是否要包含在单据中
     * @param elementCode 要素代码
     * @return 如果返回真, 表示该要素需要包含在对应的单据中, 否则表示该要素不需要包含在对应的单据中
     */
    public boolean isIncluded(String elementCode);
    /**
     * 取得指定要素是否为单据的特征值字段
     * @param elementCode 要素代码
     * @return 如果返回真, 表示该要素需要作为单据的特征值字段, 否则表示该要素不需要作为单据的特征值字段
     */
    public boolean isRandomEdit(String elementCode);
    /**
     * 面板中是否可编辑
     * @param elementCode 要素代码
     * @return 如果返回真, 表示该要素可以编辑, 否则表示其不可以编辑
     */
    public boolean isEdit(String elementCode);
    /**
     * 取的要素的扩展项类型
     * @param elementCode 要素代码
     * @return 扩展项类型
     */
    public String getExtendElementType(String elementCode);

    /**
     *取得按用户级权控制的要素代码列表
     * @return 返回好多个字符串对象的列表
     */
    public java.util.List getLevelControlFieldNames();

    /**
     *取得是特征值要素代码列表
     * @return 返回好多个字符串对象的列表
     */
    public java.util.List getDecFieldNames();
    /**
     *取得是否包含要素代码列表
     * @return 返回好多个字符串对象的列表
     */
    public java.util.List getIncludeFieldNames();

    /**
     * 取得特征值要素代码列表
     * @return 返回好多个字符串对象的列表
     */
    public java.util.List getIsRandomEditFieldNames();

    /**
     * 取得IS_NULL标志为真的要素代码列表
     * @return 返回好多个字符串对象的列表
     */
    public List getIsNullFieldNames();

	/**
	 * 取得生成余额表控制层级
	 */
    public int getGenBalanceLevel(String elementCode);
}
