package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;

import javax.servlet.http.HttpServletRequest;

/**
 * 提交后执行的接口
 */
public interface IAfterCommit {
	
	/**
	 * 每次提交后都会执行的函数
	 * @param request
	 * @param instanceId
	 * @return
	 * @throws BusinessException
	 */
	public String executeWhenEver(HttpServletRequest request, String instanceId) throws BusinessException;
	
	/**
	 * 流程终审时执行的函数
	 * @param request
	 * @param instanceId
	 * @return
	 * @throws BusinessException
	 */
	public String executeFinalAudit(HttpServletRequest request, String instanceId) throws BusinessException;
}
