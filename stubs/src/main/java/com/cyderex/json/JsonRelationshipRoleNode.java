package com.cyderex.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host library's node of a JSON document of entities that holds the objects
 * related along a role: its name in the document, the entity and role, the attributes shown,
 * the key attributes that find an object on import, and its own nodes.
 */
public class JsonRelationshipRoleNode {

	private final String name;

	private final String entityId;

	private final String roleId;

	private final Set attributes;

	private final Set keyAttributes;

	private final List children = new ArrayList();

	public JsonRelationshipRoleNode(String name, String entityId, String roleId, Set attributes, Set keyAttributes) {
		this.name = name;
		this.entityId = entityId;
		this.roleId = roleId;
		this.attributes = attributes;
		this.keyAttributes = keyAttributes;
	}

	public String getName() {
		return name;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getRoleId() {
		return roleId;
	}

	public Set getAttributes() {
		return attributes;
	}

	public Set getKeyAttributes() {
		return keyAttributes;
	}

	public List getChildren() {
		return children;
	}
}
