/*
 * Stand-in for the absent platform's Delta, written from the callers in src/main/java:
 * a list of TableData records, serialised as <delta><entity>...</entity>...</delta>.
 */
package com.gartetia.gp;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.gartetia.gp.util.XMLTools;

public class Delta extends ArrayList {

	public Delta() {
	}

	public Delta(String xml) {
		if (xml == null || xml.trim().length() == 0) {
			return;
		}
		Element root = XMLTools.stringToDocument(xml).getDocumentElement();
		if ("entity".equals(root.getTagName())) {
			add(new TableData(root));
			return;
		}
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node instanceof Element && "entity".equals(((Element) node).getTagName())) {
				add(new TableData((Element) node));
			}
		}
	}

	public String toString() {
		StringBuffer xml = new StringBuffer("<delta>");
		for (Iterator it = iterator(); it.hasNext();) {
			xml.append(it.next());
		}
		return xml.append("</delta>").toString();
	}
}
