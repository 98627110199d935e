package com.cyderex.ws.wadl;

/**
 * Stand-in for the host library's WADL parameter styles.
 */
public enum ParameterStyle {

	TEMPLATE, QUERY, HEADER;

	/** The style of a WADL style name ("template", "query", "header"). */
	public static ParameterStyle of(String style) {
		return valueOf(style.trim().toUpperCase());
	}
}
