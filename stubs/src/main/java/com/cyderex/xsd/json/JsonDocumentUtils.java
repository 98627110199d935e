package com.cyderex.xsd.json;

import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.objects.IBinaryObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Stand-in for the host library's JSON helpers: typed values of XSD base types in and out of
 * Jackson nodes (numbers and booleans as JSON numbers and booleans, dates and binaries as their
 * XSD texts), parsing and printing.
 */
public final class JsonDocumentUtils {

	private JsonDocumentUtils() {
	}

	public static void setValue(ObjectNode node, String name, XsdBaseType type, Object value) throws Exception {
		node.set(name, toJsonNode(type, value));
	}

	public static void setValue(ArrayNode node, String name, XsdBaseType type, Object value) throws Exception {
		node.add(toJsonNode(type, value));
	}

	/** A field's value: a value node converted to the type, an array's values, or the object node itself; null when absent. */
	public static Object getValue(ObjectNode node, String name, XsdBaseType type) throws Exception {
		JsonNode field = node.get(name);
		if (field instanceof ArrayNode) {
			return getValues((ArrayNode) field, type);
		}
		return toJavaValue(type, field);
	}

	public static Object getValues(ArrayNode node, XsdBaseType type) throws Exception {
		Object[] values = new Object[node.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = toJavaValue(type, node.get(i));
		}
		return values;
	}

	/** True when a node lies below an element that may repeat. */
	public static boolean isSonOfArray(DocumentNode node) {
		return node.getInfo().isParentIndexed();
	}

	public static JsonNode parse(String text) throws Exception {
		return new ObjectMapper().readTree(text);
	}

	public static String toString(JsonNode node) {
		return node == null ? null : node.toString();
	}

	/** The JSON node of a value of the type. */
	public static JsonNode toJsonNode(XsdBaseType type, Object value) throws Exception {
		JsonNodeFactory factory = JsonNodeFactory.instance;
		if (value instanceof JsonNode) {
			return (JsonNode) value;
		}
		if (value instanceof IBinaryObject) {
			value = Binaries.toString((IBinaryObject) value, type);
		} else if (value instanceof String && type != null && type != XsdBaseType.STRING && type != XsdBaseType.ANYTYPE
				&& !Binaries.isBinaryType(type)) {
			value = XsdBaseTypeConverters.toJavaValue(type, (String) value);
		}
		if (value == null) {
			return factory.nullNode();
		}
		if (value instanceof Boolean) {
			return factory.booleanNode(((Boolean) value).booleanValue());
		}
		if (value instanceof BigDecimal) {
			return factory.numberNode((BigDecimal) value);
		}
		if (value instanceof BigInteger) {
			return factory.numberNode((BigInteger) value);
		}
		if (value instanceof Double || value instanceof Float) {
			return factory.numberNode(((Number) value).doubleValue());
		}
		if (value instanceof Number) {
			return factory.numberNode(((Number) value).longValue());
		}
		return factory.textNode(XsdBaseTypeConverters.toXsdValue(type, value));
	}

	/** The Java value of a node: a value node converted to the type, any other node itself, null for null. */
	public static Object toJavaValue(XsdBaseType type, JsonNode node) throws Exception {
		if (node == null || node.isNull()) {
			return null;
		}
		return node.isValueNode() ? XsdBaseTypeConverters.toJavaValue(type, node.asText()) : node;
	}
}
