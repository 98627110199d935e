package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the runtime host's key of an entity: values for each key attribute, one per
 * instance, read back as one map per instance, typed as the attributes are. Its composite value
 * is text: an instance's key values joined with "|" in key order, instances joined with ",".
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
		values.put(attrId, attrValues == null ? new ArrayList() : new ArrayList(Arrays.asList(attrValues)));
	}

	/** The attribute's values, one per instance, typed as the attribute. */
	public Object[] getKeyAttributeValues(String attrId) {
		List attrValues = column(attrId);
		Object[] typed = new Object[attrValues.size()];
		for (int i = 0; i < typed.length; i++) {
			typed[i] = ConvertUtils.convert((String) attrValues.get(i), modelService.getAttributeJavaType(attrId));
		}
		return typed;
	}

	/** The attribute's value of the first instance, or null. */
	public Object getKeyAttributeValue(String attrId) {
		Object[] typed = getKeyAttributeValues(attrId);
		return typed.length == 0 ? null : typed[0];
	}

	/** Adds a value of the attribute (a blank one adds nothing). */
	public void addValue(String attrId, String value) {
		if (!StringUtils.isBlank(value)) {
			column(attrId).add(value);
		}
	}

	/** Adds an instance given as its key values joined with "|". */
	public void addValue(String compositeValue) {
		String[] parts = StringUtils.splitPreserveAllTokens(compositeValue, "|");
		for (int i = 0; parts != null && i < parts.length && i < keyAttributeIds.size(); i++) {
			addValue((String) keyAttributeIds.get(i), parts[i]);
		}
	}

	/** Adds the instance of the bean's key values. */
	public EntityKey addValues(Object bean) throws RTXException {
		for (Iterator iter = keyAttributeIds.iterator(); iter.hasNext();) {
			String attrId = (String) iter.next();
			addValue(attrId, BeanHelper.asString(BeanHelper.getBeanProperty(bean, modelService.getAttributeFieldName(attrId),
					modelService)));
		}
		return this;
	}

	/** Replaces the instances by those of the composite value (none for a blank one). */
	public EntityKey setCompositeValue(String compositeValue) {
		reset();
		String[] instances = StringUtils.split(compositeValue, ",");
		for (int i = 0; instances != null && i < instances.length; i++) {
			addValue(instances[i]);
		}
		return this;
	}

	public String getCompositeValue() {
		List instances = new ArrayList();
		for (int i = 0; i < size(); i++) {
			List instance = new ArrayList();
			for (Iterator iter = keyAttributeIds.iterator(); iter.hasNext();) {
				instance.add(column((String) iter.next()).get(i));
			}
			instances.add(StringUtils.join(instance, "|"));
		}
		return StringUtils.join(instances, ",");
	}

	/** Removes the instances that the other key holds. */
	public void remove(EntityKey other) {
		List removed = Arrays.asList(StringUtils.split(other.getCompositeValue(), ","));
		String[] instances = StringUtils.split(getCompositeValue(), ",");
		reset();
		for (int i = 0; i < instances.length; i++) {
			if (!removed.contains(instances[i])) {
				addValue(instances[i]);
			}
		}
	}

	public void reset() {
		values.clear();
	}

	/** True when no instance has a value for each key attribute. */
	public boolean isEmpty() {
		return size() == 0;
	}

	/** The key values of the bean, by field name. */
	public Object getKeyMap(Object bean) throws RTXException {
		Map key = new HashMap();
		for (Iterator iter = keyAttributeIds.iterator(); iter.hasNext();) {
			String field = modelService.getAttributeFieldName((String) iter.next());
			key.put(field, BeanHelper.getBeanProperty(bean, field, modelService));
		}
		return key;
	}

	/**
	 * One map per instance whose key attributes all have a value, mapping each key attribute (its
	 * field name when byFieldName) to the instance's value.
	 */
	public Iterator keyValuesIterator(boolean byFieldName) {
		List keys = new ArrayList();
		for (int i = 0; i < size(); i++) {
			Map key = new HashMap();
			for (Iterator iter = keyAttributeIds.iterator(); iter.hasNext();) {
				String attrId = (String) iter.next();
				key.put(byFieldName ? modelService.getAttributeFieldName(attrId) : attrId, getKeyAttributeValues(attrId)[i]);
			}
			keys.add(key);
		}
		return keys.iterator();
	}

	/** The number of instances: the fewest values of a key attribute. */
	private int size() {
		int size = keyAttributeIds.isEmpty() ? 0 : Integer.MAX_VALUE;
		for (Iterator iter = keyAttributeIds.iterator(); iter.hasNext();) {
			size = Math.min(size, column((String) iter.next()).size());
		}
		return size;
	}

	private List column(String attrId) {
		List column = (List) values.get(attrId);
		if (column == null) {
			column = new ArrayList();
			values.put(attrId, column);
		}
		return column;
	}
}
