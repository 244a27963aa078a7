/*
 * Base for LDAP sources: it holds the bound directory context from construction until close, and
 * the subclasses use that context inside synchronized methods.
 */
package com.tallarix.urm.core.util.ldap;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A source bound to an LDAP server until it is closed.
 */
abstract class LDAPSource {
	private static Logger cat = LoggerFactory.getLogger(LDAPSource.class);

	protected final DirContext context;
	private volatile boolean closed= false;

	protected LDAPSource(DirContext context) {
		this.context= context;
	}

	public synchronized void close() {
		// Set before the context is closed, so isClosed reports true even when that close throws
		// and is only logged.
		closed= true;
		try {
			context.close();
		} catch (NamingException ex) {
			cat.error("Exception closing " + getClass().getSimpleName(), ex);
		}
	}

	public boolean isClosed() {
		return closed;
	}
}
