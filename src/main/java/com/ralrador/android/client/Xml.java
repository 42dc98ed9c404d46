package com.ralrador.android.client;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers for the server replies and the raw config.
 */
class Xml {

	/**
	 * The first direct child element with this tag name, or null.
	 */
	static Element firstChildElement(Element parent, String tagName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(((Element) n).getTagName())) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * The element's own text and CDATA children joined and trimmed; "" for none. Child elements
	 * are skipped. A null element throws NullPointerException, which callers count on for a
	 * missing child.
	 */
	static String getText(Element e) {
		StringBuilder sb = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			short type = n.getNodeType();
			if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
				sb.append(n.getNodeValue());
			}
		}
		return sb.toString().trim();
	}
}
