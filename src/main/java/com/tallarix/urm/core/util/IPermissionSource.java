/*
 * Contract for permission lookups on objects by holder, with the allow-by-default setting and
 * closing.
 */
package com.tallarix.urm.core.util;

import com.tallarix.urm.core.userprofile.IPermissionHolder;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Answers which holders have which permission on an object.
 */
public interface IPermissionSource {
	public boolean isAcknowledged(String objectID, IProgressMonitor monitor);
	/**
	 * In the LDAP source, null means the permission is not set on the object at all, which
	 * isAllowed treats differently from an empty array.
	 */
	public String[] getAllowedUsers(String objectID, String permission, IProgressMonitor monitor);
	public boolean isAllowed(IPermissionHolder holder, String objectID, String permission, IProgressMonitor monitor);
	public boolean isAllowByDefault();
	public boolean isAllowByDefault(IPermissionHolder holder);
	public boolean getServerDefaultPermission();
	public void close();
	public boolean isClosed();
}
