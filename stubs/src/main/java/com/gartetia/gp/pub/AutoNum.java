/*
 * Stand-in for the absent platform's AutoNum, written from the callers in src/main/java:
 * the next number of a numbering sort, counted in AS_NO; with a type field, each value of that
 * field of the record has a counter of its own.
 */
package com.gartetia.gp.pub;

import com.gartetia.gp.TableData;

public class AutoNum {

	public String getNum(String sort, String typeField, String typeTable, TableData data) {
		String key = sort;
		if (typeField != null && data != null) {
			key = sort + data.getFieldValue(typeField);
		}
		return NumTool.next(key);
	}

	public String getNum(String sort, TableData data) {
		return getNum(sort, null, null, data);
	}
}
