/*
 * Stand-in for the absent workflow engine's WFException, written from the callers in src/main/java.
 */
package com.gartetia.gp.workflow.util;

public class WFException extends Exception {

	public WFException(String message) {
		super(message);
	}
}
