package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Stand-in for the runtime host's descriptor reader: children, their texts and attributes of a
 * unit's descriptor element. A required value that is missing or blank is an error.
 */
public final class DescriptorHelper {

	private DescriptorHelper() {
	}

	public static Element getChild(Element descr, String name, boolean required, RTXService service)
			throws RTXException {
		Element child = descr == null ? null : descr.element(name);
		if (child == null && required) {
			throw missing(name, service);
		}
		return child;
	}

	public static List getChildren(Element descr, String name, boolean required, RTXService service)
			throws RTXException {
		List children = descr == null ? new ArrayList() : new ArrayList(descr.elements(name));
		if (children.isEmpty() && required) {
			throw missing(name, service);
		}
		return children;
	}

	public static String getChildValue(Element descr, String name, boolean required, RTXService service)
			throws RTXException {
		Element child = getChild(descr, name, required, service);
		String value = child == null ? null : child.getTextTrim();
		if (StringUtils.isEmpty(value) && required) {
			throw missing(name, service);
		}
		return value;
	}

	/** The texts of the children of that name. */
	public static List getChildValues(Element descr, String name, boolean required, RTXService service)
			throws RTXException {
		List values = new ArrayList();
		for (Iterator iter = getChildren(descr, name, required, service).iterator(); iter.hasNext();) {
			values.add(((Element) iter.next()).getTextTrim());
		}
		return values;
	}

	public static String getAttribute(Element element, String name, boolean required, RTXService service)
			throws RTXException {
		String value = element == null ? null : element.attributeValue(name);
		if (StringUtils.isEmpty(value) && required) {
			throw missing(name, service);
		}
		return value;
	}

	private static RTXException missing(String name, RTXService service) {
		return new RTXException("Missing descriptor value '" + name + "' of "
				+ (service == null ? "?" : service.getId()));
	}
}
