package com.cyderex.units.bpm.model;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ModelService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A business object of a business-object file: an entity of the data model (root BusinessObject
 * with uuid and entity) whose objects a process parameter refers to by key, and its properties
 * (Property children with uuid, name, attribute, multipleSelection and CaseValue values), each an
 * attribute of the entity.
 */
public class BusinessObject {

	/** A property of the business object: an attribute of its entity. */
	public class Property {
		public final String uuid;
		public final String name;
		public final String attributeId;
		public final String attributeType;
		public final boolean multipleSelection;
		private final List caseValues = new ArrayList();

		Property(Element element) {
			this.uuid = element.attributeValue("uuid");
			this.name = element.attributeValue("name");
			this.attributeId = element.attributeValue("attribute");
			this.attributeType = isAttribute(attributeId) ? ms.getAttributeProperty(attributeId, "type") : null;
			this.multipleSelection = "true".equals(element.attributeValue("multipleSelection"));
			for (Iterator it = element.elementIterator("CaseValue"); it.hasNext();) {
				caseValues.add(((Element) it.next()).attributeValue("value"));
			}
		}

		public Collection getCaseValues() {
			return Collections.unmodifiableList(caseValues);
		}

		/** Fails unless the property's attribute is an attribute of the business object's entity. */
		public void assertMappingIsValid() throws RTXException {
			if (attributeType == null || !ms.getAttributeIds(entityId).contains(attributeId)) {
				throw new RTXException("Invalid attribute '" + attributeId + "' of the property '" + name
						+ "' of the business object '" + uuid + "'");
			}
		}

		public String toString() {
			return name + "[attribute:" + attributeId + "]";
		}
	}

	public final String uuid;
	public final String entityId;
	public final String entityClassName;
	public final String keyAttributeId;
	public final String keyAttributeFieldName;
	public final String keyAttributeType;
	private final ModelService ms;
	private final Map properties = new LinkedHashMap();

	public BusinessObject(Element root, RTXManager rtx) {
		this.ms = rtx.getModelService();
		this.uuid = root.attributeValue("uuid");
		this.entityId = root.attributeValue("entity");
		boolean known = entityId != null && ms.getEntityIds().contains(entityId);
		this.entityClassName = known ? ms.getEntityClassName(entityId) : null;
		this.keyAttributeId = known && !ms.getKeyAttributeIds(entityId).isEmpty() ? (String) ms.getKeyAttributeIds(entityId).get(0) : null;
		this.keyAttributeFieldName = keyAttributeId != null ? ms.getAttributeFieldName(keyAttributeId) : null;
		this.keyAttributeType = keyAttributeId != null ? ms.getAttributeProperty(keyAttributeId, "type") : null;
		for (Iterator it = root.elementIterator("Property"); it.hasNext();) {
			Property p = new Property((Element) it.next());
			properties.put(p.uuid, p);
		}
	}

	private boolean isAttribute(String attrId) {
		return attrId != null && ms.isAttribute(attrId);
	}

	public Collection getProperties() {
		return Collections.unmodifiableCollection(properties.values());
	}

	/** The property of this UUID, else of this name; or null. */
	public Property getProperty(String uuidOrName) {
		Property p = (Property) properties.get(uuidOrName);
		for (Iterator it = properties.values().iterator(); p == null && it.hasNext();) {
			Property candidate = (Property) it.next();
			if (candidate.name != null && candidate.name.equals(uuidOrName)) {
				p = candidate;
			}
		}
		return p;
	}

	/** Fails unless the entity is in the data model and has a key. */
	public void assertMappingIsValid() throws RTXException {
		if (entityClassName == null || keyAttributeId == null) {
			throw new RTXException("Invalid entity '" + entityId + "' of the business object '" + uuid + "'");
		}
	}

	/** The bean property of the attribute of the named property, or null. */
	public String getAttributeFieldName(String propName) {
		Property p = getProperty(propName);
		return p != null && isAttribute(p.attributeId) ? ms.getAttributeFieldName(p.attributeId) : null;
	}

	public String toString() {
		return uuid + "[entity:" + entityId + "]";
	}
}
