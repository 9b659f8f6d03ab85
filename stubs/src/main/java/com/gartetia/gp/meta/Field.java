/*
 * Stand-in for the absent platform's field meta, written from the callers in src/main/java:
 * a column of a table; the numbering type (field and table whose value splits a counter) is
 * not configured in this program, so both are null.
 */
package com.gartetia.gp.meta;

public class Field {

	private final String name;

	public Field(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getTypeField() {
		return null;
	}

	public String getTypeTable() {
		return null;
	}
}
