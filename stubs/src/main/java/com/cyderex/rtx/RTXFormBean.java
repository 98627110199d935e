package com.cyderex.rtx;

import java.util.Map;

/**
 * Stand-in for the runtime host's form bean of a page: the values of its form units' fields by
 * name, and the context of the form.
 */
public interface RTXFormBean {

	Object get(String name);

	void set(String name, Object value);

	Map getFormContext();
}
