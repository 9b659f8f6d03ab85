/*
 * Runs the SP_GK_COMMIT stored procedure after a workflow task executes, passing the task's
 * template and instance ids as string parameters. The call goes through a transaction bean taken
 * from ApplusContext. A BusinessException from the procedure is rethrown as a WorkflowException,
 * so the engine sees the failure. The before-execution and untread hooks do nothing.
 */
package com.gartetia.gk;

import com.gartetia.gk.core.GKStoredProcedureWrapper;
import com.gartetia.gp.BusinessException;
import com.gartetia.gp.context.ApplusContext;
import com.kingdrive.workflow.dto.ActionMeta;
import com.kingdrive.workflow.dto.CurrentTaskMeta;
import com.kingdrive.workflow.exception.WorkflowException;
import com.kingdrive.workflow.listener.TaskListener;

import java.util.HashMap;
import java.util.Map;

public class GkCommitListener implements TaskListener {

	/**
	 * These keys are the procedure's parameter names as passed to processData.
	 */
	private final static String PARAM1 = "V_TEMPLATE_ID";
	private final static String PARAM2 = "V_INSTANCE_ID";
	private final static String SP_GK_COMMIT = "SP_GK_COMMIT";
	
	public void afterExecution(CurrentTaskMeta taskMeta) throws WorkflowException {
		
		int template_id = taskMeta.getTemplateId();
		int instance_id = taskMeta.getInstanceId();
		
		Map params = new HashMap();
		params.put(PARAM1, String.valueOf(template_id));
		params.put(PARAM2, String.valueOf(instance_id));
		
		GKStoredProcedureWrapper tb = (GKStoredProcedureWrapper) ApplusContext.getTransactionBean(
				GKStoredProcedureWrapper.class);
		try {
			tb.processData(SP_GK_COMMIT, params);
		} catch (BusinessException e) {
			// Only the message is carried over; the original exception is not attached as a cause.
			throw new WorkflowException(e.getMessage());
		}
	}

	public void afterUntread(ActionMeta arg0) throws WorkflowException {

	}

	public void beforeExecution(CurrentTaskMeta arg0) throws WorkflowException {

	}

	public void beforeUntread(ActionMeta arg0) throws WorkflowException {

	}

}
