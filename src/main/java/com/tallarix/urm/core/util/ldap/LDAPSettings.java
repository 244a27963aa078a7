/*
 * Holds one data source's LDAP settings: where permissions and users live, the bind credentials,
 * and the object classes and attribute names they use. connect opens the bound directory context
 * that LDAPPermissionSource and LDAPUserSource each hold, and saveToProperties writes the fields
 * back as urm- properties. Bind passwords are decoded in their setters, so the getters return the
 * plain text.
 */
package com.tallarix.urm.core.util.ldap;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Where the users and permissions of a data source are kept in LDAP, and how they are laid out.
 * Passwords are held in plain text; one set as encoded is the Base64 of the plain one.
 */
public class LDAPSettings {
	private String emailAttribute;
	private String groupBaseDN;
	private String groupIDAttribute;
	private String groupMembershipAttribute;
	private String groupNameAttribute;
	private String groupObjectClass;
	private String permissionsBindDN;
	private String permissionsBindPassword;
	private String permissionsIP;
	private int permissionsPort;
	private boolean runEmbedded;
	/**
	 * LDAPPermissionSource falls back on this when a permission is not set on an object, and then
	 * only for a non-null holder.
	 */
	private boolean allowByDefault;
	private String serviceID;
	private String serviceName;
	private boolean urmManageUsers;
	private String userBaseDN;
	private String defaultDomain;
	private String userBindDN;
	private String userBindPassword;
	/**
	 * LDAPUserSource matches user IDs against this attribute, and LDAPWritableUserSource uses it
	 * as the RDN type of new entries.
	 */
	private String userIDAttribute;
	private String userIP;
	private String userNameAttribute;
	/**
	 * Part of the user search filter; isDefaultUserAndRoleClasses compares it with inetOrgPerson.
	 */
	private String userObjectClass;
	private int userPort;
	private int numUsers;

	/**
	 * Binds to ldap://ip:port with a simple bind.
	 */
	static DirContext connect(String ip, int port, String bindDN, String password) throws NamingException {
		// InitialDirContext takes its environment as a Hashtable.
		Hashtable<String, String> env= new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + ip + ":" + port);
		// A simple bind sends the DN and password as given, so callers that check passwords reject
		// empty ones first, as LDAPUserSource.getUser does.
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, bindDN);
		env.put(Context.SECURITY_CREDENTIALS, password);
		// Creating the context performs the bind, so bad credentials throw NamingException here;
		// LDAPUserSource relies on this to check passwords.
		return new InitialDirContext(env);
	}

	/**
	 * With encoded true, the value is Base64-decoded and read as UTF-8, and invalid Base64 throws
	 * IllegalArgumentException. With encoded false, the value is stored unchanged, null included.
	 */
	private static String decode(String password, boolean encoded) {
		return encoded ? new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8) : password;
	}

	/**
	 * Writes every set field under the urm- key that the connection settings give it in.
	 */
	public void saveToProperties(Properties props) {
		// The ints and booleans are turned into strings, so they are never null and are always
		// written; a string field is written only once it has been set. For example,
		// permissionsPort 389 writes urm-permissionsPort=389.
		String[][] values= {
			{"emailAttribute", emailAttribute}, {"groupBaseDN", groupBaseDN}, {"groupIDAttribute", groupIDAttribute},
			{"groupMembershipAttribute", groupMembershipAttribute}, {"groupNameAttribute", groupNameAttribute},
			{"groupObjectClass", groupObjectClass}, {"permissionsBindDN", permissionsBindDN},
			{"permissionsBindPassword", permissionsBindPassword}, {"permissionsIP", permissionsIP},
			{"permissionsPort", String.valueOf(permissionsPort)}, {"runEmbedded", String.valueOf(runEmbedded)},
			{"allowByDefault", String.valueOf(allowByDefault)}, {"serviceID", serviceID}, {"serviceName", serviceName},
			{"urmManageUsers", String.valueOf(urmManageUsers)}, {"userBaseDN", userBaseDN}, {"defaultDomain", defaultDomain},
			{"userBindDN", userBindDN}, {"userBindPassword", userBindPassword}, {"userIDAttribute", userIDAttribute},
			{"userIP", userIP}, {"userNameAttribute", userNameAttribute}, {"userObjectClass", userObjectClass},
			{"userPort", String.valueOf(userPort)}, {"numUsers", String.valueOf(numUsers)},
		};
		for (String[] value : values) {
			// Properties rejects null values. An unset field therefore writes nothing and leaves
			// any earlier value under that key in place.
			if (value[1] != null)
				props.setProperty("urm-" + value[0], value[1]);
		}
	}

	/**
	 * True when users and groups use the object classes that URM writes itself.
	 */
	public boolean isDefaultUserAndRoleClasses() {
		// Calling equalsIgnoreCase on the constants makes an unset class give false.
		// "InetOrgPerson" with "GROUPOFNAMES" gives true, while "person" gives false.
		return "inetOrgPerson".equalsIgnoreCase(userObjectClass) && "groupOfNames".equalsIgnoreCase(groupObjectClass);
	}

	public void setEmailAttribute(String emailAttribute) {
		this.emailAttribute= emailAttribute;
	}

	public void setGroupBaseDN(String groupBaseDN) {
		this.groupBaseDN= groupBaseDN;
	}

	public void setGroupIDAttribute(String groupIDAttribute) {
		this.groupIDAttribute= groupIDAttribute;
	}

	public void setGroupMembershipAttribute(String groupMembershipAttribute) {
		this.groupMembershipAttribute= groupMembershipAttribute;
	}

	public void setGroupNameAttribute(String groupNameAttribute) {
		this.groupNameAttribute= groupNameAttribute;
	}

	public void setGroupObjectClass(String groupObjectClass) {
		this.groupObjectClass= groupObjectClass;
	}

	public String getPermissionsBindDN() {
		return permissionsBindDN;
	}

	public void setPermissionsBindDN(String permissionsBindDN) {
		this.permissionsBindDN= permissionsBindDN;
	}

	public String getPermissionsBindPassword() {
		return permissionsBindPassword;
	}

	/**
	 * Pass encoded true when the value comes in Base64.
	 */
	public void setPermissionsBindPassword(String permissionsBindPassword, boolean encoded) {
		this.permissionsBindPassword= decode(permissionsBindPassword, encoded);
	}

	public String getPermissionsIP() {
		return permissionsIP;
	}

	public void setPermissionsIP(String permissionsIP) {
		this.permissionsIP= permissionsIP;
	}

	public int getPermissionsPort() {
		return permissionsPort;
	}

	public void setPermissionsPort(int permissionsPort) {
		this.permissionsPort= permissionsPort;
	}

	public void setRunEmbedded(boolean runEmbedded) {
		this.runEmbedded= runEmbedded;
	}

	public boolean isAllowByDefault() {
		return allowByDefault;
	}

	public void setAllowByDefault(boolean allowByDefault) {
		this.allowByDefault= allowByDefault;
	}

	public void setServiceID(String serviceID) {
		this.serviceID= serviceID;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName= serviceName;
	}

	public boolean isUrmManageUsers() {
		return urmManageUsers;
	}

	public void setUrmManageUsers(boolean urmManageUsers) {
		this.urmManageUsers= urmManageUsers;
	}

	public String getUserBaseDN() {
		return userBaseDN;
	}

	public void setUserBaseDN(String userBaseDN) {
		this.userBaseDN= userBaseDN;
	}

	public String getDefaultDomain() {
		return defaultDomain;
	}

	public void setDefaultDomain(String defaultDomain) {
		this.defaultDomain= defaultDomain;
	}

	public String getUserBindDN() {
		return userBindDN;
	}

	public void setUserBindDN(String userBindDN) {
		this.userBindDN= userBindDN;
	}

	public String getUserBindPassword() {
		return userBindPassword;
	}

	/**
	 * Same decoding as the permissions bind password.
	 */
	public void setUserBindPassword(String userBindPassword, boolean encoded) {
		this.userBindPassword= decode(userBindPassword, encoded);
	}

	public String getUserIDAttribute() {
		return userIDAttribute;
	}

	public void setUserIDAttribute(String userIDAttribute) {
		this.userIDAttribute= userIDAttribute;
	}

	public String getUserIP() {
		return userIP;
	}

	public void setUserIP(String userIP) {
		this.userIP= userIP;
	}

	public String getUserNameAttribute() {
		return userNameAttribute;
	}

	public void setUserNameAttribute(String userNameAttribute) {
		this.userNameAttribute= userNameAttribute;
	}

	public String getUserObjectClass() {
		return userObjectClass;
	}

	public void setUserObjectClass(String userObjectClass) {
		this.userObjectClass= userObjectClass;
	}

	public int getUserPort() {
		return userPort;
	}

	public void setUserPort(int userPort) {
		this.userPort= userPort;
	}

	public int getNumUsers() {
		return numUsers;
	}

	public void setNumUsers(int numUsers) {
		this.numUsers= numUsers;
	}
}
