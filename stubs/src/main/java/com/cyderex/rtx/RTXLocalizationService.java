package com.cyderex.rtx;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the runtime host's localization service: messages from the application's message
 * bundle (messages.properties), with {name} placeholders filled from named arguments, and the
 * locale of a request (the user's first preferred locale, else the application's default locale,
 * setting "locale", by default English).
 */
public class RTXLocalizationService {

	private final Properties messages;

	private final Locale defaultLocale;

	public RTXLocalizationService(Properties messages, String defaultLocale) {
		this.messages = messages;
		this.defaultLocale = new Locale(StringUtils.defaultIfEmpty(defaultLocale, "en"));
	}

	public Locale getDefaultLocale() {
		return defaultLocale;
	}

	public Locale getLocale(List preferredLocales, Map pageContext, Map sessionContext) {
		return preferredLocales == null || preferredLocales.isEmpty() ? defaultLocale : (Locale) preferredLocales.get(0);
	}

	/** The message of the bundle key, or the key itself when the bundle lacks it. */
	public String getMessage(String key, Map args) {
		String message = messages.getProperty(key, key);
		if (args != null) {
			for (Iterator iter = args.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				message = StringUtils.replace(message, "{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
			}
		}
		return message;
	}
}
