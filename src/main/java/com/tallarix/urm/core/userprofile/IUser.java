package com.tallarix.urm.core.userprofile;

/**
 * A user that can sign in. The holder name is the name the user signs in with.
 */
public interface IUser extends IPermissionHolder {
	public String getHolderName();
	public String getDisplayName();
	public boolean isActive();
}
