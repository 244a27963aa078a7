package com.tallarix.urm.core.util.ldap;

import com.tallarix.urm.core.UpdateException;
import com.tallarix.urm.core.userprofile.IUser;
import com.tallarix.urm.core.util.IPermissionSource;

import java.io.IOException;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.Rdn;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * LDAP users that URM manages itself: new users are written as entries of the user object class
 * directly under the user base DN, and users may change their password.
 */
public class LDAPWritableUserSource extends LDAPUserSource {

	public LDAPWritableUserSource(LDAPSettings settings, IPermissionSource permSource) throws NamingException {
		super(settings, permSource);
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	/**
	 * Writes the entry <userIDAttribute>=<id>,<userBaseDN>, with the password when one is given.
	 */
	@Override
	public synchronized boolean saveUser(IUser user, String password, IProgressMonitor monitor) throws IOException, UpdateException {
		String name= user.getDisplayName() != null ? user.getDisplayName() : user.getHolderID();
		BasicAttributes attrs= new BasicAttributes(true);
		attrs.put("objectClass", settings.getUserObjectClass());
		attrs.put("cn", name);
		attrs.put("sn", name);
		attrs.put(settings.getUserNameAttribute(), name);
		attrs.put(settings.getUserIDAttribute(), user.getHolderID());
		if (password != null)
			attrs.put("userPassword", password);
		String dn= settings.getUserIDAttribute() + "=" + Rdn.escapeValue(user.getHolderID()) + "," + settings.getUserBaseDN();
		try {
			context.createSubcontext(dn, attrs).close();
		} catch (NamingException ex) {
			throw new UpdateException("Cannot save user " + user.getHolderID(), ex);
		}
		reload(new String[] {user.getHolderID()}, monitor);
		return true;
	}

	/**
	 * Binds as the user with the old password and sets the new one.
	 */
	@Override
	public boolean updateUserPassword(IUser user, String oldPassword, String newPassword, IProgressMonitor monitor) {
		if (user == null || oldPassword == null || oldPassword.isEmpty() || newPassword == null)
			return false;
		String dn= findUserDN(user.getHolderID());
		if (dn == null)
			return false;
		try {
			DirContext userContext= bind(dn, oldPassword);
			try {
				userContext.modifyAttributes(dn, new ModificationItem[] {
						new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", newPassword))});
			} finally {
				userContext.close();
			}
			return true;
		} catch (NamingException ex) {
			return false;
		}
	}
}
