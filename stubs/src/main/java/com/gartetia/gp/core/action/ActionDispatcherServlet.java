/*
 * Stand-in for the absent platform's action dispatcher (the host's part, not rebuilt):
 * POST /<beanId>.action runs the Spring bean <beanId> (a ServletAction) with every request
 * parameter also set as a request attribute, and writes its resultstring as the body
 * (text/xml, UTF-8); a ServletRequestAware/ServletResponseAware action is handed both first, as
 * webwork did. A BusinessException, or an unchecked exception (logged), becomes
 * wrapResultStr("false", message).
 */
package com.gartetia.gp.core.action;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;
import com.opensymphony.xwork.ActionContext;

public class ActionDispatcherServlet extends HttpServlet {

	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		String path = request.getServletPath();
		String beanId = path.substring(path.lastIndexOf('/') + 1, path.length() - ".action".length());
		ServletAction action = (ServletAction) ApplusContext.getBean(beanId);
		for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			request.setAttribute(name, request.getParameter(name));
		}
		ActionContext.setContext(new ActionContext(new java.util.HashMap()));
		ServletActionContext.setRequest(request);
		ServletActionContext.setResponse(response);
		if (action instanceof ServletRequestAware) {
			((ServletRequestAware) action).setServletRequest(request);
		}
		if (action instanceof ServletResponseAware) {
			((ServletResponseAware) action).setServletResponse(response);
		}
		String body;
		synchronized (action) {
			action.setResultstring(null);
			try {
				action.execute(request, response);
				body = action.getResultstring();
			} catch (BusinessException e) {
				body = action.wrapResultStr("false", e.getMessage());
			} catch (RuntimeException e) {
				Logger.getLogger(ActionDispatcherServlet.class).error(beanId + " failed", e);
				body = action.wrapResultStr("false", e.getMessage());
			} finally {
				ActionContext.setContext(null);
			}
		}
		if (!response.isCommitted()) {
			response.setContentType("text/xml;charset=UTF-8");
			response.getWriter().write(body == null ? "" : body);
		}
	}
}
