package com.cyderex.json.digesters;

import com.cyderex.json.JsonRelationshipRoleNode;
import com.cyderex.json.objects.IJsonObject;
import com.cyderex.json.objects.IJsonValueProperty;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host library's writer of objects as a JSON document: an array with one
 * object per object, holding the values of the attributes shown and, for each node, the
 * related objects (an array, or for a role to one an object or null) written the same way.
 */
public class JsonObjectDigester {

	private final List objects;

	private final Set attributes;

	private final List nodes;

	public JsonObjectDigester(List objects, Set attributes, List nodes) {
		this.objects = objects;
		this.attributes = attributes;
		this.nodes = nodes;
	}

	public Object digest() throws Exception {
		ArrayNode array = JsonNodeFactory.instance.arrayNode();
		for (Iterator iter = objects.iterator(); iter.hasNext();) {
			array.add(toNode((IJsonObject) iter.next(), attributes, nodes));
		}
		return array;
	}

	private ObjectNode toNode(IJsonObject object, Set attributes, List nodes) throws Exception {
		ObjectNode node = JsonNodeFactory.instance.objectNode();
		for (Iterator iter = object.getValueProperties(attributes).iterator(); iter.hasNext();) {
			putSimpleValue(node, (IJsonValueProperty) iter.next());
		}
		for (Iterator iter = nodes.iterator(); iter.hasNext();) {
			JsonRelationshipRoleNode relNode = (JsonRelationshipRoleNode) iter.next();
			List related = object.getRelatedObjects(relNode.getRoleId(), relNode.getEntityId());
			if (object.isMaxCardMany(relNode.getRoleId())) {
				ArrayNode array = node.putArray(relNode.getName());
				for (Iterator i = related.iterator(); i.hasNext();) {
					array.add(toNode((IJsonObject) i.next(), relNode.getAttributes(), relNode.getChildren()));
				}
			} else {
				node.set(relNode.getName(), related.isEmpty() ? JsonNodeFactory.instance.nullNode() : toNode(
						(IJsonObject) related.get(0), relNode.getAttributes(), relNode.getChildren()));
			}
		}
		return node;
	}

	/** Writes a value into the object's node, as its JSON type has it. */
	protected void putSimpleValue(ObjectNode node, IJsonValueProperty property) throws Exception {
		JsonDocumentUtils.setValue(node, property.getMappingName(), null, property.getValue());
	}
}
