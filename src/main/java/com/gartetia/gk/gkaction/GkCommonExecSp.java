/*
 * Runs the operation named by the SPNAME attribute through a transactional GkImportOperation for
 * an Ajax request. doExecute is the framework entry point: it uses the request and response
 * injected through the Aware setters, or takes them from ServletActionContext when none was
 * injected, and passes them to execute. execute puts the BillIds and UPDATEVALUE attributes in a
 * map under KEYVALUE and UPDATEVALUE for processData.
 */
package com.gartetia.gk.gkaction;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.AjaxAction;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GkCommonExecSp extends AjaxAction implements ServletRequestAware, ServletResponseAware{
	private static final Logger logger= Logger.getLogger(GkCommonExecSp.class);
	private HttpServletRequest request;
	private HttpServletResponse response;
	public String execute(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		String retMessage = (String)request.getAttribute("retMessage");
		// A retMessage attribute supplied on the request overrides the default success text.
		if(retMessage == null || retMessage.equals("")) retMessage="数据处理成功！";
		String billIds = (String) request.getAttribute("BillIds");
		String spName = (String)request.getAttribute("SPNAME");
		String currMoney = (String)request.getAttribute("UPDATEVALUE");
		
		GkImportOperation op = (GkImportOperation) ApplusContext.getTransactionBean(GkImportOperation.class);
		try{
			Map map = new HashMap();
			map.put("KEYVALUE", billIds);
			map.put("UPDATEVALUE", currMoney);
			op.processData(spName,map);
		}catch (BusinessException e) {
			retMessage = e.getLocalizedMessage();
		}
		this.resultstring = this.wrapResultStr("true",retMessage);
		return "success";
	}
	
	public void setServletRequest(HttpServletRequest request) {
		this.request=request;
	}
	public void setServletResponse(HttpServletResponse response) {
		this.response=response;
	}
	
	public String doExecute() throws Exception {
		String returnStr = "success";
		if (null==request) {
			request=ServletActionContext.getRequest();
			response=ServletActionContext.getResponse();
		}
		returnStr = execute(request,response);
		return returnStr;
	}
}
