package com.cyderex.xsd;

import java.util.List;

import org.apache.ws.commons.schema.XmlSchemaObject;

/**
 * Stand-in for the host library's path in an XSD: the node name of one of an entity's attributes
 * or roles in the entity's document, and the schema objects from the entity's element down to
 * the element of that node.
 */
public class XsdPath {

	/** The name of the node that the path leads to. */
	public final String name;

	/** The last object of the path (the attribute's or role's element), or null for an empty path. */
	public final XmlSchemaObject lastSegment;

	private final List segments;

	public XsdPath(String name, List segments) {
		this.name = name;
		this.segments = segments;
		this.lastSegment = segments.isEmpty() ? null : (XmlSchemaObject) segments.get(segments.size() - 1);
	}

	public boolean isEmpty() {
		return segments.isEmpty();
	}
}
