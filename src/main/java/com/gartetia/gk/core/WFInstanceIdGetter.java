/*
 * Contract for extracting a workflow instance id from an HTTP request.
 */
package com.gartetia.gk.core;

import javax.servlet.http.HttpServletRequest;

public interface WFInstanceIdGetter {
	String getWfInstanceId(HttpServletRequest request);
}
