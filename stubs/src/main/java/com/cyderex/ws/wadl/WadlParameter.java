package com.cyderex.ws.wadl;

/**
 * Stand-in for the host library's WADL parameter: a template, query or header parameter of a
 * request or response.
 */
public class WadlParameter {

	private final String id;

	private final String name;

	private final ParameterStyle style;

	public WadlParameter(String id, String name, ParameterStyle style) {
		this.id = id;
		this.name = name;
		this.style = style;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ParameterStyle getStyle() {
		return style;
	}
}
