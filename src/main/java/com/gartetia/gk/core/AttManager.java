package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;

/**
 * Called with a process instance id only; implementations decide what to refresh.
 */
public interface AttManager {
	/**
	 * 更新附加信息
	 * @param processInstId  流程实例ID
	 * @throws BusinessException
	 */
	public void manage(String processInstId) throws BusinessException;
}
