package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's constants.
 */
public final class RTXConstants {

	/** The value of a request parameter that says: keep what the form holds. */
	public static final String IGNORE_PARAM_VALUE = "$$IGNORE$$";

	private RTXConstants() {
	}
}
