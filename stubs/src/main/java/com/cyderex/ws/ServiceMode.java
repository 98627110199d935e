package com.cyderex.ws;

/**
 * Stand-in for the host library's web-service modes: how a request came in, SOAP or REST.
 */
public enum ServiceMode {

	SOAP, REST;

	/** The mode of a value: a mode itself or its name (any case); anything else gives null. */
	public static ServiceMode of(Object value) {
		if (value instanceof ServiceMode) {
			return (ServiceMode) value;
		}
		for (ServiceMode mode : values()) {
			if (value != null && mode.name().equalsIgnoreCase(value.toString().trim())) {
				return mode;
			}
		}
		return null;
	}
}
