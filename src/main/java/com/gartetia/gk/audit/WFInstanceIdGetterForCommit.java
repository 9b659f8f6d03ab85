/*
 * Returns the workflow instance id that an earlier step stored as the request attribute
 * curInstanceId, or null when nothing was stored.
 */
package com.gartetia.gk.audit;

import com.gartetia.gk.core.WFInstanceIdGetter;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class WFInstanceIdGetterForCommit implements WFInstanceIdGetter{
	private static final Logger logger = Logger.getLogger(WFInstanceIdGetterForCommit.class);
	/**
	 * Callers must place the instance id under this attribute key before getWfInstanceId is used.
	 */
	public static final String CUR_INSTANCE_ID_TAG = "curInstanceId";

	public WFInstanceIdGetterForCommit(){}
	public String getWfInstanceId(HttpServletRequest request){
		String strInstanceId = (String)request.getAttribute(CUR_INSTANCE_ID_TAG);
		return strInstanceId;
	}
}
