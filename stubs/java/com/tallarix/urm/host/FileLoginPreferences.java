/*
 * Stand-in for the host application's login preferences: kept in a properties file under the
 * PERM_* keys, with the remembered data source's connection settings beside them.
 */
package com.tallarix.urm.host;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.impl.service.AbstractLoginPreferences;
import com.tallarix.urm.core.util.IDataSourceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import javax.naming.NamingException;

public class FileLoginPreferences extends AbstractLoginPreferences {
	/** Prefix of the remembered data source's connection settings. */
	private static final String SETTING_PREFIX= PERM_DATA_SOURCE + ".setting.";

	private final File file;
	private final Properties props;

	public FileLoginPreferences(File file) throws IOException {
		this.file= file;
		props= load(file);
		reloadDefaults();
		setUserID(props.getProperty(PERM_LAST_USERNAME));
		setPassword(props.getProperty(PERM_LAST_PASSWORD));
		setRememberType(props.getProperty(PERM_REMEMBER_STATE, REMEMBER_TYPE_USER_ID));
		setTimeoutValue(TimeoutValue.getClosestTimeout(Integer.parseInt(props.getProperty(PERM_TIMEOUT_IN_SECONDS, "0"))));
		setDataSource(props.getProperty(PERM_DATA_SOURCE));
	}

	static Properties load(File file) throws IOException {
		Properties props= new Properties();
		if (file.exists()) {
			try (InputStream in= new FileInputStream(file)) {
				props.load(in);
			}
		}
		return props;
	}

	private void put(String key, String value) {
		if (value == null)
			props.remove(key);
		else
			props.setProperty(key, value);
	}

	private synchronized void store() {
		try (OutputStream out= new FileOutputStream(file)) {
			props.store(out, "URM login preferences");
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	/**
	 * The password is kept only for auto-login.
	 */
	@Override
	public synchronized void save() {
		put(PERM_LAST_USERNAME, getUserID());
		put(PERM_LAST_PASSWORD, isAutoLogin() ? getPassword() : null);
		put(PERM_REMEMBER_STATE, getRememberType());
		put(PERM_TIMEOUT_IN_SECONDS, String.valueOf(getTimeout().getValue()));
		put(PERM_DATA_SOURCE, getDataSource());
		store();
	}

	@Override
	public synchronized void saveDataSourceProvider(IDataSourceProvider provider) {
		if (!(provider instanceof CSDataSourceProvider))
			return;
		props.keySet().removeIf(key -> key.toString().startsWith(SETTING_PREFIX));
		Properties settings= ((CSDataSourceProvider) provider).getConnectionSettings().toProperties();
		for (String name : settings.stringPropertyNames()) {
			props.setProperty(SETTING_PREFIX + name, settings.getProperty(name));
		}
		store();
	}

	/**
	 * @return the provider rebuilt from the stored connection settings, or null when none are
	 *         stored or they no longer connect
	 */
	@Override
	public synchronized IDataSourceProvider restoreDataSourceProvier() {
		Properties settings= new Properties();
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith(SETTING_PREFIX))
				settings.setProperty(key.substring(SETTING_PREFIX.length()), props.getProperty(key));
		}
		if (settings.isEmpty())
			return null;
		try {
			return CSDataSourceProvider.getDataSourceProvider(new ConnectionSettings(settings));
		} catch (NamingException | RuntimeException ex) {
			return null;
		}
	}
}
