/*
 * Stand-in for the absent platform's ServletAction, written from the callers in src/main/java:
 * an action that the dispatcher runs with the request and response; its body is resultstring.
 */
package com.gartetia.gp.core.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.gartetia.gp.BusinessException;

public abstract class ServletAction {

	protected String resultstring;

	public ServletAction() {
	}

	public abstract String execute(HttpServletRequest request, HttpServletResponse response)
			throws BusinessException;

	public String getResultstring() {
		return resultstring;
	}

	public void setResultstring(String resultstring) {
		this.resultstring = resultstring;
	}

	/** <return success="true|false"><message>msg</message></return>; msg may itself be XML. */
	public String wrapResultStr(String success, String msg) {
		return "<return success=\"" + success + "\"><message>" + (msg == null ? "" : msg) + "</message></return>";
	}
}
