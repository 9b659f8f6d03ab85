/*
 * Saves the posted data and isdigest parameters through the serviceFacade bean, then passes the
 * new id to an optional ExtraSaver and returns that id as the result. Unlike GkSaveAction, it runs
 * no validation or balance handling.
 */
package com.gartetia.gk.core;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.core.action.ServletAction;
import com.gartetia.gp.pub.ServiceFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SimpleSaveAction extends ServletAction {

	private ExtraSaver extra = null;

	public SimpleSaveAction() {
	}

	public SimpleSaveAction(ExtraSaver extra) {
		this.extra = extra;
	}


	public String execute(HttpServletRequest request, HttpServletResponse response)
			throws BusinessException {

		String id = saveMainData(request);

		/***********************************************************************
		 * 自定义保存过程
		 */
		if (extra != null) {
			// Runs only after the save succeeds, since an exception from saveWithThrow leaves
			// execute before this point.
			extra.execute(request, id);
		}
		
		resultstring = id;
		
		return "success";

	}


	/**
	 * 保存数据
	 * 
	 * @param request
	 * @return
	 * @throws BusinessException
	 */
	private String saveMainData(HttpServletRequest request)
			throws BusinessException {

		String id = null;
		ServiceFacade service = (ServiceFacade) ApplusContext
				.getBean("serviceFacade");
		// Reads the request parameters directly rather than request attributes.
		String data = request.getParameter("data");
		String isdigest = request.getParameter("isdigest");
		id = service.saveWithThrow(data, isdigest, request);

		return id;
	}

}
