/*
 * Contract for an extra update step given the request and login name.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;

import javax.servlet.http.HttpServletRequest;

/**
 * 额外的更新操作
 */
public interface ExtraSaver {
	public abstract void execute(HttpServletRequest request, String loginName) throws BusinessException;
}
