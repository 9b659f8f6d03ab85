/*
 * Implements WFUntread by reading the instance id, user id, comment and business data from the
 * request and passing them to the serviceFacade bean's untreadSimply, returning its result string.
 */
package com.gartetia.gk.untread;

import com.gartetia.gk.core.WFUntread;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.pub.ServiceFacade;

import javax.servlet.http.HttpServletRequest;

public class WFUntreadForSumAudit implements WFUntread
{
	public WFUntreadForSumAudit()
	{

	}

	public String untread(HttpServletRequest request) throws BusinessException
	{
		String result = "";
		ServiceFacade sf;
		sf = (ServiceFacade)ApplusContext.getBean("serviceFacade");
		// When strInstanceId is not a request parameter, all four values are taken from request
		// attributes instead and cast to String.
		if(request.getParameter("strInstanceId")==null)
	        result = sf.untreadSimply((String)request.getAttribute("strInstanceId"), (String)request.getAttribute("strUserId"), (String)request.getAttribute("strComment"), (String)request.getAttribute("strBnData"));
		else
			result = sf.untreadSimply(request.getParameter("strInstanceId"), request.getParameter("strUserId"), request.getParameter("strComment"), request.getParameter("strBnData"));
		return result;
	}
}
