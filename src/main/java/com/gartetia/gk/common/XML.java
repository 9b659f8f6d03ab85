package com.gartetia.gk.common;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Small XML helper used by GkSaveRemark: parses an XML string into a DOM document and reads
 * one value from it.
 */
public class XML {

	/** Parses the XML string into a document. */
	public Document make(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// With disallow-doctype-decl set, parse throws on any input that has a DOCTYPE, so no DTD
		// or external entity is ever read.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Returns the attribute attr of the first element named tag, or that element's text when attr is
	 * null or empty; null when there is no such element.
	 */
	public String getValue(Document doc, String tag, String attr) {
		NodeList nodes = doc.getElementsByTagName(tag);
		if (nodes.getLength() == 0)
			return null;
		Element element = (Element) nodes.item(0);
		// Null and empty attr both mean the element's text. Under DOM, getAttribute gives an empty
		// string, not null, when the attribute is missing.
		if (attr == null || attr.length() == 0)
			return element.getTextContent();
		return element.getAttribute(attr);
	}
}
