/*
 * Contract for objects that update balances from an approval request and reject the step by
 * throwing BusinessException.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;

import javax.servlet.http.HttpServletRequest;

/**
 * 业务单据通过/不通过审批时更新余额
 */
public interface BalanceSaver {
	public abstract void save(HttpServletRequest request) throws BusinessException;
}
