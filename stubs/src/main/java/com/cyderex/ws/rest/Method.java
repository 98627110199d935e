package com.cyderex.ws.rest;

/**
 * Stand-in for the host library's HTTP methods of REST operations.
 */
public enum Method {

	GET, POST, PUT, DELETE;

	/** True for the methods whose request carries a body. */
	public boolean allowRequestBody() {
		return this == POST || this == PUT;
	}
}
