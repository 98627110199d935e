package com.cyderex.rtx.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.xsd.XsdBaseType;

import org.dom4j.Element;

/**
 * Stand-in for the runtime host's query-string parameter of a web-service unit:
 * {@code <Parameter id="" name="q" type="int" value="default"/>} (the id defaults to the name,
 * the type, an XSD base type, to string).
 */
public class QueryStringParameter {

	private final String id;

	private final String name;

	private final String defaultValue;

	private final XsdBaseType xsdBaseType;

	private QueryStringParameter(String id, String name, String defaultValue, XsdBaseType xsdBaseType) {
		this.id = id;
		this.name = name;
		this.defaultValue = defaultValue;
		this.xsdBaseType = xsdBaseType;
	}

	public static QueryStringParameter createNew(Element descr, RTXService service) throws RTXException {
		String name = DescriptorHelper.getAttribute(descr, "name", true, service);
		XsdBaseType type = XsdBaseType.getByXsdName(descr.attributeValue("type"));
		return new QueryStringParameter(descr.attributeValue("id", name), name, descr.attributeValue("value"),
				type == null ? XsdBaseType.STRING : type);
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

	public XsdBaseType getXsdBaseType() {
		return xsdBaseType;
	}

	public String toString() {
		return name + "[id:" + id + "]";
	}
}
