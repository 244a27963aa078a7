package com.tallarix.urm.core.permission;

import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IPermissionSource;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Holds the active user and signs them out once the timeout passes with no sign-in and no
 * permission check. The timer runs between activate and deactivate.
 */
public abstract class AbstractPermissionsServiceWithTimeout {
	private static final long TIMEOUT_CHECK_MILLIS= 250;

	private volatile IUser activeUser;
	private volatile boolean systemInitialised= false;
	/** Milliseconds; -1 is unlimited. */
	private volatile long timeout= -1;
	private volatile long lastActivity= System.currentTimeMillis();
	private ScheduledExecutorService timer;
	private Collection<IUserChangeListener> userListeners= new CopyOnWriteArrayList<IUserChangeListener>();

	public abstract IPermissionSource getPermissionSource();

	public synchronized void activate() {
		timer= Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread= new Thread(runnable, "URM sign-in timeout");
			thread.setDaemon(true);
			return thread;
		});
		timer.scheduleWithFixedDelay(this::checkTimeout, TIMEOUT_CHECK_MILLIS, TIMEOUT_CHECK_MILLIS, TimeUnit.MILLISECONDS);
	}

	public synchronized void deactivate() {
		if (timer != null) {
			timer.shutdownNow();
			timer= null;
		}
	}

	private void checkTimeout() {
		if (activeUser != null && timeout > 0 && System.currentTimeMillis() - lastActivity >= timeout) {
			signOut(false);
		}
	}

	public void setActiveUser(IUser activeUser) {
		this.activeUser= activeUser;
		lastActivity= System.currentTimeMillis();
		notifyUserListeners(activeUser);
	}

	public IUser getActiveUser() {
		return activeUser;
	}

	/**
	 * The active user's holder ID, without prompting for a sign-in.
	 */
	public String getActiveUserID() {
		IUser user= activeUser;
		return user != null ? user.getHolderID() : null;
	}

	/**
	 * @param explicit true when the user asked for it, false when the timeout ran out
	 */
	public void signOut(boolean explicit) {
		activeUser= null;
		notifyUserListeners(null);
	}

	public boolean isSystemInitialised() {
		return systemInitialised;
	}

	public void setSystemInitialised(boolean systemInitialised) {
		this.systemInitialised= systemInitialised;
	}

	/**
	 * @param timeout milliseconds of inactivity before the active user is signed out; -1 for unlimited
	 */
	public void setTimeout(long timeout) {
		this.timeout= timeout;
	}

	/**
	 * Asks the permission source whether the active user holds the permission on the object.
	 */
	public boolean isAllowed(String objectID, String permission) {
		lastActivity= System.currentTimeMillis();
		IPermissionSource permSource= getPermissionSource();
		if (permSource == null)
			return false;
		return permSource.isAllowed(getActiveUser(), objectID, permission, null);
	}

	public void addUserListener(IUserChangeListener listener) {
		userListeners.add(listener);
	}

	protected void notifyUserListeners(IUser user) {
		for (IUserChangeListener listener : userListeners) {
			listener.activeUserChanged(user);
		}
	}
}
