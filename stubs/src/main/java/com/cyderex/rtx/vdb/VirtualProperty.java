package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the runtime host's description of a property of a volatile entity that an
 * operation writes: an attribute, or an outgoing role set through the keys of its targets.
 */
public abstract class VirtualProperty {

	public final String id;

	protected VirtualProperty(String id) {
		this.id = id;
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

	public static class AttributeProperty extends VirtualProperty {

		public final boolean blob;

		public AttributeProperty(String id, boolean blob) {
			super(id);
			this.blob = blob;
		}
	}

	public static class RoleProperty extends VirtualProperty {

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
