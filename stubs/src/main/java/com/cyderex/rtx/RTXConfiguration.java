package com.cyderex.rtx;

import java.util.Iterator;
import java.util.Properties;


/**
 * Stand-in for the runtime host's configuration: the settings of the application's
 * app.properties.
 */
public class RTXConfiguration {

	private final Properties properties;

	public RTXConfiguration(Properties properties) {
		this.properties = properties;
	}

	public String getStringProperty(String name) {
		return properties.getProperty(name);
	}

	/** True when the setting is "true" (in any case). */
	public boolean getBooleanProperty(String name) {
		return Boolean.valueOf(getStringProperty(name)).booleanValue();
	}

	/** The setting as a boolean ("true" in any case), or the default when it is not set. */
	public boolean getBooleanProperty(String name, boolean defaultValue) {
		return getStringProperty(name) == null ? defaultValue : getBooleanProperty(name);
	}

	/** The settings whose names start with the prefix, under their names less the prefix. */
	public Properties getProperties(String prefix) {
		Properties selected = new Properties();
		for (Iterator iter = properties.stringPropertyNames().iterator(); iter.hasNext();) {
			String name = (String) iter.next();
			if (name.startsWith(prefix)) {
				selected.setProperty(name.substring(prefix.length()), properties.getProperty(name));
			}
		}
		return selected;
	}
}
