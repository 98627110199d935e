package com.cyderex.ws.wsdl;

import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.XsdBaseType;

import org.dom4j.QName;

/**
 * Stand-in for the host library's WSDL parameter: a part of an operation's message, of an XSD
 * base type, written as an element of the part's name (RPC) or of the part's element (document).
 */
public class WsdlParameter {

	private final String id;

	private final QName elementName;

	private final XsdBaseType type;

	public WsdlParameter(String id, QName elementName, XsdBaseType type) {
		this.id = id;
		this.elementName = elementName;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public QName getElementName() {
		return elementName;
	}

	public XsdBaseType getType() {
		return type;
	}

	public boolean isBinaryType() {
		return Binaries.isBinaryType(type);
	}

	public String toString() {
		return id;
	}
}
