/*
 * Reads a downloadResponse DOM document: parse() checks the root tag and statusCode, passes the
 * code to ProvisionAgent.statusCodeParser, then Base64-decodes the first credential element, which
 * must have format XMLP5, into xmlP5 for getXmlP5. Each missing or wrong part raises a DvException
 * with its own code.
 */
package com.ralrador.android.client;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * this is a response parser for the download responses.
 */
class DownloadRespParser {

	Document doc;
	int statusCode;
	byte[] xmlP5;
	String serverNonce;
	String sessionId;

	DownloadRespParser(Document doc) {
		this.doc = doc;
	}

	void parse() throws DvException {
		Element e = doc.getDocumentElement();
		String s;
		if (!"downloadResponse".equals(e.getTagName()))
			throw new DvException(21255);
		if ((s = e.getAttribute("statusCode")) == null || s.length() == 0)
			throw new DvException(21258);
		// A non-numeric statusCode makes parseInt throw NumberFormatException rather than a
		// DvException.
		statusCode = Integer.parseInt(s);
		ProvisionAgent.statusCodeParser(statusCode, null);
		NodeList nl = e.getElementsByTagName("credential");
		if (nl.getLength() <= 0)
			throw new DvException(21260);
		Element e2 = (Element) nl.item(0);
		if (!"XMLP5".equals(e2.getAttribute("format")))
			throw new DvException(21261);
		xmlP5 = Base64.decode(e2.getChildNodes().item(0).getNodeValue());
	}

	byte[] getXmlP5() {
		return xmlP5;
	}

	int getStatus() {
		return statusCode;
	}

	String getSessionId() {
		return sessionId;
	}

	String getServerNonce() {
		return serverNonce;
	}
}
