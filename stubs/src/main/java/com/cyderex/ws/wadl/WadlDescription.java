package com.cyderex.ws.wadl;

import org.apache.ws.commons.schema.XmlSchemaCollection;

/**
 * Stand-in for the host library's WADL description: the schemas of its grammars.
 */
public class WadlDescription {

	private final XmlSchemaCollection schemas;

	public WadlDescription(XmlSchemaCollection schemas) {
		this.schemas = schemas;
	}

	public XmlSchemaCollection getSchemas() {
		return schemas;
	}
}
