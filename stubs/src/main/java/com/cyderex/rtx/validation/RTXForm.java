package com.cyderex.rtx.validation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the runtime host's submitted form: its fields by id.
 */
public class RTXForm {

	private final Map fields = new LinkedHashMap();

	public void addField(RTXField field) {
		fields.put(field.getName(), field);
	}

	public Object getElementById(String id) {
		return fields.get(id);
	}
}
