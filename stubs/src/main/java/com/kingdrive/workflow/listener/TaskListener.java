/*
 * Stand-in for the absent workflow engine's TaskListener, written from the callers in
 * src/main/java (implemented by GkCommitListener): called by the engine around each executed
 * task and each untread (send-back) action.
 */
package com.kingdrive.workflow.listener;

import com.kingdrive.workflow.dto.ActionMeta;
import com.kingdrive.workflow.dto.CurrentTaskMeta;
import com.kingdrive.workflow.exception.WorkflowException;

public interface TaskListener {

	void beforeExecution(CurrentTaskMeta taskMeta) throws WorkflowException;

	void afterExecution(CurrentTaskMeta taskMeta) throws WorkflowException;

	void beforeUntread(ActionMeta actionMeta) throws WorkflowException;

	void afterUntread(ActionMeta actionMeta) throws WorkflowException;
}
