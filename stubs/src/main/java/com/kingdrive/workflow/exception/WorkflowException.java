/*
 * Stand-in for the absent workflow engine's WorkflowException, written from the callers in
 * src/main/java (the throws clauses of GkCommitListener): a checked workflow failure.
 */
package com.kingdrive.workflow.exception;

public class WorkflowException extends Exception {

	public WorkflowException(String message) {
		super(message);
	}

	public WorkflowException(String message, Throwable cause) {
		super(message, cause);
	}
}
