/*
 * Single-method contract, called with the request, that may refuse by throwing BusinessException.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;

import javax.servlet.http.HttpServletRequest;

public interface DecRecordDeleter {
	//当前节点为制单时，删除由于上次决策被退回而产生的决策记录。
	public abstract void deleteDecRecord(HttpServletRequest request) throws BusinessException;
}
