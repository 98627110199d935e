package com.cyderex.units.content.rtx.beans;

import com.cyderex.rtx.beans.BasicContentUnitBean;

/**
 * The bean of a multi-choice index unit: its rows, the key of each row (its key values joined
 * with "|") and the keys checked in advance (null when nothing is preselected).
 */
public class MultiChoiceIndexUnitBean extends BasicContentUnitBean {

	private static final long serialVersionUID = 1L;

	private String[] checked;

	private String[] key;

	public String[] getChecked() {
		return checked;
	}

	public void setChecked(String[] checked) {
		this.checked = checked;
	}

	public String[] getKey() {
		return key;
	}

	public void setKey(String[] key) {
		this.key = key;
	}
}
