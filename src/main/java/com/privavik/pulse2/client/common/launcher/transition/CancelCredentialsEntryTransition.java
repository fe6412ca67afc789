package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;

import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Back from the first sign-in page: there is no state before sign-in to go
 * back to, so the flow ends (a null state closes the window).
 */
public class CancelCredentialsEntryTransition extends AbstractTransition {

	public CancelCredentialsEntryTransition(CredentialsEntryState source) {
		super(source);
	}

	@Override
	public State transition(IProgressMonitor monitor) {
		Logger.getLogger(CancelCredentialsEntryTransition.class.getName()).info("Sign-in left: the flow ends"); //$NON-NLS-1$
		return null;
	}
}
