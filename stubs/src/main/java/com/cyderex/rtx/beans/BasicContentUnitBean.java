package com.cyderex.rtx.beans;

import java.io.Serializable;

/**
 * Stand-in for the runtime host's plain content unit bean: the unit's data (a row, a list of
 * rows, ...) and its size.
 */
public class BasicContentUnitBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object data;

	private int dataSize;

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}
}
