package com.cyderex.rtx;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the runtime host's localization service: messages from the application's message
 * bundle (messages.properties), with {name} placeholders filled from named arguments.
 */
public class RTXLocalizationService {

	private final Properties messages;

	public RTXLocalizationService(Properties messages) {
		this.messages = messages;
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
