/*
 * Launches an OSGi framework found through ServiceLoader and installs the bundles from
 * target/bundles, plus the host and plug-in jars. It then checks that starting the plug-in
 * registers a URMServiceToken service, unless the urm.disabled system property is true.
 */
package com.tallarix.urm.core.impl;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tallarix.urm.core.impl.service.internal.URMServiceToken;

import java.io.File;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the built plug-in in Equinox, beside the host's bundles and the host stand-in.
 */
class URMCoreImplActivatorIT {
	@TempDir
	File storage;

	@Test
	void tokenIsRegisteredUnlessURMIsDisabled() throws Exception {
		Framework framework= ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(
				Map.of(Constants.FRAMEWORK_STORAGE, storage.getPath()));
		framework.start();
		try {
			BundleContext context= framework.getBundleContext();
			// Skips the framework's own jar, which already runs as the system bundle.
			for (File jar : new File("target/bundles").listFiles()) {
				if (!jar.getName().startsWith("org.eclipse.osgi-"))
					context.installBundle(jar.toURI().toString());
			}
			context.installBundle(new File("target/com.tallarix.urm.core.impl-1.0.0-host.jar").toURI().toString());
			Bundle plugin= context.installBundle(new File("target/com.tallarix.urm.core.impl-1.0.0.jar").toURI().toString());

			plugin.start();
			assertNotNull(context.getAllServiceReferences(URMServiceToken.class.getName(), null));
			plugin.stop();

			// Set between the stop and the second start so that this start sees it. It is cleared
			// in finally so that later tests run with it unset.
			System.setProperty("urm.disabled", "true");
			try {
				plugin.start();
				// getAllServiceReferences returns null when no service matches, so this means no
				// token was registered.
				assertNull(context.getAllServiceReferences(URMServiceToken.class.getName(), null));
			} finally {
				System.clearProperty("urm.disabled");
			}
		} finally {
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
