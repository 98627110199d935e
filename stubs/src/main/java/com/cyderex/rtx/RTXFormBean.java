package com.cyderex.rtx;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the runtime host's form bean of a page: the values of its form units' fields by
 * property name, and the form context it is validated in.
 */
public class RTXFormBean extends HashMap {

	private static final long serialVersionUID = 1L;

	private final Map formContext = new HashMap();

	public Map getFormContext() {
		return formContext;
	}

	public void set(String name, Object value) {
		put(name, value);
	}
}
