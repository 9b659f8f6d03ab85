/*
 * Reads the workflow instance id from the XML held in the request's data attribute.
 */
package com.gartetia.gk.save;

import com.gartetia.gk.core.WFInstanceIdGetter;
import com.gartetia.gp.util.XMLTools;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class WFInstanceIdGetterForSave implements WFInstanceIdGetter
{
	private static final Logger logger = Logger.getLogger(WFInstanceIdGetterForSave.class);

	public String getWfInstanceId(HttpServletRequest request)
	{
		Document doc = XMLTools.stringToDocument((String)request.getAttribute("data"));
		Node node = null;
		try
		{
			// The absolute path picks the first PROCESS_INST_ID under a record's newvalue. XPath
			// failures are logged and rethrown unchecked.
			node = XPathAPI.selectSingleNode(doc.getDocumentElement(), "/data/table/record/newvalue/PROCESS_INST_ID");
		} catch (TransformerException te)
		{
			logger.error(te.getMessage(), te);
			throw new RuntimeException(te);
		}
		// The element must exist and have a text child; otherwise a NullPointerException follows.
		return node.getFirstChild().getNodeValue();
	}

}
