package com.cyderex.xsd;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.datatype.DatatypeFactory;

/**
 * Stand-in for the host library's converters between the lexical form of an XSD base type and
 * the Java value: numbers, booleans, dates (java.util.Date), binaries (byte[]) and texts.
 */
public final class XsdBaseTypeConverters {

	private XsdBaseTypeConverters() {
	}

	/** The Java value of the text for the type (null or ANYTYPE keep the text); a text that is not of the type fails. */
	public static Object toJavaValue(XsdBaseType type, String text) throws Exception {
		if (text == null || type == null) {
			return text;
		}
		String s = text.trim();
		switch (type) {
		case BOOLEAN:
			if (!s.matches("true|false|1|0")) {
				throw new IllegalArgumentException("Not a boolean: " + text);
			}
			return Boolean.valueOf("true".equals(s) || "1".equals(s));
		case INT:
			return Integer.valueOf(s);
		case SHORT:
			return Short.valueOf(s);
		case LONG:
			return Long.valueOf(s);
		case INTEGER:
			return new BigInteger(s);
		case DECIMAL:
			return new BigDecimal(s);
		case FLOAT:
			return Float.valueOf(s);
		case DOUBLE:
			return Double.valueOf(s);
		case DATE:
		case DATETIME:
		case TIME:
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(s).toGregorianCalendar().getTime();
		case BASE64BINARY:
		case HEXBINARY:
			return Binaries.getBytes(s, type);
		default:
			return text;
		}
	}

	/** The lexical form of a Java value for the type. */
	public static String toXsdValue(XsdBaseType type, Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			String pattern = type == XsdBaseType.DATE ? "yyyy-MM-dd" : type == XsdBaseType.TIME ? "HH:mm:ss" : "yyyy-MM-dd'T'HH:mm:ss";
			return new SimpleDateFormat(pattern).format((Date) value);
		}
		if (value instanceof byte[]) {
			return Binaries.encode((byte[]) value, type);
		}
		return value.toString();
	}
}
