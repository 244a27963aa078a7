package com.tallarix.urm.core.permission;

/**
 * Told when the permissions service becomes usable, and when it goes away.
 */
public interface IPermissionsServiceConsumer {
	public void setPermissionsService(AbstractPermissionsServiceWithTimeout service);
	public void unsetPermissionsService(AbstractPermissionsServiceWithTimeout service);
}
