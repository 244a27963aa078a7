/*
 * Exercises the permission and user sources that CSDataSourceProvider builds from the test
 * directory's settings, without the permissions service in between.
 */
package com.tallarix.urm.core.util.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IUserSource;
import com.tallarix.urm.test.TestDirectory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class LDAPSourcesTest {
	@RegisterExtension
	final TestDirectory directory= new TestDirectory();

	@Test
	void grantsDecideWhereTheyExistAndAllowByDefaultElsewhere() throws Exception {
		CSDataSourceProvider provider= CSDataSourceProvider.getDataSourceProvider(directory.connection("urm-allowByDefault", "true"));
		IPermissionSource permissions= provider.getPermissionSource();
		IUserSource users= provider.getUserSource();
		// Only the admin is granted viewobj on the administration object. "reports" has no grant
		// list, so null is returned rather than an empty array.
		assertArrayEquals(new String[] {"admin"}, permissions.getAllowedUsers("userRightsManagement.admin,permobj", "viewobj", null));
		assertNull(permissions.getAllowedUsers("reports", "view", null));

		// Where a grant list exists it decides, so jane is refused there. Where none exists,
		// allow-by-default lets her in.
		assertFalse(permissions.isAllowed(users.getUser("jane", null), "userRightsManagement.admin,permobj", "viewobj", null));
		assertTrue(permissions.isAllowed(users.getUser("jane", null), "reports", "view", null));
		// A null user is refused "reports" even with allow-by-default on, yet is allowed
		// "dashboard".
		assertFalse(permissions.isAllowed(null, "reports", "view", null));
		assertTrue(permissions.isAllowed(null, "dashboard", "view", null));
	}

	@Test
	void missingRootIsCreated() throws Exception {
		IPermissionSource permissions= CSDataSourceProvider.getDataSourceProvider(directory.connection()).getPermissionSource();
		// The directory is emptied after the source was built. Reading the server default
		// recreates the ou=urm root and answers false.
		directory.server.clear();
		assertFalse(permissions.getServerDefaultPermission());
		assertNotNull(directory.server.getEntry("ou=urm"));
	}

	@Test
	void readOnlyUsersAreNotChanged() throws Exception {
		IUserSource users= CSDataSourceProvider.getDataSourceProvider(
				directory.connection("urm-urmManageUsers", "false", "urm-userObjectClass", "person")).getUserSource();
		// With users read-only, saving a user and changing a password both return false. Signing
		// in with the unchanged password still works.
		assertFalse(users.saveUser(users.getUser("jane", null), "x", null));
		assertFalse(users.updateUserPassword(users.getUser("jane", null), "jane123", "x", null));
		assertNotNull(users.getUser("jane", "jane123", null));
	}
}
