/*
 * Adapts an entity object to a JSON document for export and import. On export, attribute values
 * are read through the persister as typed properties named by field name, and related objects are
 * wrapped in new instances whose beans are sorted by key. On import, setValues finds the object by
 * its key values or makes a new one, then sets each value. Related objects made during import are
 * only recorded. save keeps this object and then connects the recorded ones, so each of them needs
 * its bean set by setValues first.
 */
package com.cyderex.units.json.objects;

import com.cyderex.json.objects.IJsonObject;
import com.cyderex.json.objects.IJsonValueProperty;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.units.xsd.objects.EntityPersister;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An entity object as an object of a JSON document: its attributes are values named by their
 * field names, of the attributes' types; its related objects are the entity objects of a role.
 * On import the key attributes find the object, else a new one is made.
 */
public class JsonEntity implements IJsonObject {

	private final String entityId;

	private Object bean;

	private final EntityPersister persister;

	private final RTXService service;

	private final List created = new ArrayList();

	public JsonEntity(String entityId, Object bean, EntityPersister persister, RTXService service) {
		this.entityId = entityId;
		this.bean = bean;
		this.persister = persister;
		this.service = service;
	}

	/** The attribute of the entity of that id, or of that field name; null for none. */
	private String getAttributeId(String name) {
		ModelService ms = service.getManager().getModelService();
		List attrIds = ms.getAttributeIds(entityId);
		// An exact id is accepted before field names are checked, so an id equal to another
		// attribute's field name resolves to itself.
		if (attrIds.contains(name)) {
			return name;
		}
		for (Iterator iter = attrIds.iterator(); iter.hasNext();) {
			String attrId = (String) iter.next();
			if (name.equals(ms.getAttributeFieldName(attrId))) {
				return attrId;
			}
		}
		return null;
	}

	public List getValueProperties(Set attributes) throws RTXException {
		ModelService ms = service.getManager().getModelService();
		List properties = new ArrayList();
		for (Iterator iter = ms.getAttributeIds(entityId).iterator(); iter.hasNext();) {
			String attrId = (String) iter.next();
			String field = ms.getAttributeFieldName(attrId);
			// The caller's set may hold ids or field names, and either one selects the attribute;
			// the property is always named by its field name.
			if (attributes.contains(attrId) || attributes.contains(field)) {
				properties.add(new Value(ms.getAttributeProperty(attrId, "type"), field, persister.getValue(bean, attrId)));
			}
		}
		return properties;
	}

	public List getRelatedObjects(String roleId, String entityId) throws RTXException {
		List objects = new ArrayList();
		for (Iterator iter = persister.getRelated(roleId, bean).iterator(); iter.hasNext();) {
			objects.add(new JsonEntity(entityId, iter.next(), persister, service));
		}
		return objects;
	}

	public boolean isMaxCardMany(String roleId) {
		// Any maxCard other than "1", including none, counts as many.
		return !"1".equals(service.getManager().getModelService().getRoleProperty(roleId, "maxCard"));
	}

	public void setValues(Map values, Set keyAttributes) throws RTXException {
		ModelService ms = service.getManager().getModelService();
		Map keyValues = new HashMap();
		for (Iterator iter = keyAttributes.iterator(); iter.hasNext();) {
			String attrId = getAttributeId((String) iter.next());
			// Key names may be ids or field names, but values are looked up by field name; names
			// that resolve to no attribute and keys without a value are left out.
			Object value = attrId == null ? null : values.get(ms.getAttributeFieldName(attrId));
			if (value != null) {
				keyValues.put(attrId, value);
			}
		}
		// The lookup runs only when every key has a value: with keys {a, b} and only a given, 1 ≠
		// 2, so a new object is made. With several matches the first is taken.
		if (bean == null && !keyValues.isEmpty() && keyValues.size() == keyAttributes.size()) {
			List found = persister.find(entityId, keyValues);
			bean = found.isEmpty() ? null : found.get(0);
		}
		if (bean == null) {
			bean = persister.create(entityId);
		}
		for (Iterator iter = values.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			// Key values are set too, so a new object gets them as well.
			persister.setValue(bean, getAttributeId((String) entry.getKey()), entry.getValue());
		}
	}

	public IJsonObject createRelatedObject(String roleId, String entityId) {
		JsonEntity object = new JsonEntity(entityId, null, persister, service);
		// The relation is recorded rather than connected, because the child's bean exists only
		// after its own setValues.
		created.add(new Object[] { roleId, object });
		return object;
	}

	public Object save() throws RTXException {
		persister.save(entityId, bean);
		// This object is saved before its relations are connected. Related objects are connected
		// here but not saved; each one is saved by its own save.
		for (Iterator iter = created.iterator(); iter.hasNext();) {
			Object[] related = (Object[]) iter.next();
			persister.connect((String) related[0], bean, ((JsonEntity) related[1]).bean);
		}
		// Clearing stops a second save from connecting the same objects again.
		created.clear();
		return bean;
	}

	/** A value of the object: the attribute's type, its field name and the object's value. */
	private static class Value implements IJsonValueProperty {

		private final String type;

		private final String mappingName;

		private final Object value;

		Value(String type, String mappingName, Object value) {
			this.type = type;
			this.mappingName = mappingName;
			this.value = value;
		}

		public String getType() {
			return type;
		}

		public String getMappingName() {
			return mappingName;
		}

		public Object getValue() {
			return value;
		}
	}
}
