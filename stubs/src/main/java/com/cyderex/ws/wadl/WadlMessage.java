package com.cyderex.ws.wadl;

import com.cyderex.ws.ContentType;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host library's WADL request or response: its parameters and representations.
 */
public class WadlMessage {

	private final List parameters;

	private final List representations;

	public WadlMessage(List parameters, List representations) {
		this.parameters = parameters;
		this.representations = representations;
	}

	public List getParameters() {
		return parameters;
	}

	public WadlRepresentation getRepresentationByContentType(ContentType contentType) {
		for (Iterator iter = representations.iterator(); iter.hasNext();) {
			WadlRepresentation representation = (WadlRepresentation) iter.next();
			if (representation.getContentType() == contentType) {
				return representation;
			}
		}
		return null;
	}
}
