package com.cyderex.rtx.vdb;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

/**
 * Stand-in for the runtime host's table of a volatile entity: its objects (beans of the
 * entity's class), kept in the session context. Objects are linked along roles by reference,
 * on both sides of the role.
 */
public class VirtualEntityTable {

	private final String entityId;

	private final RTXService service;

	private final ModelService ms;

	private final List objects;

	public VirtualEntityTable(String entityId, Map sessionContext, RTXService service) {
		this.entityId = entityId;
		this.service = service;
		this.ms = service.getManager().getModelService();
		String key = "com.cyderex.rtx.vdb." + entityId;
		if (sessionContext.get(key) == null) {
			sessionContext.put(key, new ArrayList());
		}
		this.objects = (List) sessionContext.get(key);
	}

	/** The objects of the entity, in the order they were saved. */
	public List getObjects() {
		return objects;
	}

	/** Adds an object; a single integer key left empty gets the next free value. */
	public void save(Object object) throws RTXException {
		List keys = ms.getKeyAttributeIds(entityId);
		String field = ms.getAttributeFieldName((String) keys.get(0));
		if (keys.size() == 1 && BeanHelper.getBeanProperty(object, field, service) == null
				&& Integer.class.equals(ms.getAttributeJavaType((String) keys.get(0)))) {
			int next = 1;
			for (Iterator iter = objects.iterator(); iter.hasNext();) {
				Integer key = (Integer) BeanHelper.getBeanProperty(iter.next(), field, service);
				next = key != null && key.intValue() >= next ? key.intValue() + 1 : next;
			}
			BeanHelper.setBeanProperty(object, field, new Integer(next), service);
		}
		objects.add(object);
	}

	/** The object whose key attributes have the given values (by attribute id, compared as text), or null. */
	public Object findByKey(Map keyValues) throws RTXException {
		for (Iterator iter = objects.iterator(); iter.hasNext();) {
			Object object = iter.next();
			boolean found = true;
			for (Iterator i = keyValues.entrySet().iterator(); found && i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				found = ObjectUtils.equals(BeanHelper.asString(entry.getValue()), BeanHelper.asString(BeanHelper
						.getBeanProperty(object, ms.getAttributeFieldName((String) entry.getKey()), service)));
			}
			if (found) {
				return object;
			}
		}
		return null;
	}

	/** The objects whose properties (by field name) have the given values, compared as text. */
	public List findByFields(Map fieldValues) throws RTXException {
		List found = new ArrayList();
		for (Iterator iter = objects.iterator(); iter.hasNext();) {
			Object object = iter.next();
			boolean matches = true;
			for (Iterator i = fieldValues.entrySet().iterator(); matches && i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				matches = ObjectUtils.equals(BeanHelper.asString(entry.getValue()),
						BeanHelper.asString(BeanHelper.getBeanProperty(object, (String) entry.getKey(), service)));
			}
			if (matches) {
				found.add(object);
			}
		}
		return found;
	}

	/** The objects that the object is linked to along the role. */
	public Set getConnectedObjects(Object object, String roleId) throws RTXException {
		return new HashSet(Arrays.asList(BeanHelper.asObjectArray(BeanHelper.getBeanProperty(object, ms.getRoleFieldName(roleId),
				service))));
	}

	/** Links the source to the target along the role, and the target to the source along the inverse role. */
	public void connect(Object source, Object target, String roleId) throws RTXException {
		link(source, target, roleId, true);
		link(target, source, ms.getInverseRoleId(roleId), true);
	}

	public void disconnect(Object source, Object target, String roleId) throws RTXException {
		link(source, target, roleId, false);
		link(target, source, ms.getInverseRoleId(roleId), false);
	}

	private void link(Object object, Object other, String roleId, boolean connect) throws RTXException {
		String field = ms.getRoleFieldName(roleId);
		if ("1".equals(ms.getRoleProperty(roleId, "maxCard"))) {
			if (connect || BeanHelper.getBeanProperty(object, field, service) == other) {
				BeanHelper.setBeanProperty(object, field, connect ? other : null, service);
			}
			return;
		}
		Collection others = (Collection) BeanHelper.getBeanProperty(object, field, service);
		if (others == null) {
			others = new HashSet();
			BeanHelper.setBeanProperty(object, field, others, service);
		}
		if (connect) {
			others.add(other);
		} else {
			others.remove(other);
		}
	}
}
