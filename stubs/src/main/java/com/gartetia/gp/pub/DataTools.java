/*
 * Stand-in for the absent platform's DataTools, written from the callers in src/main/java:
 * parses the workflow data XML (<entity><field name=".." value=".."/>...<entity name="WF_VARIABLE">
 * <row><entity>...</entity></row></entity></entity>, gk/pub/WFPub) into a TableData. An empty
 * text gives an empty TableData; for a <delta> the first <entity> is taken.
 */
package com.gartetia.gp.pub;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.gartetia.gp.BusinessException;
import com.gartetia.gp.TableData;
import com.gartetia.gp.util.XMLTools;

public class DataTools {

	public static TableData parseData(String xml) throws BusinessException {
		if (xml == null || xml.trim().length() == 0) {
			return new TableData();
		}
		Element root;
		try {
			root = XMLTools.stringToDocument(xml).getDocumentElement();
		} catch (IllegalArgumentException e) {
			throw new BusinessException(e.getMessage(), e);
		}
		if ("entity".equals(root.getTagName())) {
			return new TableData(root);
		}
		NodeList entities = root.getElementsByTagName("entity");
		if (entities.getLength() == 0) {
			throw new BusinessException("no <entity> in data: " + xml);
		}
		return new TableData((Element) entities.item(0));
	}
}
