package com.privavik.pulse2.client.auth.addon.service;

import com.privavik.pulse2.client.auth.addon.AuthenticationResponse;

/**
 * OSGi service of a login add-on that replaces the launcher's own sign-in
 * pages. Nothing in this program provides one; LauncherUIActivator looks it
 * up.
 */
public interface ILauncherLogin {

	/**
	 * The add-on's login, which asks the user and authenticates.
	 */
	interface Login {

		/**
		 * @return the authenticated user, or null when the user cancelled
		 */
		AuthenticationResponse doAuthentication();
	}

	Login getInstance();

	/**
	 * Hands the result of {@link Login#doAuthentication()} back to the add-on
	 * for the rest of the run.
	 */
	void setAuthenticationResponse(AuthenticationResponse response);
}
