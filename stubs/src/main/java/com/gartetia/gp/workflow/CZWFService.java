/*
 * Stand-in for the absent workflow engine's CZWFService, written from the callers in
 * src/main/java: hands on to the workflow stand-in (bean "workflowService").
 */
package com.gartetia.gp.workflow;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.access.WorkflowService;
import com.gartetia.gp.context.ApplusContext;

public class CZWFService {

	public void untreadSimply(String instanceId, String userId, String comment, String bnData)
			throws BusinessException {
		((WorkflowService) ApplusContext.getBean("workflowService")).untreadSimply(instanceId, userId, comment, bnData);
	}
}
