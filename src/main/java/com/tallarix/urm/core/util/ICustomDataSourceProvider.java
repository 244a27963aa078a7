package com.tallarix.urm.core.util;

import com.tallarix.common.connection.IUpdateableConnectable;

import javax.naming.NamingException;

/**
 * Supplies the sources of a data source in place of the LDAP ones, and takes its settings updates.
 */
public interface ICustomDataSourceProvider extends IUpdateableConnectable {
	public IPermissionSource createPermSource() throws NamingException;
	public IUserSource createUserSource(IPermissionSource permSource) throws NamingException;
}
