package com.cyderex.rtx;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the runtime host's localization service: messages from the application's message
 * bundle (messages.properties, and messages_LANGUAGE.properties over it for a locale's language),
 * with {name} placeholders filled from named arguments, and the locale of a request (the user's
 * first preferred locale, else the application's default locale, setting "locale", by default
 * English), and the generic types and display patterns of field types.
 */
public class RTXLocalizationService {

	private final Properties messages;

	private final Locale defaultLocale;

	private final RTXManager manager;

	private final Map bundles = new HashMap();

	public RTXLocalizationService(Properties messages, String defaultLocale, RTXManager manager) {
		this.messages = messages;
		this.defaultLocale = new Locale(StringUtils.defaultIfEmpty(defaultLocale, "en"));
		this.manager = manager;
	}

	public Locale getDefaultLocale() {
		return defaultLocale;
	}

	public Locale getLocale(List preferredLocales, Map pageContext, Map sessionContext) {
		return preferredLocales == null || preferredLocales.isEmpty() ? defaultLocale : (Locale) preferredLocales.get(0);
	}

	/** The generic type of a field type: date, time, timestamp, integer, decimal, float and boolean are their own, any other is string. */
	public String getGenericType(String type) {
		return Arrays.asList(new String[] { "date", "time", "timestamp", "integer", "decimal", "float", "boolean" }).contains(type)
				? type : "string";
	}

	/** The locale's pattern of a date, time, timestamp or number type (a medium date or time, a number with grouping); null for others. */
	public String getPattern(String type, Locale locale) {
		String genericType = getGenericType(type);
		if ("date".equals(genericType)) {
			return ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, locale)).toPattern();
		} else if ("time".equals(genericType)) {
			return ((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM, locale)).toPattern();
		} else if ("timestamp".equals(genericType)) {
			return ((SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale)).toPattern();
		} else if ("integer".equals(genericType)) {
			return ((DecimalFormat) NumberFormat.getIntegerInstance(locale)).toPattern();
		} else if ("decimal".equals(genericType) || "float".equals(genericType)) {
			return ((DecimalFormat) NumberFormat.getNumberInstance(locale)).toPattern();
		}
		return null;
	}

	/** The message of the bundle key, or the key itself when the bundle lacks it. */
	public String getMessage(String key, Map args) {
		return getMessage(key, args, null);
	}

	/** The message of the bundle key in the bundle of the locale's language, else as getMessage(key, args). */
	public synchronized String getMessage(String key, Map args, Locale locale) {
		Properties bundle = locale == null ? messages : (Properties) bundles.get(locale.getLanguage());
		if (bundle == null) {
			bundle = new Properties(messages);
			try {
				bundle.putAll(manager.loadProperties("messages_" + locale.getLanguage() + ".properties"));
			} catch (RTXException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			bundles.put(locale.getLanguage(), bundle);
		}
		String message = bundle.getProperty(key, key);
		if (args != null) {
			for (Iterator iter = args.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				message = StringUtils.replace(message, "{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
			}
		}
		return message;
	}
}
