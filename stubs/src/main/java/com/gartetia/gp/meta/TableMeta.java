/*
 * Stand-in for the absent platform's table meta, written from the callers in src/main/java:
 * a table's name and columns (read from the database), with a mutable select-field list.
 */
package com.gartetia.gp.meta;

import java.util.ArrayList;
import java.util.List;

public class TableMeta {

	private String name;

	private final List selectFieldNames = new ArrayList();

	protected TableMeta() {
	}

	public TableMeta(String name, List columns) {
		this.name = name;
		selectFieldNames.addAll(columns);
	}

	public String getName() {
		return name;
	}

	public Field getField(String fieldName) {
		return selectFieldNames.contains(fieldName) ? new Field(fieldName) : null;
	}

	public List getSelectFieldNames() {
		return selectFieldNames;
	}
}
