package com.cyderex.units.bpm.core;

import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Values of process parameters by name. An indexed value is an array of which each instance of a
 * multi-instance subprocess gets the element at its subprocess index.
 */
public class ProcessParameters {

	private final Map values = new LinkedHashMap();
	private final Set indexed = new HashSet();
	private int subprocessIndex = -1;
	private int loopCount;

	public static ProcessParameters createNew() {
		return new ProcessParameters();
	}

	private ProcessParameters() {
	}

	public void set(String name, Object value) {
		set(name, value, false);
	}

	public void set(String name, Object value, boolean indexed) {
		values.put(name, value);
		if (indexed) {
			this.indexed.add(name);
		} else {
			this.indexed.remove(name);
		}
	}

	/** The value; of an indexed array, its element at the subprocess index (null past its end). */
	public Object get(String name) {
		Object value = values.get(name);
		if (indexed.contains(name) && value != null && value.getClass().isArray() && subprocessIndex >= 0) {
			return subprocessIndex < Array.getLength(value) ? Array.get(value, subprocessIndex) : null;
		}
		return value;
	}

	/** The names of the parameters. */
	public Iterator iterator() {
		return values.keySet().iterator();
	}

	/** The index of the subprocess instance, -1 for none. */
	public int getSubprocessIndex() {
		return subprocessIndex;
	}

	public void setSubprocessIndex(int subprocessIndex) {
		this.subprocessIndex = subprocessIndex;
	}

	public int getLoopCount() {
		return loopCount;
	}

	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("{");
		for (Iterator it = values.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			Object value = get(name);
			buf.append(name).append('=').append(value != null && value.getClass().isArray()
					? org.apache.commons.lang.ArrayUtils.toString(value) : String.valueOf(value));
			if (it.hasNext()) {
				buf.append(", ");
			}
		}
		buf.append("}");
		if (subprocessIndex >= 0) {
			buf.append("[subprocessIndex:").append(subprocessIndex).append("]");
		}
		return buf.toString();
	}
}
