package com.cyderex.json.digesters;

import com.cyderex.json.JsonRelationshipRoleNode;
import com.cyderex.json.objects.IJsonObject;
import com.cyderex.json.objects.IJsonValueProperty;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host library's reader of a JSON object into an object: the values of the
 * attributes and key attributes that the JSON object holds (converted from their types) go to
 * the object that the key attributes find, or to a new one; each node's JSON objects (an array,
 * or one object) become objects related to it, read the same way; then the object is saved.
 * The object knows its entity (entityId).
 */
public class JsonDocumentDigester {

	private final JsonNode node;

	private final IJsonObject object;

	private final List nodes;

	private final Set attributes;

	private final Set keyAttributes;

	public JsonDocumentDigester(JsonNode node, IJsonObject object, String entityId, List nodes, Set attributes,
			Set keyAttributes) {
		this.node = node;
		this.object = object;
		this.nodes = nodes;
		this.attributes = attributes;
		this.keyAttributes = keyAttributes;
	}

	/** Gives what the saved object holds. */
	public Object digest() throws Exception {
		Set names = new HashSet(attributes);
		names.addAll(keyAttributes);
		Map values = new HashMap();
		for (Iterator iter = object.getValueProperties(names).iterator(); iter.hasNext();) {
			IJsonValueProperty property = (IJsonValueProperty) iter.next();
			if (node.has(property.getMappingName())) {
				values.put(property.getMappingName(), JsonDocumentUtils.toJavaValue(XsdBaseType.getByWebMlType(property
						.getType()), node.get(property.getMappingName())));
			}
		}
		object.setValues(values, keyAttributes);
		for (Iterator iter = nodes.iterator(); iter.hasNext();) {
			JsonRelationshipRoleNode relNode = (JsonRelationshipRoleNode) iter.next();
			JsonNode related = node.get(relNode.getName());
			Iterator elements = related == null || related.isNull() ? Collections.EMPTY_LIST.iterator()
					: related.isArray() ? related.elements() : Collections.singletonList(related).iterator();
			while (elements.hasNext()) {
				new JsonDocumentDigester((JsonNode) elements.next(), object.createRelatedObject(relNode.getRoleId(),
						relNode.getEntityId()), relNode.getEntityId(), relNode.getChildren(), relNode.getAttributes(),
						relNode.getKeyAttributes()).digest();
			}
		}
		return object.save();
	}
}
