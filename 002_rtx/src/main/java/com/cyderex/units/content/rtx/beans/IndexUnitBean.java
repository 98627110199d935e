package com.cyderex.units.content.rtx.beans;

import com.cyderex.rtx.beans.BasicContentUnitBean;

/**
 * The bean of an index unit: its rows (a List) and the index of the current row, -1 while none
 * is current.
 */
public class IndexUnitBean extends BasicContentUnitBean {

	private static final long serialVersionUID = 1L;

	private int currentIndex = -1;

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}
}
