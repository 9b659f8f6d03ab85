/*
 * Stand-in for the absent platform's AjaxAction, written from the callers in src/main/java:
 * a ServletAction that can also be run without arguments, taking the request and response of
 * the running call from webwork's ServletActionContext.
 */
package com.gartetia.gp.core.action;

import com.opensymphony.webwork.ServletActionContext;

public abstract class AjaxAction extends ServletAction {

	public String doExecute() throws Exception {
		return execute(ServletActionContext.getRequest(), ServletActionContext.getResponse());
	}
}
