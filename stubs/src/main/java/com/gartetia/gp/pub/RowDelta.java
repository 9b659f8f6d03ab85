/*
 * Stand-in for the absent platform's RowDelta, written from the callers in src/main/java:
 * the client's edited grid data,
 * <data [compo=".."]><table name="T" [noautonum=".."]><record action="insert" rowid="1">
 * <newvalue><F>v</F></newvalue><oldvalue>..</oldvalue></record></table></data>.
 */
package com.gartetia.gp.pub;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.gartetia.gp.TableData;
import com.gartetia.gp.meta.CompoMeta;
import com.gartetia.gp.meta.MetaManager;
import com.gartetia.gp.util.XMLTools;

public class RowDelta {

	private String compoId;

	private final List tableMetas = new ArrayList();

	private final List tables = new ArrayList();

	public RowDelta(String xml) {
		Element root = XMLTools.stringToDocument(xml).getDocumentElement();
		compoId = root.getAttribute("compo");
		for (Iterator it = children(root, "table").iterator(); it.hasNext();) {
			Element table = (Element) it.next();
			RowTableMeta meta = new RowTableMeta(table.getAttribute("name"));
			if (table.hasAttribute("noautonum")) {
				meta.noAutoNumFields = table.getAttribute("noautonum");
			}
			RowTableData data = new RowTableData(meta.tableName);
			for (Iterator records = children(table, "record").iterator(); records.hasNext();) {
				Element record = (Element) records.next();
				Row row = new Row(record.getAttribute("action"), record.getAttribute("rowid"));
				readValues(record, "newvalue", row, true);
				readValues(record, "oldvalue", row, false);
				data.addRow(row);
			}
			tableMetas.add(meta);
			tables.add(data);
		}
	}

	/** One record of a component's master table. */
	public RowDelta(String action, String compoId, TableData record) {
		this.compoId = compoId;
		CompoMeta compo = MetaManager.getCompoMeta(compoId);
		String tableName = compo != null && compo.getMasterTable() != null ? compo.getMasterTable() : compoId;
		RowTableMeta meta = new RowTableMeta(tableName);
		RowTableData data = new RowTableData(tableName);
		Row row = new Row(action, "1");
		for (Iterator it = record.getFieldNames().iterator(); it.hasNext();) {
			String field = (String) it.next();
			Object value = record.getField(field);
			row.setNewString(field, value == null ? null : value.toString());
		}
		data.addRow(row);
		tableMetas.add(meta);
		tables.add(data);
	}

	private static List children(Element parent, String tag) {
		List list = new ArrayList();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && ("*".equals(tag) || tag.equalsIgnoreCase(((Element) node).getTagName()))) {
				list.add(node);
			}
		}
		return list;
	}

	private static void readValues(Element record, String tag, Row row, boolean newValues) {
		for (Iterator it = children(record, tag).iterator(); it.hasNext();) {
			for (Iterator fields = children((Element) it.next(), "*").iterator(); fields.hasNext();) {
				Element field = (Element) fields.next();
				if (newValues) {
					row.setNewString(field.getTagName(), field.getTextContent());
				} else {
					row.setOldString(field.getTagName(), field.getTextContent());
				}
			}
		}
	}

	/** The component named in the data, or "" when the data names none. */
	public String getCompoId() {
		return compoId;
	}

	public List getTableMetas() {
		return tableMetas;
	}

	public RowTableData getRowTableData(String tableName) {
		for (Iterator it = tables.iterator(); it.hasNext();) {
			RowTableData data = (RowTableData) it.next();
			if (data.getName().equalsIgnoreCase(tableName)) {
				return data;
			}
		}
		return null;
	}

	public String toString() {
		StringBuffer xml = new StringBuffer("<data");
		if (compoId != null && compoId.length() > 0) {
			xml.append(" compo=\"").append(TableData.escape(compoId)).append("\"");
		}
		xml.append(">");
		for (int i = 0; i < tables.size(); i++) {
			RowTableMeta meta = (RowTableMeta) tableMetas.get(i);
			xml.append("<table name=\"").append(TableData.escape(meta.tableName)).append("\"");
			if (meta.noAutoNumFields != null) {
				xml.append(" noautonum=\"").append(TableData.escape(meta.noAutoNumFields)).append("\"");
			}
			xml.append(">");
			for (Iterator it = ((RowTableData) tables.get(i)).getRecords().iterator(); it.hasNext();) {
				xml.append(it.next());
			}
			xml.append("</table>");
		}
		return xml.append("</data>").toString();
	}
}
