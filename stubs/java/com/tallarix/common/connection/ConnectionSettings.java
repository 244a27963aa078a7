/*
 * Stand-in for the maker's common connection library, which can't be had: a node's connection
 * settings as name/value strings.
 */
package com.tallarix.common.connection;

import java.util.Properties;

public class ConnectionSettings {
	private final Properties settings= new Properties();

	public ConnectionSettings(Properties settings) {
		this.settings.putAll(settings);
	}

	/**
	 * @return the value, or null when the setting is unset
	 */
	public String getSetting(String name) {
		return settings.getProperty(name);
	}

	public Properties toProperties() {
		Properties copy= new Properties();
		copy.putAll(settings);
		return copy;
	}
}
