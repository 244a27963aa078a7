/*
 * Lets the service read login preferences, show sign-in prompts and register itself with the
 * helper.
 */
package com.tallarix.urm.core.impl.service;

public interface IURMServiceHelper {
	public AbstractLoginPreferences getLoginPreferences();
	public void promptForSignIn(boolean force, boolean feedback);

	public void setPermissionsService(DefaultPermissionsService service);
	
	public void dispose();
}
