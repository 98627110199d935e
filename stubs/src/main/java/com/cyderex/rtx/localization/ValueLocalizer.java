package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the runtime host's localizer of the values of one generic type: a value as the
 * form holds it (a number, a date yyyy-mm-dd, a time hh:mm:ss, a timestamp yyyy-mm-dd
 * hh:mm:ss) shown in a locale's pattern.
 */
public class ValueLocalizer {

	private final String genericType;

	public ValueLocalizer(String genericType) {
		this.genericType = genericType;
	}

	/** The value in the pattern, in the locale; a blank value stays as it is. */
	public String localize(String value, Locale locale, String pattern) throws RTXException {
		if (StringUtils.isBlank(value)) {
			return value;
		}
		try {
			if ("date".equals(genericType) || "time".equals(genericType) || "timestamp".equals(genericType)) {
				Date date = "date".equals(genericType) ? java.sql.Date.valueOf(value.trim()) : "time".equals(genericType)
						? (Date) Time.valueOf(value.trim()) : Timestamp.valueOf(value.trim());
				return new SimpleDateFormat(pattern, locale).format(date);
			}
			return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale)).format(new BigDecimal(value.trim()));
		} catch (IllegalArgumentException e) {
			throw new RTXException("Not a " + genericType + " value: " + value, e);
		}
	}
}
