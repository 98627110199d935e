package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the runtime host's key of an entity: values for each key attribute, one per
 * instance, read back as one map per instance.
 */
public class EntityKey {

	private final String entityId;

	private final ModelService modelService;

	private final List keyAttributeIds;

	private final Map values = new HashMap();

	public EntityKey(String entityId, RTXService service) {
		this.entityId = entityId;
		this.modelService = service.getManager().getModelService();
		this.keyAttributeIds = modelService.getKeyAttributeIds(entityId);
	}

	public String getEntityId() {
		return entityId;
	}

	public List getKeyAttributeIds() {
		return keyAttributeIds;
	}

	public void setKeyAttributeValues(String attrId, String[] attrValues) {
		values.put(attrId, attrValues);
	}

	/** The values set for the key attribute (texts, one per instance), or null. */
	public Object getKeyAttributeValues(String attrId) {
		return values.get(attrId);
	}

	/** True when no key attribute has a value. */
	public boolean isEmpty() {
		for (Iterator iter = values.values().iterator(); iter.hasNext();) {
			if (BeanHelper.getLengthAsArray(iter.next()) > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * One map per instance whose key attributes all have a value, mapping each key attribute (its
	 * field name when byFieldName) to the instance's value.
	 */
	public Iterator keyValuesIterator(boolean byFieldName) {
		List keys = new ArrayList();
		for (int i = 0; !keyAttributeIds.isEmpty(); i++) {
			Map key = new HashMap();
			for (Iterator iter = keyAttributeIds.iterator(); iter.hasNext();) {
				String attrId = (String) iter.next();
				String[] attrValues = (String[]) values.get(attrId);
				if (attrValues == null || i >= attrValues.length) {
					return keys.iterator();
				}
				key.put(byFieldName ? modelService.getAttributeFieldName(attrId) : attrId, attrValues[i]);
			}
			keys.add(key);
		}
		return keys.iterator();
	}
}
