package com.cyderex.xsd;

import java.util.List;

import org.apache.ws.commons.schema.XmlSchemaObject;

/**
 * Stand-in for the host library's path in an XSD: the schema objects from an entity's element
 * down to the element of one of its attributes or roles.
 */
public class XsdPath {

	/** The last object of the path (the attribute's or role's element), or null for an empty path. */
	public final XmlSchemaObject lastSegment;

	private final List segments;

	public XsdPath(List segments) {
		this.segments = segments;
		this.lastSegment = segments.isEmpty() ? null : (XmlSchemaObject) segments.get(segments.size() - 1);
	}

	public boolean isEmpty() {
		return segments.isEmpty();
	}
}
