package com.tallarix.urm.core.util.ldap;

import com.tallarix.urm.core.UpdateException;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IUserSource;
import com.tallarix.urm.core.util.permobj.UserWithPermSource;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only users from an LDAP directory. A user is the entry of the user object class under the
 * user base DN whose user ID attribute holds the ID; a password is checked by binding as that entry.
 */
public class LDAPUserSource extends LDAPSource implements IUserSource {
	private static Logger cat = LoggerFactory.getLogger(LDAPUserSource.class);

	protected final LDAPSettings settings;
	protected final IPermissionSource permSource;
	private final Map<String, IUser> users= new ConcurrentHashMap<String, IUser>();

	public LDAPUserSource(LDAPSettings settings, IPermissionSource permSource) throws NamingException {
		super(LDAPSettings.connect(settings.getUserIP(), settings.getUserPort(), settings.getUserBindDN(), settings.getUserBindPassword()));
		this.settings= settings;
		this.permSource= permSource;
	}

	protected DirContext bind(String bindDN, String password) throws NamingException {
		return LDAPSettings.connect(settings.getUserIP(), settings.getUserPort(), bindDN, password);
	}

	/**
	 * @return the DN of the user's entry, or null when there is no such user
	 */
	protected synchronized String findUserDN(String userID) {
		SearchControls controls= new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setReturningAttributes(new String[] {settings.getUserNameAttribute()});
		try {
			NamingEnumeration<SearchResult> results= context.search(settings.getUserBaseDN(),
					"(&(objectClass={0})(" + settings.getUserIDAttribute() + "={1}))",
					new Object[] {settings.getUserObjectClass(), userID}, controls);
			if (!results.hasMore())
				return null;
			SearchResult result= results.next();
			Attribute name= result.getAttributes().get(settings.getUserNameAttribute());
			UserWithPermSource user= createDefaultUser(permSource);
			user.setHolderID(userID);
			user.setDisplayName(name != null ? (String) name.get() : userID);
			user.setActive(true);
			users.put(userID, user);
			return result.getNameInNamespace();
		} catch (NamingException ex) {
			cat.error("Exception finding user " + userID, ex);
			return null;
		}
	}

	@Override
	public String getUserDomain() {
		return settings.getDefaultDomain();
	}

	/**
	 * @return the user when the password binds as their entry, else null; an empty password,
	 *         which LDAP would take as an anonymous bind, gives null
	 */
	@Override
	public IUser getUser(String userID, String password, IProgressMonitor monitor) {
		if (userID == null || password == null || password.isEmpty())
			return null;
		String dn= findUserDN(userID);
		if (dn == null)
			return null;
		try {
			bind(dn, password).close();
		} catch (NamingException ex) {
			return null;
		}
		return users.get(userID);
	}

	@Override
	public IUser getUser(String userID, IProgressMonitor monitor) {
		if (userID == null)
			return null;
		IUser user= users.get(userID);
		if (user == null && findUserDN(userID) != null)
			user= users.get(userID);
		return user;
	}

	@Override
	public boolean isHolderIDInUse(String holderID, IProgressMonitor monitor) {
		return getUser(holderID, monitor) != null;
	}

	/**
	 * Drops the users from the cache, so that they are read again when next asked for.
	 */
	@Override
	public void reload(String[] holderIDs, IProgressMonitor monitor) {
		for (String holderID : holderIDs) {
			users.remove(holderID);
		}
	}

	@Override
	public UserWithPermSource createDefaultUser(IPermissionSource permSource) {
		return new UserWithPermSource(permSource);
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean saveUser(IUser user, String password, IProgressMonitor monitor) throws IOException, UpdateException {
		return false;
	}

	@Override
	public boolean updateUserPassword(IUser user, String oldPassword, String newPassword, IProgressMonitor monitor) {
		return false;
	}
}
