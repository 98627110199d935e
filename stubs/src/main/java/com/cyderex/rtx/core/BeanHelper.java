package com.cyderex.rtx.core;

/**
 * Stand-in for the runtime host's bean and value helper: conversions of context values, which
 * may be single values or arrays of them.
 */
public final class BeanHelper {

	private BeanHelper() {
	}

	/** The value's text; an array gives the text of its first element; null stays null. */
	public static String asString(Object value) {
		if (value instanceof Object[]) {
			Object[] array = (Object[]) value;
			return array.length == 0 ? null : asString(array[0]);
		}
		return value == null ? null : value.toString();
	}

	/** True for null, an empty string and an empty array. */
	public static boolean isNullOrEmptyString(Object value) {
		if (value instanceof Object[]) {
			return ((Object[]) value).length == 0;
		}
		return value == null || "".equals(value.toString());
	}
}
