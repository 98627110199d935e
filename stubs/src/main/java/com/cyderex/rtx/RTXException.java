package com.cyderex.rtx;

/**
 * Stand-in for the runtime host's checked exception, thrown by units and host services.
 */
public class RTXException extends Exception {

	private static final long serialVersionUID = 1L;

	public RTXException(String message) {
		super(message);
	}

	public RTXException(Throwable cause) {
		super(cause);
	}

	public RTXException(String message, Throwable cause) {
		super(message, cause);
	}
}
