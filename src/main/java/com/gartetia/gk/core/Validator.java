package com.gartetia.gk.core;

import com.gartetia.gk.config.GKConfig;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.pub.RowDelta;

import javax.servlet.http.HttpServletRequest;

/**
 * Two entry points: one reads its input from the request, the other is given the table, workflow
 * instance id and row delta directly.
 */
public interface Validator {
	/**
	 * 子类的校验方法，定义校验规则
	 * 
	 * @param gkConfig
	 * @param request
	 * @throws BusinessException
	 */
	void validate(GKConfig gkConfig, HttpServletRequest request)
			throws BusinessException;

	/**
	 * 子类的校验方法，(指定rowDelta参数)定义校验规则
	 * 
	 * @param gkConfig
	 * @param tableName
	 * @param wfInstanceId
	 * @param rowDelta
	 * @throws BusinessException
	 */
	void validate(GKConfig gkConfig, String tableName, String wfInstanceId,
			RowDelta rowDelta) throws BusinessException;
}
