package com.cyderex.units.content.rtx;

import java.io.Serializable;
import java.sql.Date;

/**
 * One day of an event calendar: its date and the rows that fall on it.
 */
public class DateBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date date;

	private int dataSize;

	private Object[] data;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	public Object[] getData() {
		return data;
	}

	public void setData(Object[] data) {
		this.data = data;
	}
}
