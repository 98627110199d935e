package com.cyderex.rtx.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the runtime host's form field under validation: the text that was entered, the
 * value it was turned into, the errors the rules add and the form it belongs to.
 */
public class RTXField {

	private final String name;

	private final String inputValue;

	private Object value;

	private final RTXForm form;

	private final List errors = new ArrayList();

	public RTXField(String name, String inputValue, Object value, RTXForm form) {
		this.name = name;
		this.inputValue = inputValue;
		this.value = value;
		this.form = form;
		form.addField(this);
	}

	public String getName() {
		return name;
	}

	public String getInputValue() {
		return inputValue;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public RTXForm getForm() {
		return form;
	}

	/** Another field of the same form. */
	public Object getElementById(String id) {
		return form.getElementById(id);
	}

	public ValidationError addError(String bundleKey) {
		ValidationError error = new ValidationError(bundleKey);
		errors.add(error);
		return error;
	}

	public List getErrors() {
		return errors;
	}
}
