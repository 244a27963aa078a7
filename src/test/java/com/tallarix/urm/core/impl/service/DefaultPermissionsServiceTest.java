/*
 * Tests DefaultPermissionsService against an in-memory LDAP directory that is loaded fresh for
 * each test, with login preferences kept in a properties file. The start helper builds every
 * service instance, and stop deactivates whichever one is still active when a test ends. The
 * service's own state does not carry over between starts within a test. What does carry over is
 * the preferences file and the prefs object handed to each new helper. Tests that restart
 * therefore either edit prefs in place or reload it from the file, and they pass reopened
 * providers.
 */
package com.tallarix.urm.core.impl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.impl.service.AbstractLoginPreferences.TimeoutValue;
import com.tallarix.urm.core.permission.AbstractPermissionsServiceWithTimeout;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.core.util.IPermissionSource;
import com.tallarix.urm.core.util.IUserSource;
import com.tallarix.urm.host.ConsoleServiceHelper;
import com.tallarix.urm.host.FileLoginPreferences;
import com.tallarix.urm.test.TestDirectory;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the service as Declarative Services does: the helper is set, the data sources are bound,
 * then it is activated.
 */
class DefaultPermissionsServiceTest {
	/**
	 * JUnit gives each test its own empty folder, so every test begins with no login.properties
	 * and nothing remembered.
	 */
	@TempDir
	File tempDir;

	/**
	 * Starts a fresh in-memory server from the LDIF before each test and shuts it down afterwards.
	 * Entries deleted in one test therefore reappear in the next.
	 */
	@RegisterExtension
	final TestDirectory directory= new TestDirectory();
	private CSDataSourceProvider provider;
	private FileLoginPreferences prefs;
	private DefaultPermissionsService service;

	@BeforeEach
	void connect() throws Exception {
		provider= CSDataSourceProvider.getDataSourceProvider(directory.connection());
		// With no file yet, the remember type starts as the user-ID mode. The timeout starts as
		// the option closest to 0 seconds, which loginPreferences shows is DEFAULT_TIMEOUT of
		// 1200000 ms.
		prefs= new FileLoginPreferences(new File(tempDir, "login.properties"));
	}

	@AfterEach
	void stop() {
		// Tests that already deactivated the service, or never built one, must not deactivate
		// again.
		if (service != null && service.isServiceActive())
			service.deactivate();
	}

	/** A service started with the given typed sign-in input, bound to the given providers. */
	private DefaultPermissionsService start(String input, CSDataSourceProvider... providers) throws Exception {
		service= new DefaultPermissionsService();
		// The input string holds the lines the helper reads if it prompts: user ID, password, then
		// remember mode. An empty string gives it nothing to read.
		service.setServiceHelper(new ConsoleServiceHelper(prefs, new StringReader(input)));
		for (CSDataSourceProvider source : providers) {
			service.bindDataSource(source);
		}
		// Activating may restore a remembered login or prompt through the helper, so the result
		// depends on prefs and input as set up before this call.
		service.activate();
		return service;
	}

	/** The provider again, rebuilt from its settings once deactivate has closed it. */
	private CSDataSourceProvider reopened() throws Exception {
		return CSDataSourceProvider.getDataSourceProvider(provider.getConnectionSettings());
	}

	@Test
	void signInAddsTheDomainAndRefusesBadInput() throws Exception {
		// The configured default domain " corp " is trimmed and appended after "@", so typing
		// "operator" signs in "operator@corp".
		start("", CSDataSourceProvider.getDataSourceProvider(directory.connection("urm-defaultDomain", " corp ")));
		// A wrong password, an empty password and an empty user ID are each refused with null, and
		// none of them leaves anyone active.
		assertNull(service.signIn("operator", "wrong"));
		assertNull(service.signIn("operator", ""));
		assertNull(service.signIn("", "operator123"));
		assertNull(service.getActiveUserID());
		assertEquals("operator@corp", service.signIn("operator", "operator123").getHolderID());
		assertEquals("operator@corp", service.getActiveUserID());
		service.signOut(true);
		assertNull(service.getActiveUserID());
	}

	@Test
	void lastLoginIsRestoredOnActivate() throws Exception {
		// Signing in is enough for the user ID to reach the preferences file by the time
		// deactivate returns. The next start reads it from there.
		start("", provider).signIn("jane", "jane123");
		service.deactivate();

		// remembered user ID; the data source is rebuilt from the stored settings
		prefs= new FileLoginPreferences(new File(tempDir, "login.properties"));
		// Under the default remember type only the user ID comes back, so jane is offered as the
		// last user but stays signed out.
		start("");
		assertEquals("jane", service.getLastUsername());
		assertEquals(provider.getSourceID(), service.getActiveSource().getSourceID());
		assertNull(service.getActiveUserID());
		service.deactivate();

		// These changes go to the same prefs object that the next start's helper receives. With
		// auto-login and a stored password, activation signs jane in without any typed input.
		prefs.setRememberType(AbstractLoginPreferences.REMEMBER_TYPE_AUTO_LOGIN);
		prefs.setPassword("jane123");
		start("", reopened());
		assertEquals("jane", service.getActiveUserID());
		service.deactivate();

		prefs.setRememberType(AbstractLoginPreferences.REMEMBER_TYPE_NOTHING);
		// With nothing remembered, the service no longer offers the last user name, even though
		// prefs were loaded with one.
		start("", reopened());
		assertNull(service.getLastUsername());
		assertNull(service.getActiveUserID());
	}

	@Test
	void helperPromptsWhenNobodyIsSignedIn() throws Exception {
		// The typed lines sign jane in and choose "auto". The helper then stores her user ID,
		// password and data source before saving.
		start("jane\njane123\nauto\n", provider);
		assertEquals("jane", service.getActiveUser().getHolderID());
		assertFalse(service.isSigninAttempted());

		// auto-login remembers the password, so the next start signs in without a prompt
		prefs= new FileLoginPreferences(new File(tempDir, "login.properties"));
		service.deactivate();
		start("", reopened());
		assertEquals("jane", service.getActiveUserID());
	}

	@Test
	void timeoutSignsOutUnlessUnlimited() throws Exception {
		start("", provider);
		List<String> told= new ArrayList<String>();
		service.addUserListener(user -> told.add(user != null ? user.getHolderID() : null));
		// The timeout is set before signing in. A one-second timeout ends the session within the
		// two-second sleep, and the listener hears jane's sign-in and then null for the sign-out.
		prefs.setTimeoutValue(new TimeoutValue(1));
		service.signIn("jane", "jane123");
		Thread.sleep(2000);
		assertNull(service.getActiveUserID());
		assertEquals(Arrays.asList("jane", null), told);

		// The first option is the unlimited timeout (see loginPreferences). Jane is still signed
		// in after 1.6 seconds, longer than the one-second timeout above.
		prefs.setTimeoutValue(TimeoutValue.TIMEOUT_OPTIONS[0]);
		service.signIn("jane", "jane123");
		Thread.sleep(1600);
		assertEquals("jane", service.getActiveUserID());
	}

	@Test
	void initialisationNeedsAnAdministrator() throws Exception {
		start("", provider);
		assertTrue(service.checkInitialisation());
		assertTrue(service.isSystemInitialised());

		// Deleting the modifyobj grant on the administration permission object turns the
		// initialisation check false.
		directory.server.delete("cn=modifyobj,cn=permobj,cn=userRightsManagement.admin,ou=urm");
		assertFalse(service.checkInitialisation());
		assertFalse(service.isSystemInitialised());
		service.deactivate();

		// a source without a permission source starts uninitialised and still signs users in
		start("", new CSDataSourceProvider(directory.connection(), null) {
			@Override
			public IPermissionSource getPermissionSource() {
				return null;
			}
		});
		assertFalse(service.isSystemInitialised());
		assertNotNull(service.signIn("jane", "jane123"));
	}

	@Test
	void defaultUserIsStoredOnWritableAndCachedOnReadOnlySources() throws Exception {
		start("", provider);
		// On a writable source, asking for the default user after its entry was deleted writes a
		// new entry with the default display name.
		directory.server.delete("uid=@default,ou=people,ou=urm");
		assertEquals(DefaultPermissionsService.DEFAULT_USER_DISPLAYNAME, service.getDefaultUser().getDisplayName());
		assertNotNull(directory.server.getEntry("uid=@default,ou=people,ou=urm"));
		service.deactivate();

		directory.server.delete("uid=@default,ou=people,ou=urm");
		// These two settings make the user source read-only (see LDAPSourcesTest). The default
		// user is still returned, but no entry is written for it.
		CSDataSourceProvider readOnly= CSDataSourceProvider.getDataSourceProvider(
				directory.connection("urm-urmManageUsers", "false", "urm-userObjectClass", "person"));
		start("", readOnly);
		assertEquals("@default", service.getDefaultUser().getHolderID());
		assertNull(directory.server.getEntry("uid=@default,ou=people,ou=urm"));
	}

	@Test
	void changePasswordNeedsTheOldOne() throws Exception {
		start("", provider);
		// Only the correct current password lets the change through. Afterwards the old password
		// is refused at sign-in.
		assertFalse(service.changePassword("jane", "wrong", "secret1"));
		assertTrue(service.changePassword("jane", "jane123", "secret1"));
		assertNull(service.signIn("jane", "jane123"));
		assertNotNull(service.signIn("jane", "secret1"));
	}

	@Test
	void permissionChecks() throws Exception {
		start("", provider);
		service.signIn("admin", "admin123");
		assertTrue(service.hasAdminPrivileges());
		// The order of names in an object path matters: the admin is allowed on
		// "userRightsManagement.admin,permobj", yet the reversed path is not acknowledged.
		assertTrue(service.isAllowed("userRightsManagement.admin,permobj", "modifyobj"));
		assertTrue(service.isAcknowledged("reports"));
		assertFalse(service.isAcknowledged("permobj,userRightsManagement.admin"));

		service.signIn("jane", "jane123");
		assertFalse(service.hasAdminPrivileges());
		// Without allow-by-default, jane is refused "reports", which has no grant list in the LDIF
		// (see LDAPSourcesTest). She is allowed "dashboard", which grants her.
		assertFalse(service.isAllowed("reports", "view"));
		assertTrue(service.isAllowed("dashboard", "view"));
		assertFalse(service.isAllowByDefault(service.getActiveUser()));
	}

	@Test
	void switchingSourcesSignsOutAndPrompts() throws Exception {
		CSDataSourceProvider second= CSDataSourceProvider.getDataSourceProvider(directory.connection());
		// Two providers are bound, and the first becomes the active source. The typed lines are
		// admin, the password, and an empty remember mode that keeps the current one.
		start("admin\nadmin123\n\n", provider, second);
		assertEquals(2, service.getSources().length);
		assertSame(provider, service.getActiveSource());
		// choosing the source in use is no change
		assertTrue(service.setActiveSource(provider.getSourceID()));
		service.signIn("jane", "jane123");

		// Switching to a different source ends jane's session; afterwards the typed admin sign-in
		// is the active user.
		assertTrue(service.setActiveSource(second.getSourceID()));
		assertSame(second, service.getActiveSource());
		assertEquals("admin", service.getActiveUserID());

		// Unbinding the active source falls back to the one still bound. Unbinding the last one
		// leaves no source and an uninitialised system.
		service.unbindDataSource(second);
		assertSame(provider, service.getActiveSource());
		assertEquals(1, service.getSources().length);

		service.unbindDataSource(provider);
		assertNull(service.getActiveSource());
		assertFalse(service.isSystemInitialised());
	}

	@Test
	void consumersAreToldWhileTheServiceIsActive() throws Exception {
		List<String> calls= new ArrayList<String>();
		class Consumer implements IPermissionsServiceConsumer {
			private final String name;

			Consumer(String name) {
				this.name= name;
			}

			@Override
			public void setPermissionsService(AbstractPermissionsServiceWithTimeout permissionsService) {
				calls.add("set " + name);
			}

			@Override
			public void unsetPermissionsService(AbstractPermissionsServiceWithTimeout permissionsService) {
				calls.add("unset " + name);
			}
		}
		service= new DefaultPermissionsService();
		service.setServiceHelper(new ConsoleServiceHelper(prefs, new StringReader("")));
		service.bindDataSource(provider);
		// A consumer added before activation is told nothing until activate runs.
		service.addPermissionsConsumer(new Consumer("early"));
		assertTrue(calls.isEmpty());
		service.activate();
		Consumer late= new Consumer("late");
		// While the service is active, adding and removing a consumer tell it at once. Deactivate
		// then unsets the remaining consumer, which gives the recorded order.
		service.addPermissionsConsumer(late);
		service.removePermissionsConsumer(late);
		service.deactivate();
		assertEquals(List.of("set early", "set late", "unset late", "unset early"), calls);
	}

	@Test
	void loginPreferences() throws Exception {
		// A negative value maps to the first, unlimited option, 0 maps to the default, 600 maps to
		// the third option, and 90 gives a 90-second option. The default is 1200000 ms, or 1200
		// seconds.
		assertSame(TimeoutValue.TIMEOUT_OPTIONS[0], TimeoutValue.getClosestTimeout(-5));
		assertSame(TimeoutValue.DEFAULT_TIMEOUT, TimeoutValue.getClosestTimeout(0));
		assertSame(TimeoutValue.TIMEOUT_OPTIONS[2], TimeoutValue.getClosestTimeout(600));
		assertEquals("90 seconds", TimeoutValue.getClosestTimeout(90).getName());
		assertEquals(1200000, prefs.getTimeoutMillis());
		prefs.setTimeoutValue(TimeoutValue.TIMEOUT_OPTIONS[0]);
		assertTrue(prefs.isUnlimitedTimeout());

		assertTrue(prefs.isRememberUserID());
		// A null remember type leaves remembering the user ID in effect. Auto-login excludes both
		// other modes.
		prefs.setRememberType(null);
		assertTrue(prefs.isRememberUserID());
		prefs.setRememberType(AbstractLoginPreferences.REMEMBER_TYPE_AUTO_LOGIN);
		assertTrue(prefs.isAutoLogin() && !prefs.isRememberUserID() && !prefs.isRememberNothing());
	}
}
