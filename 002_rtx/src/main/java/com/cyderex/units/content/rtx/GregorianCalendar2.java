package com.cyderex.units.content.rtx;

import java.util.GregorianCalendar;

/**
 * A GregorianCalendar whose time in milliseconds is public.
 */
public class GregorianCalendar2 extends GregorianCalendar {

	private static final long serialVersionUID = 1L;

	public long getTimeMillis() {
		return getTimeInMillis();
	}
}
