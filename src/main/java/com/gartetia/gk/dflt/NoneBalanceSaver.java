package com.gartetia.gk.dflt;

import com.gartetia.gk.core.BalanceSaver;
import com.gartetia.gp.BusinessException;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>不做任何处理的平衡保存实现</p>
 * 
 */
public class NoneBalanceSaver implements BalanceSaver{

	/**
	 * 空实现,不做任何处理
	 * @param request 请求参数
	 * @throws BusinessException 
	 */
	public void save(HttpServletRequest request) throws BusinessException {

	}

}
