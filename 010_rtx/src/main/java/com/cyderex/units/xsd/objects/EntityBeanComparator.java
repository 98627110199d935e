package com.cyderex.units.xsd.objects;

import com.cyderex.rtx.core.ModelService;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Orders objects of an entity by the values of their key attributes, in the order of the
 * attributes; an object without a value comes first.
 */
public class EntityBeanComparator implements Comparator {

	private final List keyFieldNames;

	public EntityBeanComparator(String entityId, ModelService ms) {
		this.keyFieldNames = ms.getKeyAttributeFieldNames(entityId);
	}

	public int compare(Object o1, Object o2) {
		for (Iterator iter = keyFieldNames.iterator(); iter.hasNext();) {
			String field = (String) iter.next();
			Comparable v1 = (Comparable) value(o1, field);
			Comparable v2 = (Comparable) value(o2, field);
			int result = v1 == null ? (v2 == null ? 0 : -1) : v2 == null ? 1 : v1.compareTo(v2);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	private static Object value(Object bean, String field) {
		try {
			return PropertyUtils.getProperty(bean, field);
		} catch (Exception e) {
			throw new IllegalArgumentException("No key " + field + " in " + bean, e);
		}
	}
}
