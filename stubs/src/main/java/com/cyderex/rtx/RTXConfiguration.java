package com.cyderex.rtx;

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
}
