package com.cyderex.rtx.ws;

import org.dom4j.Element;

/**
 * Stand-in for the runtime host's HTTP header of a web-service unit, read from a descriptor
 * element: {@code <Header id="" name="X-Header" value="default"/>} (the id defaults to the name).
 */
public class Header {

	private final String id;

	private final String name;

	private final String defaultValue;

	public Header(Element descr) {
		this.name = descr.attributeValue("name");
		this.id = descr.attributeValue("id", name);
		this.defaultValue = descr.attributeValue("value");
	}

	/** A header of the configuration: it has no id. */
	public Header(String name, String defaultValue) {
		this.id = null;
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String toString() {
		return name + "[id:" + id + "]";
	}
}
