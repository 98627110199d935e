package com.cyderex.units.content.rtx.beans;

import com.cyderex.rtx.beans.ExtendedContentUnitBean;

/**
 * The bean of a power or hierarchical index unit: the rows of the block shown with the
 * scroller's and the sort's properties, the index of the current row (-1 while none is current),
 * the key of each row and the keys checked in advance. Every property is an entry of the map.
 */
public class PowerIndexUnitBean extends ExtendedContentUnitBean {

	private static final long serialVersionUID = 1L;

	public PowerIndexUnitBean() {
		setCurrentIndex(-1);
	}

	public int getCurrentIndex() {
		return ((Integer) get("currentIndex")).intValue();
	}

	public void setCurrentIndex(int currentIndex) {
		put("currentIndex", new Integer(currentIndex));
	}

	public void setChecked(String[] checked) {
		put("checked", checked);
	}

	public void setKey(String[] key) {
		put("key", key);
	}
}
