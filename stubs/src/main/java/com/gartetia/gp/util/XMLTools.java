/*
 * Stand-in for the absent platform's XMLTools, written from the callers in src/main/java:
 * parses an XML string into a namespace-unaware DOM document. Callers never check for null and
 * declare no parser exceptions, so bad XML becomes an IllegalArgumentException with the
 * parser's message.
 */
package com.gartetia.gp.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class XMLTools {

	public static Document stringToDocument(String xml) {
		if (xml == null) {
			throw new IllegalArgumentException("XML text is null");
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
