/*
 * Stand-in for the absent platform's RowTableMeta, written from the callers in src/main/java:
 * a table of the client's grid data, and the fields the save must not number although they
 * hold "*".
 */
package com.gartetia.gp.pub;

import com.gartetia.gp.meta.TableMeta;

public class RowTableMeta extends TableMeta {

	public String tableName;

	public String noAutoNumFields;

	public RowTableMeta(String tableName) {
		this.tableName = tableName;
	}

	public String getName() {
		return tableName;
	}
}
