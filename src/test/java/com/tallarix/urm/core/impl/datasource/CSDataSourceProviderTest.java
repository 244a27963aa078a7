/*
 * Tests CSDataSourceProvider.getDataSourceProvider against the directory from the TestDirectory
 * extension. The tests cover that equal settings give back the same provider and that bad settings
 * are refused. They also cover newer settings either updating the provider or rebuilding it, a
 * custom provider supplying the sources, and close respecting the default-offline status.
 */
package com.tallarix.urm.core.impl.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.urm.core.util.ICustomDataSourceProvider;
import com.tallarix.urm.core.util.IDataSourceProvider.OnlineStatus;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IUserSource;
import com.tallarix.urm.core.util.ldap.LDAPPermissionSource;
import com.tallarix.urm.core.util.ldap.LDAPUserSource;
import com.tallarix.urm.test.TestDirectory;

import java.util.Properties;

import javax.naming.NamingException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class CSDataSourceProviderTest {
	@RegisterExtension
	final TestDirectory directory= new TestDirectory();

	@Test
	void settingsGiveAProviderTalkingToTheDirectory() throws Exception {
		Properties settings= directory.settings();
		CSDataSourceProvider provider= CSDataSourceProvider.getDataSourceProvider(new ConnectionSettings(settings));
		assertEquals("Jane Doe", provider.getUserSource().getUser("jane", "jane123", null).getDisplayName());
		assertTrue(provider.getPermissionSource().isAcknowledged("reports", null));
		assertFalse(provider.getUserSource().isReadOnly());
		// Settings that are the same again return the same provider instance, not a new one.
		assertSame(provider, CSDataSourceProvider.getDataSourceProvider(new ConnectionSettings(settings)));

		CSDataSourceProvider readOnly= CSDataSourceProvider.getDataSourceProvider(
				directory.connection("urm-urmManageUsers", "false", "urm-userObjectClass", "person"));
		assertTrue(readOnly.getUserSource().isReadOnly());
		assertNotNull(readOnly.getUserSource().getUser("jane", null));
	}

	@Test
	void incompleteOrNonNumericSettingsAreRefused() throws Exception {
		// urm-userBaseDN passed as null is refused with IllegalArgumentException, and a
		// non-numeric port with NumberFormatException.
		assertThrows(IllegalArgumentException.class,
				() -> CSDataSourceProvider.getDataSourceProvider(directory.connection("urm-userBaseDN", null)));
		assertThrows(NumberFormatException.class,
				() -> CSDataSourceProvider.getDataSourceProvider(directory.connection("urm-userPort", "ldap")));
	}

	@Test
	void newerSettingsUpdateInPlaceOrRebuild() throws Exception {
		Properties settings= directory.settings();
		CSDataSourceProvider provider= CSDataSourceProvider.getDataSourceProvider(new ConnectionSettings(settings));
		assertFalse(provider.getPermissionSource().isAllowByDefault());

		// A higher lastUpdateTime makes these settings newer. Changing only allowByDefault and
		// numUsers keeps the same provider and updates its settings in place.
		settings.setProperty("lastUpdateTime", "2");
		settings.setProperty("urm-allowByDefault", "true");
		settings.setProperty("urm-numUsers", "5");
		assertSame(provider, CSDataSourceProvider.getDataSourceProvider(new ConnectionSettings(settings)));
		assertTrue(provider.getPermissionSource().isAllowByDefault());
		assertEquals(5, provider.getLDAPSettings().getNumUsers());

		settings.setProperty("lastUpdateTime", "3");
		// Changing the user name attribute instead yields a new provider and closes the old one.
		// The display name is then read from sn, giving Doe.
		settings.setProperty("urm-userNameAttribute", "sn");
		CSDataSourceProvider rebuilt= CSDataSourceProvider.getDataSourceProvider(new ConnectionSettings(settings));
		assertNotSame(provider, rebuilt);
		assertTrue(provider.isClosed());
		assertEquals("Doe", rebuilt.getUserSource().getUser("jane", null).getDisplayName());
	}

	@Test
	void customProviderGivesTheSourcesAndTakesTheUpdates() throws Exception {
		CSDataSourceProvider ldap= CSDataSourceProvider.getDataSourceProvider(directory.connection());
		// Held in an array so that the anonymous class can read a value the test changes later.
		boolean[] accept= {true};
		// Captures the permission source the custom provider builds, so the test can check that
		// the provider hands out that same one.
		IPermissionSource[] created= new IPermissionSource[1];
		ICustomDataSourceProvider custom= new ICustomDataSourceProvider() {
			@Override
			public IPermissionSource createPermSource() throws NamingException {
				return created[0]= new LDAPPermissionSource("ou=urm", ldap.getLDAPSettings());
			}

			@Override
			public IUserSource createUserSource(IPermissionSource permSource) throws NamingException {
				return new LDAPUserSource(ldap.getLDAPSettings(), permSource);
			}

			@Override
			public boolean updateConnectionSettings(ConnectionSettings settings) {
				return accept[0];
			}
		};
		Properties settings= directory.settings();
		CSDataSourceProvider provider= CSDataSourceProvider.getDataSourceProvider(new ConnectionSettings(settings), custom);
		assertSame(created[0], provider.getPermissionSource());
		assertNotNull(provider.getUserSource().getUser("admin", "admin123", null));
		// A provider built from a custom provider has no LDAP settings and is not legacy.
		assertNull(provider.getLDAPSettings());
		assertFalse(provider.getIsLegacy());

		// While the custom provider accepts the settings, the same provider is kept and its
		// display name follows node-name. Once the custom provider refuses, a new provider is
		// returned.
		settings.setProperty("node-name", "Renamed");
		assertSame(provider, CSDataSourceProvider.getDataSourceProvider(new ConnectionSettings(settings), custom));
		assertEquals("Renamed", provider.getDisplayName());
		accept[0]= false;
		assertNotSame(provider, CSDataSourceProvider.getDataSourceProvider(new ConnectionSettings(settings), custom));
	}

	@Test
	void closeClosesBothSourcesUnlessDefaultOffline() throws Exception {
		CSDataSourceProvider offline= CSDataSourceProvider.getDataSourceProvider(directory.connection());
		// DEFAULT_OFFLINE makes close leave the provider open.
		offline.setOnlineStatus(OnlineStatus.DEFAULT_OFFLINE);
		offline.close();
		assertFalse(offline.isClosed());

		CSDataSourceProvider provider= CSDataSourceProvider.getDataSourceProvider(directory.connection());
		provider.close();
		// Otherwise close closes both sources as well as the provider.
		assertTrue(provider.getPermissionSource().isClosed());
		assertTrue(provider.getUserSource().isClosed());
		assertTrue(provider.isClosed());
	}
}
