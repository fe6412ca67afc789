/*
 * Requests a password reset for the entered address and returns the sign-in state carrying the
 * outcome. The address is normalized and required. The "result" field of the server's
 * "resetPassword" reply is matched by name to SUCCESS or EMAIL_NOT_REGISTERED, and anything else,
 * including a failed call, becomes ERROR. A server failure is logged as a warning rather than
 * thrown, so the only TransitionFailedException raised here is for a blank address.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.model.util.PasswordResetMessage;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Asks the server to reset the password of an e-mail address; leads back to
 * the sign-in, which shows the outcome.
 */
public class ForgotPasswordTransition extends AbstractTransition {

	private final CredentialsEntryState source;
	private String emailAddress;

	public ForgotPasswordTransition(CredentialsEntryState source) {
		super(source);
		this.source = source;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		String email = AuthenticateTransition.normalize(emailAddress);
		AuthenticateTransition.require(email, "You must enter your email address."); //$NON-NLS-1$
		Properties args = new Properties();
		args.setProperty("email", email); //$NON-NLS-1$
		String result;
		try {
			result = PulseServices.getInstance().call("resetPassword", args).getProperty("result"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (CoreException e) {
			Logger.getLogger(ForgotPasswordTransition.class.getName()).log(Level.WARNING,
					"Password reset for " + email + " failed: " + e.getStatus().getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			// A failed call is treated like an unknown result, which gives ERROR below.
			result = null;
		}
		PasswordResetMessage message = PasswordResetMessage.ERROR;
		// Calling equals on the enum name copes with a null result.
		if (PasswordResetMessage.SUCCESS.name().equals(result)) {
			message = PasswordResetMessage.SUCCESS;
		} else if (PasswordResetMessage.EMAIL_NOT_REGISTERED.name().equals(result)) {
			message = PasswordResetMessage.EMAIL_NOT_REGISTERED;
		}
		// The flow stays on sign-in: the source returns a state carrying the message instead of
		// moving on.
		return source.withPasswordResetMessage(message);
	}
}
