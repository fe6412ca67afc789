/*
 * Signs the user in with an e-mail address and password, which are set through the setters before
 * transition runs. transition splits its progress into two units: the first covers authenticate,
 * and the second is handed to the creation of the source's next state. authenticate validates and
 * normalizes the input, sends the server's "login" command, sets the signed-in user from the reply
 * and saves the remembered sign-in. The static helpers normalize, require, error and call are also
 * used by the registration, password-reset and anonymous transitions.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState.LoginApproach;
import com.privavik.pulse2.client.common.launcher.state.RememberedCredentials;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.PulseServices;

import java.util.Locale;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Logs in with e-mail address and password, remembers the sign-in, then goes
 * on to the state after sign-in.
 */
public class AuthenticateTransition extends AbstractTransition {

	/**
	 * Plugin ID placed on every status built by error.
	 */
	private static final String PLUGIN_ID = "com.privavik.pulse2.client.common.provisioning"; //$NON-NLS-1$

	private final CredentialsEntryState source;
	/**
	 * Stays null until setEmailAddress is called; a null or blank value fails require inside
	 * authenticate.
	 */
	private String emailAddress;
	private String password;
	/**
	 * Defaults to false, in which case only the address is remembered and the password is stored
	 * as null.
	 */
	private boolean saveCredentials;

	public AuthenticateTransition(CredentialsEntryState source) {
		super(source);
		this.source = source;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSaveCredentials(boolean saveCredentials) {
		this.saveCredentials = saveCredentials;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		// Two work units: one is marked done after login, and the other is split off for creating
		// the next state.
		SubMonitor progress = SubMonitor.convert(monitor, "Logging in", 2); //$NON-NLS-1$
		authenticate();
		progress.worked(1);
		return source.getNext().create(progress.split(1));
	}

	/**
	 * Logs in at the server, makes the user the signed-in user and remembers
	 * the sign-in (with the password when asked to).
	 */
	public void authenticate() throws TransitionFailedException {
		String userID = normalize(emailAddress);
		require(userID, "An e-mail address is required."); //$NON-NLS-1$
		// The password is only trimmed for this check; it is sent and possibly remembered exactly
		// as typed.
		require(password, "A password is required."); //$NON-NLS-1$
		Properties args = new Properties();
		args.setProperty("email", userID); //$NON-NLS-1$
		args.setProperty("password", password); //$NON-NLS-1$
		Properties reply = call("login", args); //$NON-NLS-1$
		// If the reply has no "userID", the normalized address is used; a missing "displayName"
		// gives null.
		PulseServices.getInstance().setUser(reply.getProperty("userID", userID), //$NON-NLS-1$
				reply.getProperty("displayName")); //$NON-NLS-1$
		// Read in the source state's scope and defaulting to false; when true, the sign-in is
		// remembered as external authentication instead of registered.
		boolean external = PropertyServices.getBooleanProperty(
				"com.privavik.pulse.common.capability.external.authentication", source.getScope(), false); //$NON-NLS-1$
		RememberedCredentials.save(external ? LoginApproach.EXTERNAL_AUTH : LoginApproach.REGISTERED, userID,
				saveCredentials ? password : null);
	}

	static String normalize(String userID) {
		return userID == null ? null : userID.trim().toLowerCase(Locale.ROOT);
	}

	static void require(String value, String message) throws TransitionFailedException {
		// Null, empty and whitespace-only values all fail; the value itself is not changed here.
		if (value == null || value.trim().isEmpty()) {
			throw new TransitionFailedException(error(message));
		}
	}

	static IStatus error(String message) {
		return new Status(IStatus.ERROR, PLUGIN_ID, message);
	}

	/**
	 * Calls the Pulse server; a refusal or a failure to reach it becomes a
	 * TransitionFailedException carrying the server's message.
	 */
	static Properties call(String command, Properties args) throws TransitionFailedException {
		try {
			// Any CoreException from the server call is turned into a TransitionFailedException
			// carrying the same status.
			return PulseServices.getInstance().call(command, args);
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
	}
}
