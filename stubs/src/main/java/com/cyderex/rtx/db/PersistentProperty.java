package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the runtime host's description of a property of a persistent entity that an
 * operation writes: an attribute, or an outgoing role set through the keys of its targets.
 */
public abstract class PersistentProperty {

	public final String id;

	protected PersistentProperty(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public boolean isBlob() {
		return false;
	}

	/** The property as an attribute; null for a role. */
	public AttributeProperty getAttributeProperty() {
		return null;
	}

	public static AttributeProperty createAttributeProperty(String attrId, RTXService service) {
		return new AttributeProperty(attrId,
				"blob".equals(service.getManager().getModelService().getAttributeProperty(attrId, "type")));
	}

	public static RoleProperty createRoleProperty(String roleId, RTXService service) {
		ModelService ms = service.getManager().getModelService();
		List keys = new ArrayList();
		for (Iterator iter = ms.getKeyAttributeIds(ms.getRoleProperty(roleId, "target")).iterator(); iter.hasNext();) {
			keys.add(createAttributeProperty((String) iter.next(), service));
		}
		return new RoleProperty(roleId, keys);
	}

	public static class AttributeProperty extends PersistentProperty {

		public final boolean blob;

		public AttributeProperty(String id, boolean blob) {
			super(id);
			this.blob = blob;
		}

		public boolean isBlob() {
			return blob;
		}

		public AttributeProperty getAttributeProperty() {
			return this;
		}
	}

	public static class RoleProperty extends PersistentProperty {

		private final Collection targetKeyProperties;

		public RoleProperty(String id, Collection targetKeyProperties) {
			super(id);
			this.targetKeyProperties = targetKeyProperties;
		}

		/** The key attributes of the role's target entity. */
		public Collection getTargetKeyProperties() {
			return targetKeyProperties;
		}
	}
}
