package com.tallarix.urm.core.userprofile;

/**
 * Anything that permissions are granted to: a user or a role.
 */
public interface IPermissionHolder {
	public String getHolderID();
}
