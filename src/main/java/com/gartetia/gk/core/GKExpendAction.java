/*
 * Runs three steps in a fixed order on one request: it sets the flag through DecFlgSetter, saves
 * the balance through BalanceSaver, and then saves the main data through the "serviceFacade" bean.
 * The saved result string becomes the response. Any exception stops the steps that follow it.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.ServiceFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 名称：通用动作类<br>
 * 功能：设置核销标识、保存余额并保存主数据。<br>
 */
public class GKExpendAction extends ServletAction {

	private DecFlgSetter decFlgSetter;
	private BalanceSaver balanceSaver;

	public GKExpendAction() {
	}

	public GKExpendAction(DecFlgSetter decFlgSetter, BalanceSaver balanceSaver) {
		this.decFlgSetter = decFlgSetter;
		this.balanceSaver = balanceSaver;
	}

	public String execute(HttpServletRequest request,
			HttpServletResponse response) throws BusinessException {
		decFlgSetter.setDecFlg(request);
		balanceSaver.save(request);
		this.resultstring = saveMainData(request);
		return "success";
	}

	private String saveMainData(HttpServletRequest request)
			throws BusinessException {
		ServiceFacade serviceFacade = (ServiceFacade) ApplusContext
				.getBean("serviceFacade");
		// The main data is read from the "data" request attribute, while isdigest comes from a
		// request parameter.
		String resultStr = serviceFacade.saveWithThrow((String) request
				.getAttribute("data"), request.getParameter("isdigest"),
				request);
		return resultStr;
	}
}
