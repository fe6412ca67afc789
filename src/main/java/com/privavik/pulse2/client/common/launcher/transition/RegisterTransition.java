/*
 * Creates an account from the e-mail address, display name and password given through the setters,
 * then signs the new user in. transition validates all three values and sends the "register"
 * command with the normalized address and trimmed display name. It sets the signed-in user from
 * the reply, falling back to the values it sent, and remembers a registered sign-in without a
 * password. The source's next state is created with the second of two progress units.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState.LoginApproach;
import com.privavik.pulse2.client.common.launcher.state.RememberedCredentials;
import com.privavik.pulse2.client.services.PulseServices;

import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Registers a new user at the server, signs them in and goes on to the state
 * after sign-in.
 */
public class RegisterTransition extends AbstractTransition {

	private final CredentialsEntryState source;
	private String emailAddress;
	private String displayName;
	private String password;

	public RegisterTransition(CredentialsEntryState source) {
		super(source);
		this.source = source;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		SubMonitor progress = SubMonitor.convert(monitor, "Registering", 2); //$NON-NLS-1$
		String userID = AuthenticateTransition.normalize(emailAddress);
		// All three checks run before any server call, and the first missing value's message is
		// the one reported.
		AuthenticateTransition.require(userID, "An e-mail address is required."); //$NON-NLS-1$
		AuthenticateTransition.require(displayName, "A display name is required."); //$NON-NLS-1$
		AuthenticateTransition.require(password, "A password is required."); //$NON-NLS-1$
		Properties args = new Properties();
		args.setProperty("email", userID); //$NON-NLS-1$
		// The display name is trimmed, while the password below is sent exactly as typed.
		args.setProperty("displayName", displayName.trim()); //$NON-NLS-1$
		args.setProperty("password", password); //$NON-NLS-1$
		// A server refusal or failure becomes a TransitionFailedException, so no user is set and
		// nothing is remembered.
		Properties reply = AuthenticateTransition.call("register", args); //$NON-NLS-1$
		PulseServices.getInstance().setUser(reply.getProperty("userID", userID), //$NON-NLS-1$
				reply.getProperty("displayName", displayName.trim())); //$NON-NLS-1$
		// The password is always stored as null here, unlike sign-in, where it can be saved on
		// request.
		RememberedCredentials.save(LoginApproach.REGISTERED, userID, null);
		// One unit for registering; the other is split off for creating the next state.
		progress.worked(1);
		return source.getNext().create(progress.split(1));
	}
}
