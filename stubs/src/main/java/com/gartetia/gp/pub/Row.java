/*
 * Stand-in for the absent platform's Row, written from the callers in src/main/java:
 * one edited grid record with its action ("insert", "update", "delete" literals, which callers
 * compare with ==), its rowid, and its new and old values.
 */
package com.gartetia.gp.pub;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.gartetia.gp.TableData;

public class Row {

	private final String action;

	private final String rowId;

	private final Map newValues = new LinkedHashMap();

	private final Map oldValues = new LinkedHashMap();

	public Row(String action, String rowId) {
		if ("insert".equalsIgnoreCase(action)) {
			this.action = "insert";
		} else if ("delete".equalsIgnoreCase(action)) {
			this.action = "delete";
		} else {
			this.action = "update";
		}
		this.rowId = rowId;
	}

	public String getAction() {
		return action;
	}

	public String getRowId() {
		return rowId;
	}

	public String getNewString(String field) {
		return (String) newValues.get(field);
	}

	public String getOldString(String field) {
		return (String) oldValues.get(field);
	}

	/** The new value, else the old one. */
	public String getWhateverValue(String field) {
		String value = getNewString(field);
		return value != null ? value : getOldString(field);
	}

	public void setNewString(String field, String value) {
		newValues.put(field, value);
	}

	public void setOldString(String field, String value) {
		oldValues.put(field, value);
	}

	public Map getNewValues() {
		return newValues;
	}

	public Map getOldValues() {
		return oldValues;
	}

	public String toString() {
		StringBuffer xml = new StringBuffer("<record action=\"").append(action).append("\" rowid=\"")
				.append(TableData.escape(rowId)).append("\">");
		appendValues(xml, "newvalue", newValues);
		appendValues(xml, "oldvalue", oldValues);
		return xml.append("</record>").toString();
	}

	private static void appendValues(StringBuffer xml, String tag, Map values) {
		if (values.isEmpty()) {
			return;
		}
		xml.append('<').append(tag).append('>');
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			xml.append('<').append(entry.getKey()).append('>');
			xml.append(TableData.escape(entry.getValue() == null ? "" : (String) entry.getValue()));
			xml.append("</").append(entry.getKey()).append('>');
		}
		xml.append("</").append(tag).append('>');
	}
}
