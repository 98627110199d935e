package com.cyderex.rtx.xsd;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaObject;

/**
 * Stand-in for the runtime host's XSD provider: the schemas of an XSD file of the application,
 * and their top-level elements and types by name (the provider is its own object provider).
 */
public interface IXsdProvider {

	IXsdProvider getXmlSchemaObjectProvider();

	/** The top-level element, or else type, of that name; null when there is none. */
	XmlSchemaObject getXmlSchemaObject(String name);

	XmlSchemaCollection getXmlSchemas();
}
