package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.userprofile.IUser;

/**
 * Told when the active user changes; null means nobody is signed in.
 */
public interface IUserChangeListener {
	public void activeUserChanged(IUser user);
}
