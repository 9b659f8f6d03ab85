/*
 * Returns the workflow instance id that an earlier step stored as the request attribute
 * curInstanceId; null if absent.
 */
package com.gartetia.gk.audit;

import com.gartetia.gk.core.WFInstanceIdGetter;

import javax.servlet.http.HttpServletRequest;

public class WFInstanceIdGetterForCommitSimply implements WFInstanceIdGetter{
	public static final String CUR_INSTANCE_ID_TAG = "curInstanceId";

	public WFInstanceIdGetterForCommitSimply(){
	}
	public String getWfInstanceId(HttpServletRequest request){
		String wfInstanceId = (String)request.getAttribute(CUR_INSTANCE_ID_TAG);
		return wfInstanceId;
	}
}
