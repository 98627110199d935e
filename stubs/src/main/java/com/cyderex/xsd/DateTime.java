package com.cyderex.xsd;

import java.sql.Timestamp;

/**
 * Stand-in for the host library's XSD dateTime values: a timestamp in the lexical form of
 * xsd:dateTime.
 */
public final class DateTime {

	private DateTime() {
	}

	public static String formatDatetime(Timestamp timestamp) {
		return XsdBaseTypeConverters.toXsdValue(XsdBaseType.DATETIME, timestamp);
	}
}
