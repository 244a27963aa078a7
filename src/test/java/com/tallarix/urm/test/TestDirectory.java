package com.tallarix.urm.test;

import com.tallarix.common.connection.ConnectionSettings;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.FileReader;
import java.io.Reader;
import java.net.InetAddress;
import java.util.Properties;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * The LDAP server of the tests: UnboundID's in-memory server on loopback, loaded from the LDIF
 * in stubs/, and the start's node settings pointed at it. Registered as an extension, it runs
 * for each test.
 */
public class TestDirectory implements BeforeEachCallback, AfterEachCallback {
	private static int nodes= 0;

	public InMemoryDirectoryServer server;

	@Override
	public void beforeEach(ExtensionContext extensionContext) throws Exception {
		InMemoryDirectoryServerConfig config= new InMemoryDirectoryServerConfig("ou=urm");
		config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		server= new InMemoryDirectoryServer(config);
		server.importFromLDIF(true, "stubs/urm.ldif");
		server.startListening();
	}

	/**
	 * The start's node settings under a node-id of their own, pointed at this server, with the
	 * given name/value changes; a null value removes the setting.
	 */
	public Properties settings(String... changes) throws Exception {
		Properties props= new Properties();
		try (Reader in= new FileReader("stubs/node.properties")) {
			props.load(in);
		}
		props.setProperty("node-id", "node" + (++nodes));
		props.setProperty("urm-userPort", String.valueOf(server.getListenPort()));
		props.setProperty("urm-permissionsPort", String.valueOf(server.getListenPort()));
		for (int i= 0; i < changes.length; i+= 2) {
			if (changes[i + 1] == null)
				props.remove(changes[i]);
			else
				props.setProperty(changes[i], changes[i + 1]);
		}
		return props;
	}

	public ConnectionSettings connection(String... changes) throws Exception {
		return new ConnectionSettings(settings(changes));
	}

	@Override
	public void afterEach(ExtensionContext extensionContext) {
		server.shutDown(true);
	}
}
