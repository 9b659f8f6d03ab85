/*
 * Stand-in for the absent platform's RowTableData, written from the callers in src/main/java:
 * the edited records of one table in the client's grid data.
 */
package com.gartetia.gp.pub;

import java.util.ArrayList;
import java.util.List;

import com.gartetia.gp.TableData;

public class RowTableData extends TableData {

	private final List records = new ArrayList();

	public RowTableData(String tableName) {
		super(tableName);
	}

	public List getRecords() {
		return records;
	}

	public void addRow(Row row) {
		records.add(row);
	}

	public void delRow(Row row) {
		records.remove(row);
	}
}
