package com.cyderex.xsd.json;

import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.documents.DocumentValues;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;

import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;

/**
 * Stand-in for the host library's JSON document builder: builds, from the values set on the nodes
 * of an XSD element, the element's content (repeating elements as arrays); an element of simple
 * type gives an object that holds its value under its name, as a value cannot stand alone. A
 * builder for one item of a repeated element builds nothing (null) when no value was set.
 */
public class JsonDocumentBuilder extends DocumentValues {

	private final boolean repeated;

	public JsonDocumentBuilder(XmlSchemaElement element, XmlSchemaCollection schemas, boolean repeated, long minOccurs) {
		super(element, schemas);
		this.repeated = repeated;
	}

	public JsonNode build() throws Exception {
		if (repeated && !hasValues()) {
			return null;
		}
		if (!root.isLeaf()) {
			return content(root, -1);
		}
		ObjectNode document = JsonNodeFactory.instance.objectNode();
		document.set(root.getLabel(), content(root, -1));
		return document;
	}

	private JsonNode content(DocumentNode node, int index) throws Exception {
		if (node.isLeaf()) {
			Object[] items = itemsOf(node, index);
			if (!node.isMaxCardMany()) {
				return items.length == 0 ? null : JsonDocumentUtils.toJsonNode(node.getType(), items[0]);
			}
			ArrayNode array = JsonNodeFactory.instance.arrayNode();
			for (int i = 0; i < items.length; i++) {
				array.add(JsonDocumentUtils.toJsonNode(node.getType(), items[i]));
			}
			return array;
		}
		int count = occurrences(node);
		ArrayNode array = JsonNodeFactory.instance.arrayNode();
		for (int i = 0; i < count; i++) {
			ObjectNode object = JsonNodeFactory.instance.objectNode();
			for (Iterator iter = node.getChildren().iterator(); iter.hasNext();) {
				DocumentNode child = (DocumentNode) iter.next();
				JsonNode value = content(child, node.isMaxCardMany() ? i : index);
				if (value != null && !(value.isArray() && value.size() == 0 && child.getMinOccurs() == 0)) {
					object.set(child.getLabel(), value);
				}
			}
			array.add(object);
		}
		return node.isMaxCardMany() ? array : array.size() == 0 ? null : array.get(0);
	}
}
