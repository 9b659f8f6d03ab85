package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;

import javax.servlet.http.HttpServletRequest;

/**
 * 审核提交接口,会签能审所有人
 */
public interface WFAuditor {
	/**
	 * 审核提交
	 */
	 String commit(HttpServletRequest request) throws BusinessException;
}
