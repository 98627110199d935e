package com.cyderex.xsd.json.digesters;

import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.cyderex.xsd.objects.IXsdObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.Iterator;

/**
 * Stand-in for the host library's reader of a JSON document into an XSD-typed object: each of
 * the object's nodes that the JSON object holds sets a value (converted from its base type) or
 * gives new objects of the node (an array, or one object), read the same way; then the object
 * is saved.
 */
public class JsonDocumentDigester {

	private final JsonNode node;

	private final IXsdObject object;

	public JsonDocumentDigester(JsonNode node, IXsdObject object) {
		this.node = node;
		this.object = object;
	}

	/** Gives what the saved object holds. */
	public Object digest() throws Exception {
		for (Iterator iter = object.getNodeNames().iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			JsonNode field = node.get(name);
			XsdBaseType type = object.getNodeType(name);
			if (field == null) {
				continue;
			} else if (type != null) {
				object.setNodeValue(name, JsonDocumentUtils.toJavaValue(type, field));
			} else if (!field.isNull()) {
				Iterator elements = field.isArray() ? field.elements() : Collections.singletonList(field).iterator();
				while (elements.hasNext()) {
					new JsonDocumentDigester((JsonNode) elements.next(), object.createNodeObject(name)).digest();
				}
			}
		}
		return object.save();
	}
}
