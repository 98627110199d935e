package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.DescriptorHelper;

import org.dom4j.Element;

/**
 * Stand-in for the runtime host's form-data part of a multipart web-service message:
 * {@code <Parameter id="" name="file"/>} (the id defaults to the name).
 */
public class FormDataParameter {

	private final String id;

	private final String name;

	private FormDataParameter(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public static FormDataParameter createNew(Element descr, RTXService service) throws RTXException {
		String name = DescriptorHelper.getAttribute(descr, "name", true, service);
		return new FormDataParameter(descr.attributeValue("id", name), name);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
