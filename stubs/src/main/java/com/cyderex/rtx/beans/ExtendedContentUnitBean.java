package com.cyderex.rtx.beans;

import java.util.HashMap;

/**
 * Stand-in for the runtime host's content unit bean with free properties: a map of property name
 * to value, holding the data under "data" and its size under "dataSize" (0 until set). Two beans
 * are equal only when they are the same bean, so that a bean stays a map key while its entries
 * change.
 */
public class ExtendedContentUnitBean extends HashMap {

	private static final long serialVersionUID = 1L;

	public Object getData() {
		return get("data");
	}

	public void setData(Object data) {
		put("data", data);
	}

	public int getDataSize() {
		return ((Integer) get("dataSize")).intValue();
	}

	public void setDataSize(int dataSize) {
		put("dataSize", new Integer(dataSize));
	}

	/** The entry of the key; "dataSize" is 0 until set. */
	public Object get(Object key) {
		Object value = super.get(key);
		return value == null && "dataSize".equals(key) ? new Integer(0) : value;
	}

	public boolean equals(Object o) {
		return this == o;
	}

	public int hashCode() {
		return System.identityHashCode(this);
	}
}
