package com.cyderex.units.content.rtx.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The rows of a multi-entry unit, as its form bean holds them: a list of row beans, in which a
 * row that a submit left out is null until removeNullRowBeans drops it.
 */
public class MultiEntryDataBean extends ArrayList {

	private static final long serialVersionUID = 1L;

	/** Adds an empty row at the end. */
	public void addRow() {
		add(new MultiEntryRowBean());
	}

	/** The row at the index, adding empty rows up to it when the list is shorter. */
	public MultiEntryRowBean getRowAt(int index) {
		while (size() <= index) {
			addRow();
		}
		return (MultiEntryRowBean) get(index);
	}

	/** Keeps the first size rows. */
	public void truncate(int size) {
		if (size < size()) {
			removeRange(size, size());
		}
	}

	public void removeNullRowBeans() {
		removeAll(Collections.singleton(null));
	}

	/**
	 * One row: its field values by field id (and the other values of its fields, such as
	 * "fieldId_locale"), which a form reads and sets as the mapped property value(fieldId).
	 */
	public static class MultiEntryRowBean implements Serializable {

		private static final long serialVersionUID = 1L;

		private final Map values = new HashMap();

		public Object getValue(String key) {
			return values.get(key);
		}

		public void setValue(String key, Object value) {
			values.put(key, value);
		}

		public Map getMap() {
			return values;
		}
	}
}
