/*
 * Sends a workflow instance back by passing the instanceId, userId, comment and strBnData request
 * parameters to the serviceFacade bean and returning its result.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.ServiceFacade;

import javax.servlet.http.HttpServletRequest;

/**
 * 流程回退 
 */
public class DefaultWFRework implements WFRework {
	public DefaultWFRework() {
		super();
	}
	public String rework(HttpServletRequest request) throws BusinessException {
		ServiceFacade sf = (ServiceFacade)ApplusContext.getBean("serviceFacade");
		return sf.rework(
			request.getParameter("instanceId"), 
			request.getParameter("userId"), 
			request.getParameter("comment"), 
			request.getParameter("strBnData")
		);
	}
}
