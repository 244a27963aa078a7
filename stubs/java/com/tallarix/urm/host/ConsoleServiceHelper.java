/*
 * Stand-in for the host application's sign-in dialog: asks for a user ID and password on a
 * reader, the console by default, and hands the login preferences to the service.
 */
package com.tallarix.urm.host;

import com.tallarix.urm.core.impl.service.AbstractLoginPreferences;
import com.tallarix.urm.core.impl.service.DefaultPermissionsService;
import com.tallarix.urm.core.impl.service.IURMServiceHelper;
import com.tallarix.urm.core.userprofile.IUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class ConsoleServiceHelper implements IURMServiceHelper {
	private final AbstractLoginPreferences loginPrefs;
	private final BufferedReader in;
	private DefaultPermissionsService service;

	public ConsoleServiceHelper(AbstractLoginPreferences loginPrefs) {
		this(loginPrefs, new InputStreamReader(System.in));
	}

	public ConsoleServiceHelper(AbstractLoginPreferences loginPrefs, Reader in) {
		this.loginPrefs= loginPrefs;
		this.in= new BufferedReader(in);
	}

	@Override
	public AbstractLoginPreferences getLoginPreferences() {
		return loginPrefs;
	}

	/**
	 * Reads the user ID (empty for the remembered one), the password and the remember mode, then
	 * signs in. In auto-login mode the password is remembered too.
	 */
	@Override
	public void promptForSignIn(boolean force, boolean feedback) {
		try {
			String remembered= loginPrefs.isRememberNothing() ? null : loginPrefs.getUserID();
			System.out.print("User ID" + (remembered != null ? " [" + remembered + "]" : "") + ": ");
			String userID= in.readLine();
			if (remembered != null && userID != null && userID.isEmpty())
				userID= remembered;
			System.out.print("Password: ");
			String password= in.readLine();
			System.out.print("Remember (nothing, remember, auto) [" + loginPrefs.getRememberType() + "]: ");
			String rememberType= in.readLine();
			if (rememberType != null && !rememberType.isBlank())
				loginPrefs.setRememberType(rememberType.trim());
			IUser user= service.signIn(userID, password);
			if (user == null) {
				System.out.println("Sign-in refused: unknown user ID or wrong password.");
			} else if (loginPrefs.isAutoLogin()) {
				loginPrefs.setUserID(user.getHolderName());
				loginPrefs.setPassword(password);
				loginPrefs.setDataSource(service.getActiveSource());
			}
			loginPrefs.save();
		} catch (IOException ex) {
			System.out.println("Cannot read the sign-in: " + ex);
		} finally {
			service.setSigninAttempted(true);
		}
	}

	@Override
	public void setPermissionsService(DefaultPermissionsService service) {
		this.service= service;
		loginPrefs.setService(service);
	}

	@Override
	public void dispose() {
		loginPrefs.dispose();
	}
}
