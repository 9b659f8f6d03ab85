/*
 * Commits submitted workflow data by reading instance, template, component, workflow-data and
 * business-data parameters from the request, adding the session user ID, and passing them to the
 * service facade's simple commit.
 */
package com.gartetia.gk.audit;

import com.gartetia.gk.core.WFAuditor;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.ServiceFacade;
import com.gartetia.gp.pub.SessionUtils;

import javax.servlet.http.HttpServletRequest;

/**********************************************************************
 * 功能：工作流审核提交类
 ***********************************************************************/
public class WFAuditorForCommitSimply implements WFAuditor{

	/**
	 * 功能：提交上报数据
	 * 参数：request:HttpServletRequest请求
	 */

	public String commit(HttpServletRequest request) throws BusinessException{
		// The facade is fetched by bean name from the application context on every call, not held
		// in a field.
		ServiceFacade serviceFacade = (ServiceFacade)ApplusContext.getBean("serviceFacade");
		// Request parameters that are absent arrive as null, as the servlet API defines. The
		// facade's string result is returned unchanged.
		return serviceFacade.commitSimply(request.getParameter("strInstanceId"),request.getParameter("strTemplateId"), request.getParameter("strCompoId"),SessionUtils.getAttribute(request, "svUserID"),request.getParameter("strWfData"),request.getParameter("strBuData"));
	}
}
