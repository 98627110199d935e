package com.cyderex.xsd.json.digesters;

import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.cyderex.xsd.objects.IXsdObject;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host library's writer of an XSD-typed object as a JSON document: an object
 * holding its value nodes (typed by their base types; null values only when writeNulls) and its
 * nodes of objects (an array of objects for a repeated node, else one object, or null).
 */
public class XsdObjectDigester {

	private final IXsdObject object;

	private final boolean writeNulls;

	public XsdObjectDigester(IXsdObject object, boolean writeNulls) {
		this.object = object;
		this.writeNulls = writeNulls;
	}

	public Object digest() throws Exception {
		return toNode(object);
	}

	private ObjectNode toNode(IXsdObject object) throws Exception {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		for (Iterator iter = object.getNodeNames().iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			XsdBaseType type = object.getNodeType(name);
			Object value = object.getNodeValue(name);
			if (type != null) {
				if (value != null || writeNulls) {
					JsonDocumentUtils.setValue(node, name, type, value);
				}
			} else if (object.isNodeRepeated(name)) {
				ArrayNode array = node.putArray(name);
				for (Iterator i = ((List) value).iterator(); i.hasNext();) {
					array.add(toNode((IXsdObject) i.next()));
				}
			} else if (!((List) value).isEmpty()) {
				node.set(name, toNode((IXsdObject) ((List) value).get(0)));
			} else if (writeNulls) {
				node.set(name, JsonNodeFactory.instance.nullNode());
			}
		}
		return node;
	}
}
