package com.cyderex.commons.transform;

/**
 * Stand-in for the maker's transformation library's exception: a script or transformation that
 * cannot be made.
 */
public class TransformException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransformException(String message, Throwable cause) {
		super(message, cause);
	}
}
