/*
 * Stand-in for the absent workflow engine's WFGeneral, written from the callers in
 * src/main/java: hands on to the workflow stand-in (bean "workflowService").
 */
package com.gartetia.gp.workflow;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.access.WorkflowService;
import com.gartetia.gp.context.ApplusContext;
import com.gartetia.gp.workflow.util.WFException;

public class WFGeneral {

	public void interruptInstance(String instanceId, String userId, String comment) throws WFException {
		try {
			((WorkflowService) ApplusContext.getBean("workflowService")).interruptInstance(instanceId, userId, comment);
		} catch (BusinessException e) {
			throw new WFException(e.getMessage());
		}
	}
}
