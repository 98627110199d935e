package com.cyderex.rtx.validation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the runtime host's validation error: a message bundle key with named arguments.
 */
public class ValidationError {

	private final String key;

	private final Map args = new LinkedHashMap();

	public ValidationError(String key) {
		this.key = key;
	}

	public ValidationError arg(String name, Object value) {
		args.put(name, value);
		return this;
	}

	public String getKey() {
		return key;
	}

	public Map getArgs() {
		return args;
	}
}
