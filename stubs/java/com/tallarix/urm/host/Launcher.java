/*
 * Stand-in for the host application's launcher: runs Equinox from its configuration with no
 * application, then shuts it down, as the host does when its work is over.
 */
package com.tallarix.urm.host;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

public class Launcher {
	public static void main(String[] args) throws Exception {
		EclipseStarter.run(args, null);
	}
}
