package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.blob.BLOBHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * Stand-in for the runtime host's bean and value helper: conversions of context values, which
 * may be single values, arrays or collections of them, and properties of beans, which may be
 * maps (a key is an entry) or JavaBeans (a missing property reads as null).
 */
public final class BeanHelper {

	private BeanHelper() {
	}

	/** The value's text; an array gives the text of its first element; null stays null. */
	public static String asString(Object value) {
		value = asObject(value);
		if (value instanceof Object[]) {
			Object[] array = (Object[]) value;
			return array.length == 0 ? null : asString(array[0]);
		}
		return value == null ? null : value.toString();
	}

	/** A one-element array or collection gives its element; anything else stays. */
	public static Object asObject(Object value) {
		if (value instanceof Object[] && ((Object[]) value).length == 1) {
			return ((Object[]) value)[0];
		}
		if (value instanceof Collection && ((Collection) value).size() == 1) {
			return ((Collection) value).iterator().next();
		}
		return value;
	}

	/** The value as an array: null gives an empty one, a single value a one-element one. */
	public static Object[] asObjectArray(Object value) {
		if (value == null) {
			return new Object[0];
		}
		if (value instanceof Object[]) {
			return (Object[]) value;
		}
		if (value instanceof Collection) {
			return ((Collection) value).toArray();
		}
		return new Object[] { value };
	}

	/** The value as texts: null gives an empty array. */
	public static String[] asStringArray(Object value) {
		Object[] values = asObjectArray(value);
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			strings[i] = values[i] == null ? null : values[i].toString();
		}
		return strings;
	}

	/** The number of values: 0 for null, the length of an array or collection, else 1. */
	public static int getLengthAsArray(Object value) {
		return asObjectArray(value).length;
	}

	public static boolean isNullOrEmptyArray(Object[] values) {
		return values == null || values.length == 0;
	}

	/** True for null, an empty string and an empty array. */
	public static boolean isNullOrEmptyString(Object value) {
		if (value instanceof Object[]) {
			return ((Object[]) value).length == 0;
		}
		return value == null || "".equals(value.toString());
	}

	/**
	 * A property of a map (its entry, or a nested path a.b) or of a JavaBean (nested and indexed
	 * paths as commons-beanutils reads them); an output that a result bean keeps in its map
	 * property (getMap()) is a property too; null when the bean lacks it.
	 */
	public static Object getBeanProperty(Object bean, String name, RTXService service) throws RTXException {
		if (bean == null) {
			return null;
		}
		if (bean instanceof Map && ((Map) bean).containsKey(name)) {
			return ((Map) bean).get(name);
		}
		Map outputs = getOutputMap(bean);
		if (outputs != null && outputs.containsKey(name)) {
			return outputs.get(name);
		}
		try {
			return PropertyUtils.getProperty(bean, name);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		} catch (Exception e) {
			throw new RTXException("Cannot read property '" + name + "' of " + bean.getClass().getName(), e);
		}
	}

	/** The outputs that a unit's result bean keeps in its map property (getMap()), or null. */
	private static Map getOutputMap(Object bean) {
		try {
			Object outputs = MethodUtils.invokeExactMethod(bean, "getMap", null);
			return outputs instanceof Map ? (Map) outputs : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Sets an entry of a map, or a property of a JavaBean. */
	public static void setBeanProperty(Object bean, String name, Object value, RTXService service) throws RTXException {
		if (bean instanceof Map) {
			((Map) bean).put(name, value);
			return;
		}
		try {
			PropertyUtils.setProperty(bean, name, value);
		} catch (Exception e) {
			throw new RTXException("Cannot set property '" + name + "' of " + bean.getClass().getName(), e);
		}
	}

	/** The values of the named properties of one bean. */
	public static List getBeanProperties(Object bean, List names, RTXService service) throws RTXException {
		List values = new ArrayList();
		for (Iterator iter = names.iterator(); iter.hasNext();) {
			values.add(getBeanProperty(bean, (String) iter.next(), service));
		}
		return values;
	}

	/** One array per named property, holding that property of every bean. */
	public static List toArrays(List names, Object[] beans, RTXService service) throws RTXException {
		List arrays = new ArrayList();
		for (Iterator iter = names.iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			Object[] values = new Object[beans.length];
			for (int i = 0; i < beans.length; i++) {
				values[i] = getBeanProperty(beans[i], name, service);
			}
			arrays.add(values);
		}
		return arrays;
	}

	/** The properties of a bean by name: a map's entries, a JavaBean's readable properties. */
	public static Map describeBean(Object bean, RTXService service) throws RTXException {
		if (bean instanceof Map) {
			return (Map) bean;
		}
		try {
			return PropertyUtils.describe(bean);
		} catch (Exception e) {
			throw new RTXException("Cannot read the properties of " + bean.getClass().getName(), e);
		}
	}

	/**
	 * Gives a bean's BLOB attributes stored in files their data: the field of each gets the BLOB
	 * data of the file its reference field names.
	 */
	public static void updateBLOBData(String entityId, Object bean, RTXService service) throws RTXException {
		ModelService ms = service.getManager().getModelService();
		for (Iterator iter = ms.getAttributeIds(entityId).iterator(); iter.hasNext();) {
			String attrId = (String) iter.next();
			String field = ms.getAttributeFieldName(attrId);
			if ("blob".equals(ms.getAttributeProperty(attrId, "type")) && !"database".equals(ms.getAttributeProperty(attrId, "storageType"))
					&& !field.equals(ms.getBLOBRefFieldName(attrId))) {
				setBeanProperty(bean, field, BLOBHelper.getRTXBLOBData(getBeanProperty(bean, ms.getBLOBRefFieldName(attrId), service),
						service.getManager()), service);
			}
		}
	}

	/** The Java class of values of a model type (integer, decimal, date, ...); text types and others give String. */
	public static Class getJavaClass(String type) {
		if ("integer".equals(type)) {
			return Integer.class;
		} else if ("decimal".equals(type)) {
			return java.math.BigDecimal.class;
		} else if ("float".equals(type)) {
			return Double.class;
		} else if ("boolean".equals(type)) {
			return Boolean.class;
		} else if ("date".equals(type)) {
			return java.sql.Date.class;
		} else if ("time".equals(type)) {
			return java.sql.Time.class;
		} else if ("timestamp".equals(type)) {
			return java.sql.Timestamp.class;
		}
		return String.class;
	}

	/** Links the bean to the target along the role: the role's field holds the target, or for maxCard N also holds it. */
	public static void connect(Object bean, Object target, String roleId, RTXService service) throws RTXException {
		ModelService ms = service.getManager().getModelService();
		String field = ms.getRoleFieldName(roleId);
		if ("1".equals(ms.getRoleProperty(roleId, "maxCard"))) {
			setBeanProperty(bean, field, target, service);
			return;
		}
		Collection targets = (Collection) getBeanProperty(bean, field, service);
		if (targets == null) {
			targets = new HashSet();
			setBeanProperty(bean, field, targets, service);
		}
		targets.add(target);
	}

	public static Object newInstance(Class clazz, RTXService service) throws RTXException {
		try {
			return clazz.newInstance();
		} catch (Exception e) {
			throw new RTXException("Cannot create a " + clazz.getName(), e);
		}
	}
}
