package com.cyderex.struts.exceptions;

/**
 * Stand-in for the runtime host's security exception: a request whose credentials are missing or
 * wrong.
 */
public class WRSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public WRSecurityException(String message) {
		super(message);
	}
}
