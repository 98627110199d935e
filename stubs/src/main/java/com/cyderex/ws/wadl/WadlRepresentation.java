package com.cyderex.ws.wadl;

import com.cyderex.ws.ContentType;

import org.apache.ws.commons.schema.XmlSchemaElement;

/**
 * Stand-in for the host library's WADL representation: a content type of a request or response
 * and the schema element of its document.
 */
public class WadlRepresentation {

	private final ContentType contentType;

	private final XmlSchemaElement element;

	public WadlRepresentation(ContentType contentType, XmlSchemaElement element) {
		this.contentType = contentType;
		this.element = element;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public XmlSchemaElement getElement() {
		return element;
	}
}
