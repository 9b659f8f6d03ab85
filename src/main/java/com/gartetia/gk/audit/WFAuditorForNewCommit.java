/*
 * Commits workflow approval data through the serviceFacade bean's wfNewCommit, taking data,
 * componame and wfdata from request attributes and the user id from the session attribute
 * svUserID, and returns the facade's result unchanged.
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
public class WFAuditorForNewCommit implements WFAuditor{

	/**
	 * 功能：提交工作流的签核数据
	 * 参数：request:HttpServletRequest请求
	 */

	public String commit(HttpServletRequest request) throws BusinessException{
		ServiceFacade serviceFacade = (ServiceFacade)ApplusContext.getBean("serviceFacade");
		String data=(String)request.getAttribute("data");
		String componame=(String)request.getAttribute("componame");
		
		
		String userId=SessionUtils.getAttribute(request, "svUserID");
		String wfData=(String)request.getAttribute("wfdata");
		
		// Argument order is data, component, user, workflow data.
		return serviceFacade.wfNewCommit(data,componame, userId, wfData);
	}
}
