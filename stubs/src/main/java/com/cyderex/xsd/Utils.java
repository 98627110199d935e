package com.cyderex.xsd;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Stand-in for the host library's XML helpers.
 */
public final class Utils {

	private Utils() {
	}

	/** A detached copy of the element, renamed to the QName. */
	public static Element createCopy(Element element, QName qName) {
		Element copy = element.createCopy();
		copy.setQName(qName);
		return copy;
	}
}
