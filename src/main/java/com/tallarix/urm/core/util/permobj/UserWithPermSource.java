package com.tallarix.urm.core.util.permobj;

import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IPermissionSource;

/**
 * A user read from, or to be stored in, a user source, with the permission source it belongs to.
 */
public class UserWithPermSource implements IUser {
	private final IPermissionSource permSource;
	private String holderID;
	private String displayName;
	private IRole[] roles= new IRole[0];
	private boolean active;

	public UserWithPermSource(IPermissionSource permSource) {
		this.permSource= permSource;
	}

	public void setHolderID(String holderID) {
		this.holderID= holderID;
	}

	@Override
	public String getHolderID() {
		return holderID;
	}

	/**
	 * The name the user signs in with, which is the holder ID.
	 */
	@Override
	public String getHolderName() {
		return holderID;
	}

	public void setDisplayName(String displayName) {
		this.displayName= displayName;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public void setRoles(IRole[] roles) {
		this.roles= roles;
	}

	public void setActive(boolean active) {
		this.active= active;
	}

	@Override
	public boolean isActive() {
		return active;
	}
}
