package com.tallarix.urm.core.util;

/**
 * A data source: a permission source and a user source under one source ID.
 */
public interface IDataSourceProvider {
	public enum OnlineStatus { OFFLINE, DEFAULT_OFFLINE }

	public String getSourceID();
	public boolean isAvailable();
	public IPermissionSource getPermissionSource();
	public IUserSource getUserSource();
	public void close();
	public OnlineStatus getOnlineStatus();
}
