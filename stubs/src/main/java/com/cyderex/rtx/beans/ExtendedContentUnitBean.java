package com.cyderex.rtx.beans;

import java.util.HashMap;

/**
 * Stand-in for the runtime host's content unit bean with free outputs: a map of output name to
 * value, holding the unit's rows under "data" and their number under "dataSize" (0 unless set).
 */
public class ExtendedContentUnitBean extends HashMap {

	private static final long serialVersionUID = 1L;

	public ExtendedContentUnitBean() {
		setDataSize(0);
	}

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
}
