/*
 * Contract for returning a status code for a given table name.
 */
package com.gartetia.gk.core;

public interface StatusGetter {
	String getStatusCode(String tableName);
}
