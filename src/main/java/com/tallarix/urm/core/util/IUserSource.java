/*
 * Contract for looking users up, checking passwords and storing users; in the read-only LDAP
 * source, saveUser and updateUserPassword return false.
 */
package com.tallarix.urm.core.util;

import com.tallarix.urm.core.UpdateException;
import com.tallarix.urm.core.userprofile.IUser;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Finds, checks and stores users.
 */
public interface IUserSource {
	public String getUserDomain();
	/**
	 * Gives the user only when the password checks out; the LDAP source returns null for a null or
	 * empty password.
	 */
	public IUser getUser(String userID, String password, IProgressMonitor monitor);
	public IUser getUser(String userID, IProgressMonitor monitor);
	public boolean isHolderIDInUse(String holderID, IProgressMonitor monitor);
	public void reload(String[] holderIDs, IProgressMonitor monitor);
	public IUser createDefaultUser(IPermissionSource permSource);
	public boolean isReadOnly();
	public boolean saveUser(IUser user, String password, IProgressMonitor monitor) throws IOException, UpdateException;
	public boolean updateUserPassword(IUser user, String oldPassword, String newPassword, IProgressMonitor monitor);
	public void close();
	public boolean isClosed();
}
