/*
 * Stand-in for the maker's common connection library, which can't be had: a connection that can
 * take new settings in place.
 */
package com.tallarix.common.connection;

public interface IUpdateableConnectable {
	/**
	 * @return true when the new settings were taken in place, false when the connection must be
	 *         rebuilt
	 */
	public boolean updateConnectionSettings(ConnectionSettings settings);
}
