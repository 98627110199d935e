package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the runtime host's converter of an entity bean (a JavaBean or a map keyed by
 * field names) into a unit's inputs: "unit.attrId" for each attribute and
 * "unit.roleId.keyAttrId" (the keys of the role's targets)
 * for each outgoing role.
 */
public class EntityBeanConverter {

	private final String entityId;

	private final RTXService service;

	private boolean convertEmptyRelKeyToNull;

	private boolean convertKeyAttributes;

	private boolean forceReadable;

	public EntityBeanConverter(String entityId, RTXService service) {
		this.entityId = entityId;
		this.service = service;
	}

	/**
	 * A new entity bean to fill from a form, which the converter converts: an instance of the
	 * entity's class (the form handles the fields named; the others keep their defaults).
	 */
	public static Object createConvertibleEntityBean(String entityId, Collection fieldNames, RTXManager manager)
			throws RTXException {
		ModelService ms = manager.getModelService();
		return BeanHelper.newInstance(ms.getEntityClass(entityId), ms);
	}

	/** A role without targets gives null instead of an empty array. */
	public void setConvertEmptyRelKeyToNullParameter(boolean convertEmptyRelKeyToNull) {
		this.convertEmptyRelKeyToNull = convertEmptyRelKeyToNull;
	}

	/** Key attributes are converted too. */
	public void setConvertKeyAttributes(boolean convertKeyAttributes) {
		this.convertKeyAttributes = convertKeyAttributes;
	}

	/** Password attributes, unreadable otherwise, are converted too. */
	public void setForceReadableFlag(boolean forceReadable) {
		this.forceReadable = forceReadable;
	}

	public void convertToContextParameters(Object bean, Map context) throws RTXException {
		ModelService ms = service.getManager().getModelService();
		List keys = ms.getKeyAttributeIds(entityId);
		for (Iterator iter = ms.getAttributeIds(entityId).iterator(); iter.hasNext();) {
			String attrId = (String) iter.next();
			if ((convertKeyAttributes || !keys.contains(attrId))
					&& (forceReadable || !"password".equals(ms.getAttributeProperty(attrId, "type")))) {
				context.put(service.getId() + "." + attrId,
						BeanHelper.getBeanProperty(bean, ms.getAttributeFieldName(attrId), service));
			}
		}
		for (Iterator iter = ms.getOutgoingRoleIds(entityId).iterator(); iter.hasNext();) {
			String roleId = (String) iter.next();
			Object[] targets = BeanHelper.asObjectArray(BeanHelper.getBeanProperty(bean, ms.getRoleFieldName(roleId), service));
			for (Iterator i = ms.getKeyAttributeIds(ms.getRoleProperty(roleId, "target")).iterator(); i.hasNext();) {
				String attrId = (String) i.next();
				Object[] values = (Object[]) BeanHelper.toArrays(Collections.singletonList(ms.getAttributeFieldName(attrId)),
						targets, service).get(0);
				context.put(service.getId() + "." + roleId + "." + attrId,
						values.length == 0 && convertEmptyRelKeyToNull ? null : values);
			}
		}
	}
}
