/*
 * Holds a user's remembered login settings (user ID, password, remember mode, session timeout and
 * data source ID), while subclasses decide how these are stored and how a data source provider is
 * saved and restored. The nested TimeoutValue pairs a display name with a timeout in seconds,
 * where a negative value means unlimited. Timeout changes are pushed to an attached
 * DefaultPermissionsService as milliseconds. dispose only raises a flag, which the service checks
 * through isDisposed before saving providers.
 */
package com.tallarix.urm.core.impl.service;

import com.tallarix.urm.core.util.IDataSourceProvider;

public abstract class AbstractLoginPreferences {
	private boolean disposed= false;
	public boolean isDisposed() {
		return disposed;
	}
	public void dispose() {
		disposed= true;
	}
	
	public static final String PERM_LAST_USERNAME= "urm.memory.username";
	public static final String PERM_LAST_PASSWORD= "urm.memory.password";
	public static final String PERM_REMEMBER_STATE= "urm.memory.rememberstate";
	public static final String PERM_TIMEOUT_IN_SECONDS= "urm.timeout.seconds";
	public static final String PERM_DATA_SOURCE= "urm.datasource";
	public static class TimeoutValue {
		/**
		 * Index 0 is the only negative entry and stands for no limit; index 3, twenty minutes, is
		 * the default.
		 */
		public static final TimeoutValue[] TIMEOUT_OPTIONS= {
			new TimeoutValue("Unlimited", -1),
			new TimeoutValue("5 minutes", 5 * 60),
			new TimeoutValue("10 minutes", 10 * 60),
			new TimeoutValue("20 minutes", 20 * 60),
			new TimeoutValue("30 minutes", 30 * 60),
			new TimeoutValue("1 hour", 60 * 60),
			new TimeoutValue("5 hours", 5 * 60 * 60),
			new TimeoutValue("8 hours", 8 * 60 * 60),
			new TimeoutValue("1 Day", 24 * 60 * 60),
		};
		public static final TimeoutValue DEFAULT_TIMEOUT= TIMEOUT_OPTIONS[3];
		/**
		 * Negative input maps to Unlimited and zero to the twenty-minute default. Otherwise an
		 * exact seconds match returns the shared option, and any other value gets a new instance
		 * named after its seconds, so 90 gives "90 seconds".
		 */
		public static TimeoutValue getClosestTimeout(int timeout) {
			if (timeout < 0)
				return TIMEOUT_OPTIONS[0];
			if (timeout == 0)
				return DEFAULT_TIMEOUT;
			
			for (TimeoutValue value : TIMEOUT_OPTIONS) {
				if (value.getValue() == timeout)
					return value;
			}
			
			return new TimeoutValue(timeout);
		}
		private int value;
		private String name;
		public TimeoutValue(int value) {
			super();
			this.name = String.valueOf(value) + " seconds";
			this.value = value;
		}
		public TimeoutValue(String name, int value) {
			super();
			this.name = name;
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = value;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		@Override
		public String toString() {
			return name;
		}
		/**
		 * Equality and hashCode use only the seconds value, so a 300-second instance built from an
		 * int equals the "5 minutes" option.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof TimeoutValue) {
				if (this.getValue() == ((TimeoutValue)obj).getValue())
					return true;
				else
					return false;
			} else
				return false;
		}
		@Override
		public int hashCode() {
			return value;
		}
	}
	
	public static final String REMEMBER_TYPE_AUTO_LOGIN= "auto";
	public static final String REMEMBER_TYPE_USER_ID= "remember";
	public static final String REMEMBER_TYPE_NOTHING= "nothing";
	
	private String userID;
	private String password;
	private String rememberType;
	private TimeoutValue timeoutValue;
	private String dataSource;
	private DefaultPermissionsService service;
	
	public abstract boolean isSecure();
	public abstract void save();
	public abstract void saveDataSourceProvider(IDataSourceProvider provider);
	public abstract IDataSourceProvider restoreDataSourceProvier();
	/**
	 * Resets credentials, remember mode and timeout; the data source ID and the attached service
	 * are left as they are.
	 */
	public void reloadDefaults() {
		userID= null;
		password= null;
		rememberType= REMEMBER_TYPE_USER_ID;
		timeoutValue= TimeoutValue.DEFAULT_TIMEOUT;
	}
	
	/**
	 * Falls back to the default when no timeout was set or it was set to null.
	 */
	public TimeoutValue getTimeout() {
		if (timeoutValue == null)
			return TimeoutValue.DEFAULT_TIMEOUT;
		else
			return timeoutValue;
	}
	
	/**
	 * Seconds times 1000 as a long, so 300 gives 300000; zero and negative values both map to -1,
	 * which isUnlimitedTimeout treats as no limit.
	 */
	public long getTimeoutMillis() {
		long ms= getTimeout().getValue() * 1000L;
		if (ms > 0)
			return ms;
		else
			return -1;
	}
	
	public boolean isUnlimitedTimeout() {
		if (getTimeoutMillis() < 0)
			return true;
		else
			return false;
	}
	
	public boolean isAutoLogin() {
		return REMEMBER_TYPE_AUTO_LOGIN.equals(rememberType);
	}
	
	/**
	 * True for any remember type other than auto and nothing, including null and unknown strings,
	 * so remembering the user ID is the fallback mode.
	 */
	public boolean isRememberUserID() {
		return !isAutoLogin() && !isRememberNothing();
	}
	
	public boolean isRememberNothing() {
		return REMEMBER_TYPE_NOTHING.equals(rememberType);
	}
	
	public String getUserID() {
		return userID;
	}
	
	public void setUserID(String userID) {
		this.userID = userID;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	public String getRememberType() {
		return rememberType;
	}

	public void setRememberType(String rememberType) {
		this.rememberType = rememberType;
	}

	/**
	 * The service only hears about non-null values, converted through getTimeoutMillis.
	 */
	public void setTimeoutValue(TimeoutValue timeoutValue) {
		this.timeoutValue = timeoutValue;
		if (service != null && timeoutValue != null) {
			service.setTimeout(getTimeoutMillis());
		}
	}
	
	public String getDataSource() {
		return dataSource;
	}
	
	public void setDataSource(String dataSourceID) {
		this.dataSource = dataSourceID;
	}
	
	/**
	 * The provider must be non-null; its ID is stored before the subclass saves the provider
	 * itself.
	 */
	public void setDataSource(IDataSourceProvider provider) {
		this.dataSource = provider.getSourceID();
		saveDataSourceProvider(provider);
	}

	public DefaultPermissionsService getService() {
		return service;
	}

	public void setService(DefaultPermissionsService service) {
		this.service = service;
	}
}
