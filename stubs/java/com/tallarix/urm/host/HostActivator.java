/*
 * Stand-in for the host application that loads the URM plug-in: on start it connects the node
 * from its settings file, registers the sign-in helper with its file-backed login preferences, and
 * registers a consumer that reports who is signed in once it is handed the service.
 */
package com.tallarix.urm.host;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.urm.core.impl.datasource.CSDataSourceProvider;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.impl.service.IURMServiceHelper;
import com.tallarix.urm.core.permission.AbstractPermissionsServiceWithTimeout;
import com.tallarix.urm.core.permission.IPermissionsServiceConsumer;
import com.tallarix.urm.core.userprofile.IUser;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class HostActivator implements BundleActivator, IPermissionsServiceConsumer {
	private volatile boolean serviceHandedIn= false;
	private ConsoleServiceHelper helper;

	@Override
	public void start(BundleContext context) throws Exception {
		File node= new File(System.getProperty("urm.node", "stubs/node.properties"));
		CSDataSourceProvider.getDataSourceProvider(new ConnectionSettings(FileLoginPreferences.load(node)));
		helper= new ConsoleServiceHelper(new FileLoginPreferences(new File(System.getProperty("urm.prefs", "target/login.properties"))));
		context.registerService(IURMServiceHelper.class, helper, null);
		context.registerService(IPermissionsServiceConsumer.class, this, null);
		if (!serviceHandedIn)
			System.out.println("The URM service is off: no user is signed in.");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		helper.dispose();
	}

	@Override
	public void setPermissionsService(AbstractPermissionsServiceWithTimeout service) {
		serviceHandedIn= true;
		IUser user= service.getActiveUser();
		if (user == null) {
			System.out.println("No user is signed in.");
		} else {
			System.out.println("Signed in: " + user.getHolderName() + " (" + user.getDisplayName() + "), admin privileges: "
					+ ((DefaultPermissionsService) service).hasAdminPrivileges());
		}
	}

	@Override
	public void unsetPermissionsService(AbstractPermissionsServiceWithTimeout service) {
	}
}
