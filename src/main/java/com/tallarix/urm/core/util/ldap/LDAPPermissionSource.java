package com.tallarix.urm.core.util.ldap;

import com.tallarix.urm.core.userprofile.IPermissionHolder;
import com.tallarix.urm.core.util.IPermissionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Permissions kept in LDAP under a root entry. An object ID's comma-separated parts are entries
 * nested under the root, first part topmost. A permission granted on an object is its child
 * cn=<permission>, whose member values are the DNs of the holders allowed; the first value of a
 * member DN is the holder ID.
 */
public class LDAPPermissionSource extends LDAPSource implements IPermissionSource {
	/** Holder ID of the default user, whose grants apply to every holder. */
	public static final String DEFAULT_USER_ID= "@default";

	private static Logger cat = LoggerFactory.getLogger(LDAPPermissionSource.class);

	private final String root;
	private final LDAPSettings settings;

	public LDAPPermissionSource(String root, LDAPSettings settings) throws NamingException {
		super(LDAPSettings.connect(settings.getPermissionsIP(), settings.getPermissionsPort(),
				settings.getPermissionsBindDN(), settings.getPermissionsBindPassword()));
		this.root= root;
		this.settings= settings;
	}

	private String objectDN(String objectID) {
		StringBuilder dn= new StringBuilder(root);
		for (String part : objectID.split(",")) {
			dn.insert(0, "cn=" + Rdn.escapeValue(part.trim()) + ",");
		}
		return dn.toString();
	}

	private synchronized boolean exists(String dn) throws NamingException {
		try {
			context.getAttributes(dn, new String[0]);
			return true;
		} catch (NameNotFoundException ex) {
			return false;
		}
	}

	@Override
	public boolean isAcknowledged(String objectID, IProgressMonitor monitor) {
		try {
			return exists(objectDN(objectID));
		} catch (NamingException ex) {
			cat.error("Exception reading object " + objectID, ex);
			return false;
		}
	}

	/**
	 * @return the holder IDs granted the permission on the object, or null when it is not granted
	 *         on the object at all
	 */
	@Override
	public synchronized String[] getAllowedUsers(String objectID, String permission, IProgressMonitor monitor) {
		String dn= "cn=" + Rdn.escapeValue(permission) + "," + objectDN(objectID);
		try {
			Attribute members= context.getAttributes(dn, new String[] {"member"}).get("member");
			List<String> holderIDs= new ArrayList<String>();
			if (members != null) {
				NamingEnumeration<?> values= members.getAll();
				while (values.hasMore()) {
					LdapName member= new LdapName((String) values.next());
					holderIDs.add(String.valueOf(member.getRdn(member.size() - 1).getValue()));
				}
			}
			return holderIDs.toArray(new String[holderIDs.size()]);
		} catch (NameNotFoundException ex) {
			return null;
		} catch (NamingException ex) {
			cat.error("Exception reading permission " + permission + " on " + objectID, ex);
			return null;
		}
	}

	/**
	 * Where the permission is granted on the object, the holder or the default user must be among
	 * those allowed; elsewhere the allow-by-default setting decides.
	 */
	@Override
	public boolean isAllowed(IPermissionHolder holder, String objectID, String permission, IProgressMonitor monitor) {
		String[] allowed= getAllowedUsers(objectID, permission, monitor);
		if (allowed == null)
			return isAllowByDefault(holder);
		List<String> holderIDs= Arrays.asList(allowed);
		return holderIDs.contains(DEFAULT_USER_ID) || (holder != null && holderIDs.contains(holder.getHolderID()));
	}

	@Override
	public boolean isAllowByDefault() {
		return settings.isAllowByDefault();
	}

	@Override
	public boolean isAllowByDefault(IPermissionHolder holder) {
		return holder != null && isAllowByDefault();
	}

	/**
	 * Creates the root entry when it is missing.
	 * @return the allow-by-default setting
	 */
	@Override
	public synchronized boolean getServerDefaultPermission() {
		try {
			if (!exists(root)) {
				LdapName rootName= new LdapName(root);
				Rdn rdn= rootName.getRdn(rootName.size() - 1);
				BasicAttributes attrs= new BasicAttributes(true);
				attrs.put("objectClass", "organizationalUnit");
				attrs.put(rdn.getType(), rdn.getValue());
				context.createSubcontext(root, attrs).close();
			}
		} catch (NamingException ex) {
			cat.error("Exception creating the permissions root " + root, ex);
		}
		return isAllowByDefault();
	}
}
