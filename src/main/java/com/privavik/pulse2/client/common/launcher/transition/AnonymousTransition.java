/*
 * Lets the user go on without signing in, provided the source state's mode permits it. It sets the
 * user to null, records the anonymous approach with no address or password, and asks the source
 * for the state that follows sign-in. Otherwise it fails with an error status built by
 * AuthenticateTransition.error, and nothing is changed.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState.LoginApproach;
import com.privavik.pulse2.client.common.launcher.state.RememberedCredentials;
import com.privavik.pulse2.client.services.PulseServices;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Goes on without an account (where the sign-in's mode allows it).
 */
public class AnonymousTransition extends AbstractTransition {

	private final CredentialsEntryState source;

	public AnonymousTransition(CredentialsEntryState source) {
		super(source);
		this.source = source;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		// The mode is checked before any user or remembered sign-in is touched, so a refusal
		// leaves both as they were.
		if (!source.getMode().allowsAnonymous()) {
			throw new TransitionFailedException(
					AuthenticateTransition.error("You must log in or register to continue.")); //$NON-NLS-1$
		}
		PulseServices.getInstance().setUser(null, null);
		RememberedCredentials.save(LoginApproach.ANONYMOUS, null, null);
		// The same state would follow a registered sign-in; only the recorded user and approach
		// differ.
		return source.getNext().create(monitor);
	}
}
