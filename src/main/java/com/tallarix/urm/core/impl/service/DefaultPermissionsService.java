/*
 * Implements the permissions service over one or more registered data source providers, one of
 * which is active and supplies the user and permission sources. Providers arrive through
 * bindDataSource and leave through unbindDataSource. Switching the active source re-runs
 * checkInitialisation, notifies consumers and, when a previous source existed, signs the user out.
 * activate reads the login preferences from the IURMServiceHelper to restore the timeout, last
 * username and data source and to try auto-login, then marks the service active and pushes itself
 * to consumers; deactivate reverses this.
 */
package com.tallarix.urm.core.impl.service;

import com.tallarix.urm.core.UpdateException;
import com.tallarix.urm.core.permission.AbstractPermissionsServiceWithTimeout;
import com.tallarix.urm.core.permission.IMultipleSourceService;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.userprofile.IRole;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IDataSourceProvider;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IUserSource;
import com.tallarix.urm.core.util.permobj.UserWithPermSource;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.naming.NamingException;

import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPermissionsService extends AbstractPermissionsServiceWithTimeout implements IMultipleSourceService {

	/** Property used to disable URM */
	public static final String PROP_DISABLE_URM= "urm.disabled";
	public static final String DEFAULT_USER_DISPLAYNAME= "Default User";

	private static Logger cat = LoggerFactory.getLogger(DefaultPermissionsService.class);

	public DefaultPermissionsService() throws IOException, CoreException, NamingException {
		super();
	}
	
	/**
	 * Returns null when no source is registered; otherwise the active source's user source
	 * supplies the domain.
	 */
	public String getUserDomain() {
		IDataSourceProvider dsp= getActiveSource();
		if (dsp != null) {
			return dsp.getUserSource().getUserDomain();
		} else {
			return null;
		}
	}
	
	/**
	 * The system counts as initialised once at least one user who still exists holds modifyobj on
	 * "userRightsManagement.admin", or failing that on "userRightsManagement.admin,permobj". The
	 * result is stored through setSystemInitialised and returned. getDefaultUser runs first so the
	 * default user exists before the checks.
	 */
	public boolean checkInitialisation() {
		if (getActiveSource() == null) {
			// fail out - without a valid datasource init is not possible
			return false;
		}

		// By default we assume there is no user
		boolean doInit = false;
		
		// Grab pointers to the default user - this will generally create the default user 
		// if it does not exist.
		getDefaultUser();
		
		// Initialise parms for checking of users and permissions
		IPermissionSource pSource = getPermissionSource();
		IUserSource uSource= getUserSource();
		String[] users = null;
		
		// If the ptr to pSource is not null then grab the list of users who can admin the service
		if (pSource != null && uSource != null) {
			// Make sure the user actually exist and have an admin role assigned
			users = pSource.getAllowedUsers(getServicePrimaryID() + ".admin", "modifyobj", null);
			if (users != null) {
				for (String userID : users) {
					if (uSource.isHolderIDInUse(userID, null)) {
						// If we find a valid user, we don't need to continue testing
						doInit = true;
						break;
					}
				}
			}
		}
		
		// If init has not succeeded then try using admin permobj instead
		if (doInit == false && pSource != null && uSource != null) {
			// Get the list of users who have permission to admin permobj
			users = pSource.getAllowedUsers(getServicePrimaryID() + ".admin," + "permobj", "modifyobj", null);
			if (users != null) {
				for (String userID : users) {
					if (uSource.isHolderIDInUse(userID, null)) {
						doInit = true;
						break;
					}
				}
			}
		}
		
		if (pSource != null) {
			pSource.getServerDefaultPermission();
		}

		setSystemInitialised(doInit);
		
		return doInit;
	}
	
	/**
	 * Records the username and, when the preferences remember user IDs, saves the username with
	 * the active source before delegating to the superclass. A service helper must already be set,
	 * because its preferences are read here. checkInitialisation runs even when the user is null
	 * or inactive.
	 */
	@Override
	public void setActiveUser(IUser activeUser) {
		if (getActiveSource() == null) {
			// fail out - without a valid datasource init is not possible
			return;
		}
		checkInitialisation();
		if (activeUser != null && activeUser.isActive()) {
			AbstractLoginPreferences loginPrefs = serviceHelper.get().getLoginPreferences();
			lastUsername = activeUser.getHolderName();
			if (loginPrefs != null) {
				if (loginPrefs.isRememberUserID()) {
					loginPrefs.setUserID(lastUsername);
					loginPrefs.setDataSource(getActiveSource());
					loginPrefs.save();
				}
			}
		}
		super.setActiveUser(activeUser);
	}

	/**
	 * Appends the trimmed default domain only when the ID has no '@' and the domain is not blank;
	 * "user1" with domain " corp " becomes "user1@corp".
	 */
	public String fixUsername(String userID) {
		if (userID != null && ! userID.contains("@")) {
			String defaultDomain= getUserDomain();
			if (defaultDomain != null && defaultDomain.trim().length() > 0) {
				userID= userID + "@" + defaultDomain.trim();
			}
		}
		return userID;
	}
	
	/**
	 * Null credentials or a failed lookup return null without changing the active user.
	 */
	public IUser signIn(String userID, String password) {
		if (userID == null || password == null) {
			return null;
		}
		userID= fixUsername(userID);
		IUser user =  getUserSource().getUser(userID, password, null);
		
		if(user != null) {
			setActiveUser( user );
			return user;
		}
		
		return null;
	}

	/**
	 * Does nothing until activate has set serviceActive, so consumers are not handed an
	 * unactivated service.
	 */
	protected void notifyPermissionConsumers() {
		if (serviceActive == false) return;
		for (IPermissionsServiceConsumer consumer : consumers) {
			consumer.setPermissionsService(this);
		}
	}
	
	/**
	 * Consumers added before activation are handed the service later, when activate calls
	 * notifyPermissionConsumers.
	 */
	public void addPermissionsConsumer(IPermissionsServiceConsumer consumer) {
		if (consumer == null) return;
		consumers.add(consumer);
		if (serviceActive) {
			consumer.setPermissionsService(this);
		}
	}
	
	public void removePermissionsConsumer(IPermissionsServiceConsumer consumer) {
		if (consumer == null) return;
		// unsetPermissionsService is only called for a consumer that was actually registered.
		if (consumers.remove(consumer)) {
			consumer.unsetPermissionsService(this);
		}				
	}

	/**
	 * A copy-on-write list lets notify and deactivate iterate while other threads add or remove
	 * consumers.
	 */
	private Collection<IPermissionsServiceConsumer> consumers= new CopyOnWriteArrayList<IPermissionsServiceConsumer>();
	
	private volatile boolean serviceActive= false;

	private String lastUsername;

	private AtomicReference<IURMServiceHelper> serviceHelper= new AtomicReference<IURMServiceHelper>();
	
	private IUser cachedDefaultUser;
	
	/**
	 * The timeout and initialisation check come first. The last username is restored unless the
	 * preferences remember nothing. The saved data source ID is then matched against the current
	 * source, then against the registered providers, and finally restored from the preferences and
	 * bound. Auto-login is tried only when a source was found, the mode is auto and both username
	 * and password are stored.
	 */
	@Override
	public void activate() {
		AbstractLoginPreferences loginPrefs = serviceHelper.get().getLoginPreferences();
		setTimeout(loginPrefs.getTimeoutMillis());
		checkInitialisation();

		if (!loginPrefs.isRememberNothing()) {
			lastUsername = loginPrefs.getUserID();
		}
		String dataSource = loginPrefs.getDataSource();
		if (dataSource != null) {
			IDataSourceProvider currentActive = getActiveSource();
			// getActiveSource may be the fallback first provider, so a matching ID here avoids a
			// switch that would sign the user out.
			boolean sourceFound = currentActive != null && currentActive.getSourceID().equals(dataSource);
			if (!sourceFound) {
				synchronized (dataSources) {
					for (IDataSourceProvider source : dataSources.values()) {
						if (source != null && dataSource.equals(source.getSourceID())) {
							setActiveSource(source.getSourceID());
							sourceFound = true;
							break;
						}
					}
				}
			}
			if (!sourceFound) {
				IDataSourceProvider provider = loginPrefs.restoreDataSourceProvier();
				if (provider != null) {
					sourceFound = true;
					bindDataSource(provider);
					setActiveSource(provider.getSourceID());
				}
			}
			if (sourceFound) {
				if (loginPrefs.isAutoLogin()) {
					String lastPassword = loginPrefs.getPassword();
					if (lastUsername != null && lastPassword != null) {
						IUser user = getUserSource().getUser(lastUsername, lastPassword, null);
						if (user != null) {
							// The provider is saved before setActiveUser so the preferences hold
							// the source the auto-login used.
							loginPrefs.saveDataSourceProvider(getActiveSource());
							this.setActiveUser(user);
						}
					}
				}
			}
		}

		// serviceActive is raised only after the superclass activation, so the notification below
		// reaches every consumer once the service is ready.
		super.activate();
		serviceActive= true;
		notifyPermissionConsumers();
		
		// Notify UI components if there's already an active user.
		if (getActiveUserID() != null) {
			notifyUserListeners(getActiveUser());
		}

	}
	
	/**
	 * Closes the active source if it is available, tells listeners there is no user, unsets every
	 * consumer and then empties the list, so consumers must register again after the next
	 * activation.
	 */
	@Override
	public void deactivate() {
		super.deactivate();
		
		IDataSourceProvider source= getActiveSource();
		
		if (source != null && source.isAvailable()) {
			source.close();
		}
		
		notifyUserListeners(null);
		for (IPermissionsServiceConsumer consumer : consumers) {
			consumer.unsetPermissionsService(this);
		}	
		serviceActive= false;
		consumers.clear();
	}

	public void refreshListnerPermissions() {
		notifyUserListeners(getActiveUser());
	}
	
	boolean listenerPresent = false;
	/**
	 * getActiveUser prompts for sign-in only while this is false; it is changed from outside
	 * through setSigninAttempted.
	 */
	boolean signinAttempted= false;
	/**
	 * Does nothing without a registered source or a helper; the helper is called with feedback
	 * off, and its exceptions are logged rather than propagated.
	 */
	public void promptForSignIn(boolean force) {
		if (!isSourceAvailable())
			return;
		
		IURMServiceHelper helper= serviceHelper.get();
		if (helper != null) {
			try {
				helper.promptForSignIn(force, false);
			} catch (Exception ex) {
				cat.error("Exception from sign-in dialog", ex);
			}
		}
	}
	
	/**
	 * Only checks that some provider is registered, not whether the active one is online.
	 */
	public boolean isSourceAvailable() {
		boolean available;
		synchronized (dataSources) {
			available = !dataSources.isEmpty();
		}
		return available;
	}
	
	public IUserSource getUserSource() {
		if (!isSourceAvailable())
			return null;
		return getActiveSource().getUserSource();
	}
	
	public IPermissionSource getPermissionSource() {
		if (!isSourceAvailable())
			return null;
		return getActiveSource().getPermissionSource();
	}
	
	public IUser getUser(String username, String password) {
		if (!isSourceAvailable())
			return null;
		username= fixUsername(username);
		return getUserSource().getUser(username, password, null);
	}
	
	public IUser getUser(String username) {
		if (!isSourceAvailable())
			return null;
		username= fixUsername(username);
		return getUserSource().getUser(username, null);
	}
	
	public String getLastUsername() {
		return lastUsername;
	}
	
	/**
	 * When no user is active, prompts once without forcing. It re-reads the user only if
	 * signinAttempted became true during the prompt, and clears the flag once a user is found.
	 */
	@Override
	public IUser getActiveUser() {
		if (!isSourceAvailable())
			return null;
		IUser user= super.getActiveUser();
		if (user == null) {
			if (signinAttempted == false) {
				promptForSignIn(false);
				if (signinAttempted == true) {
					user= super.getActiveUser();
					
					if (user != null) {
						signinAttempted= false;
					}
				}
			}
		}
		return user;
	}
	
	public IUser getDefaultUser() {
		if (!isSourceAvailable())
			return null;
		IUserSource userSource= getUserSource();
		IPermissionSource permSource= getPermissionSource();
		
		if (userSource == null || permSource == null) {
			return null;
		}
		
		// Reload the default user from the source
		userSource.reload(new String[] {"@default"}, null);
		
		// Try to return an existing default user . . .
		IUser user= userSource.getUser("@default", null);
		
		if (user == null) {
			// Check if we are offline default, implies user source is also offline
			IDataSourceProvider dsp = getActiveSource();
			if (cachedDefaultUser != null && dsp != null && dsp.getOnlineStatus() == IDataSourceProvider.OnlineStatus.DEFAULT_OFFLINE) {
				return cachedDefaultUser;
			}
			try {
				// createDefaultUser must return a UserWithPermSource, or the cast throws
				// ClassCastException.
				UserWithPermSource defUser= (UserWithPermSource)userSource.createDefaultUser(permSource);
				defUser.setHolderID("@default");
				defUser.setDisplayName(DEFAULT_USER_DISPLAYNAME);
				defUser.setRoles(new IRole[0]);
				defUser.setActive(true);
				if (userSource.saveUser(defUser, null, null) && !userSource.isReadOnly()) {
					// saved to a writable source; nothing is cached
					return defUser;
				}
				// save failed or source is read-only. place in cache and return it.
				cachedDefaultUser= defUser;
				return defUser;
			} catch (IOException ex) {
				cat.error("Exception creating default user", ex);
				return user;
			} catch (UpdateException ex) {
				cat.error("Exception creating default user", ex);
				return user;
			}
		}
		
		return user;
	}
	
	@Override
	public void signOut(boolean explicit) {
		super.signOut(explicit);
	}
	
	public boolean changePassword(String userID, String oldPassword, String newPassword) {
		if (!isSourceAvailable())
			return false;
		// The user is first authenticated with the old password, and that lookup's result is what
		// the source updates.
		return getUserSource().updateUserPassword(getUserSource().getUser(userID, oldPassword, null), oldPassword, newPassword, null);
	}

	public String getServicePrimaryID() {
		return "userRightsManagement";
	}

	public boolean isAcknowledged(String objectID) {
		if (!isSourceAvailable() || getPermissionSource() == null)
			return false;
		return getPermissionSource().isAcknowledged(objectID, null);
	}

	/**
	 * Insertion order makes the "first" provider, used by the fallbacks in getActiveSource and
	 * unbindDataSource, the earliest one still bound. All access synchronizes on the map itself.
	 */
	private Map<String, IDataSourceProvider> dataSources= new LinkedHashMap<String, IDataSourceProvider>();
	
	/**
	 * Null means no explicit choice, in which case getActiveSource falls back to the first
	 * registered provider.
	 */
	private AtomicReference<IDataSourceProvider> activeSource= new AtomicReference<IDataSourceProvider>();
	
	/**
	 * A provider with an ID that is already bound replaces the earlier one. When its ID matches
	 * the one in the preferences, it is saved there so activate can restore it later.
	 */
	public synchronized void bindDataSource(IDataSourceProvider provider) {
		synchronized (dataSources) {
			dataSources.put(provider.getSourceID(), provider);
		}
		
		// If this datasource we are binding is the one that this last user
		// signed in as, then we must record the datasource info
		IURMServiceHelper helper= serviceHelper.get();
		if (helper != null) {
			AbstractLoginPreferences loginPrefs = serviceHelper.get().getLoginPreferences();
			if (loginPrefs != null && !loginPrefs.isDisposed()) {
				if (provider.getSourceID().equals(loginPrefs.getDataSource())) {
					loginPrefs.saveDataSourceProvider(provider);
				}
			}
		}
	}
	
	public void unbindDataSource(IDataSourceProvider provider) {
		synchronized (dataSources) {
			dataSources.remove(provider.getSourceID());
		}
		
		boolean change= false;
		IDataSourceProvider newProvider= null;
		String newProviderID= null;
		// The comparison goes through getActiveSource, so a provider that was only the fallback
		// also triggers a switch to the first remaining one.
		if (getActiveSource() == provider) {
			change= true;
			synchronized (dataSources) {
				if (dataSources.isEmpty()) {
					// none left: setActiveSource(null) clears the active source
					newProvider= null;
				} else {
					newProvider= dataSources.values().iterator().next();
					newProviderID= newProvider.getSourceID();
				}
			}
		}
		
		if (change) {
			setActiveSource(newProviderID);
		}
	}
	
	public IDataSourceProvider[] getSources() {
		IDataSourceProvider[] providers;
		synchronized (dataSources) {
			providers= dataSources.values().toArray(new IDataSourceProvider[dataSources.size()]);
		}
		return providers;
	}
	
	public boolean setActiveSource(String sourceID) {
		return setActiveSource(sourceID, true);
	}
	
	/**
	 * An unknown ID resolves to null and, if it differs from the current source, clears the active
	 * source and marks the system uninitialised. A real change runs checkInitialisation and
	 * notifies consumers, and when an old source existed it signs out and optionally forces a new
	 * prompt. The return value goes through the fallback, so clearing still returns true while
	 * providers remain.
	 */
	public boolean setActiveSource(String sourceID, boolean promptIfChanged) {
		IDataSourceProvider newSource= null;
		IDataSourceProvider oldSource= null;
		
		synchronized (dataSources) {
			newSource= dataSources.get(sourceID);
			oldSource= activeSource.get();
		}
		
		if (newSource != oldSource) {
			activeSource.set(newSource);
			
			// fire off a checkInitialisation, we can sort out most of the situation from there
			if (newSource != null) {
				checkInitialisation();

				notifyPermissionConsumers();
				
				// if active source changed, sign out and force a new sign in
				if (oldSource != null) {
					signOut(true);
					if (promptIfChanged)
						promptForSignIn(true);
				}
			} 
			else {
				setSystemInitialised(false);
			}
		}
		
		if (getActiveSource() != null) {
			return true;
		} else {
			return false;
		}
	}
	
	protected IDataSourceProvider getSource(String sourceID) {
		if (sourceID == null)
			return null;
		synchronized (dataSources) {
			return dataSources.get(sourceID);
		}
	}
	
	/**
	 * With no explicit active source this returns the first registered provider, or null when none
	 * are bound.
	 */
	public IDataSourceProvider getActiveSource() {
		if (activeSource.get() == null) {
			synchronized (dataSources) {
				if (dataSources.isEmpty())
					return null;
				return dataSources.values().iterator().next();
			}
		}
		return activeSource.get();
	}

	public boolean isServiceActive() {
		return serviceActive;
	}

	public boolean isSigninAttempted() {
		return signinAttempted;
	}

	public void setSigninAttempted(boolean signinAttempted) {
		this.signinAttempted = signinAttempted;
	}

	/**
	 * If the preferences name a registered provider, it is saved there before the helper gets this
	 * service and is stored for later calls.
	 */
	public void setServiceHelper(IURMServiceHelper helper) {
		// record data source provider for later use
		AbstractLoginPreferences loginPrefs = helper.getLoginPreferences();
		if (loginPrefs != null && !loginPrefs.isDisposed()) {
			IDataSourceProvider provider= getSource(loginPrefs.getDataSource());
			if (provider != null) {
				if (provider.getSourceID().equals(loginPrefs.getDataSource()))
					loginPrefs.saveDataSourceProvider(provider);
			}
		}
		
		helper.setPermissionsService(this);
		this.serviceHelper.set(helper);
	}
	
	public void unsetServiceHelper(IURMServiceHelper helper) {
		// Clears the helper only if it is still the same instance, so a newer helper set in
		// between is kept.
		serviceHelper.compareAndSet(helper, null);
	}

	/**
	 * Both overloads return false when no permission source is available.
	 */
	public boolean isAllowByDefault() {
		IPermissionSource permSource= getPermissionSource();
		if (permSource != null)
			return permSource.isAllowByDefault();
		else
			return false;
	}
	
	public boolean isAllowByDefault(IPermissionHolder holder) {
		IPermissionSource permSource= getPermissionSource();
		if (permSource != null)
			return permSource.isAllowByDefault(holder);
		else
			return false;
	}
	
	public boolean isDataSourceProviderOfflineDefault() {
		if (getActiveSource() != null) {
			if (getActiveSource().getOnlineStatus() == IDataSourceProvider.OnlineStatus.DEFAULT_OFFLINE) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Either view permission suffices: viewobj on the permission-object admin area or viewuser on
	 * the permission-holder admin area.
	 */
	public boolean hasAdminPrivileges() {
		String adminRelativeIDObj = this.getServicePrimaryID() + ".admin," + "permobj";
		String adminRelativeIDUser = this.getServicePrimaryID() + ".admin," + "permholders";
		
		boolean adminObjAllowed = this.isAllowed(adminRelativeIDObj, "viewobj");
		boolean adminUserAllowed = this.isAllowed(adminRelativeIDUser, "viewuser");
		
		if (!adminObjAllowed && !adminUserAllowed) {
			return false;
		}
		
		return true;
	}

}
