/*
 * Stand-in for the absent platform's BusinessException, written from the callers in src/main/java:
 * a checked exception whose message is shown to the user.
 */
package com.gartetia.gp;

public class BusinessException extends Exception {

	public BusinessException(String message) {
		super(message);
	}

	public BusinessException(String message, Throwable cause) {
		super(message, cause);
	}

	public BusinessException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
