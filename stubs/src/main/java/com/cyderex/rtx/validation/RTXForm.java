package com.cyderex.rtx.validation;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the runtime host's submitted form: its fields by id, and the form context of the
 * request that submitted it (the page, the session context, the HTTP request).
 */
public class RTXForm {

	private final Map fields = new LinkedHashMap();

	private final Map formContext;

	public RTXForm() {
		this(new HashMap());
	}

	public RTXForm(Map formContext) {
		this.formContext = formContext;
	}

	public void addField(RTXField field) {
		fields.put(field.getName(), field);
	}

	public Object getElementById(String id) {
		return fields.get(id);
	}

	public Collection getFields() {
		return fields.values();
	}

	public Map getFormContext() {
		return formContext;
	}
}
