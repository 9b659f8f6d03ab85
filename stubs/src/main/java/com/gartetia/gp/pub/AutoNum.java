/*
 * Stand-in for the absent platform's AutoNum, written from the callers in src/main/java:
 * the next number of a numbering sort, counted in AS_NO; with a type field, each value of that
 * field of the record has a counter of its own. A sort that is a component with a number field
 * (AS_COMPO NO_FIELD) counts under its master table and that field, as NumTool and the upgraded
 * AS_NO layout (common/AutoNumUpgradeBean) do.
 */
package com.gartetia.gp.pub;

import com.gartetia.gp.TableData;

public class AutoNum {

	public String getNum(String sort, String typeField, String typeTable, TableData data) {
		Object counter = DBHelper.queryOneValue(DAOFactory.getDataSource(), "select MASTER_TAB_ID || NO_FIELD from AS_COMPO"
				+ " where COMPO_ID = ? and MASTER_TAB_ID is not null and NO_FIELD is not null", new Object[] { sort });
		String key = counter == null ? sort : counter.toString();
		if (typeField != null && data != null) {
			key = sort + data.getFieldValue(typeField);
		}
		return NumTool.next(key);
	}

	public String getNum(String sort, TableData data) {
		return getNum(sort, null, null, data);
	}
}
