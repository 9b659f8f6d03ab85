/*
 * Stand-in for the absent platform's TableData, written from the callers in src/main/java:
 * one record, an ordered map of field name to value, serialised as
 * <entity name=".."><field name=".." value=".."/>...</entity>.
 */
package com.gartetia.gp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableData {

	private String name = "";

	private final Map fields = new LinkedHashMap();

	public TableData() {
	}

	public TableData(String name) {
		this.name = name == null ? "" : name;
	}

	/** Parses an <entity> element: its <field> children and nested <entity name=".."> tables. */
	public TableData(Element entity) {
		this(entity.getAttribute("name"));
		NodeList children = entity.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (!(node instanceof Element)) {
				continue;
			}
			Element child = (Element) node;
			if ("field".equals(child.getTagName())) {
				setField(child.getAttribute("name"), child.getAttribute("value"));
			} else if ("entity".equals(child.getTagName())) {
				Delta rows = new Delta();
				NodeList rowList = child.getElementsByTagName("row");
				for (int j = 0; j < rowList.getLength(); j++) {
					NodeList entities = ((Element) rowList.item(j)).getElementsByTagName("entity");
					if (entities.getLength() > 0) {
						rows.add(new TableData((Element) entities.item(0)));
					}
				}
				setField(child.getAttribute("name"), rows);
			}
		}
	}

	public String getName() {
		return name;
	}

	public Object getField(String fieldName) {
		return fields.get(fieldName);
	}

	public String getFieldValue(String fieldName) {
		Object value = fields.get(fieldName);
		return value == null ? "" : value.toString();
	}

	public int getFieldInt(String fieldName) {
		String value = getFieldValue(fieldName).trim();
		return value.length() == 0 ? 0 : new java.math.BigDecimal(value).intValue();
	}

	public void setField(String fieldName, Object value) {
		fields.put(fieldName, value);
	}

	public List getFieldNames() {
		return new ArrayList(fields.keySet());
	}

	/** Records of a row table; a plain record has none. */
	public List getRecords() {
		return new ArrayList();
	}

	public String toString() {
		StringBuffer xml = new StringBuffer("<entity");
		if (name.length() > 0) {
			xml.append(" name=\"").append(escape(name)).append("\"");
		}
		xml.append(">");
		for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			Object value = entry.getValue();
			if (value instanceof Delta) {
				xml.append("<entity name=\"").append(escape((String) entry.getKey())).append("\">");
				for (Iterator rows = ((Delta) value).iterator(); rows.hasNext();) {
					xml.append("<row>").append(rows.next()).append("</row>");
				}
				xml.append("</entity>");
			} else {
				xml.append("<field name=\"").append(escape((String) entry.getKey()))
						.append("\" value=\"").append(escape(value == null ? "" : value.toString()))
						.append("\"/>");
			}
		}
		return xml.append("</entity>").toString();
	}

	public static String escape(String text) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
