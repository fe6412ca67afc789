package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;

/**
 * Credentials handed over by whoever started the launcher (an installer's
 * pre-authentication setting, the explorer's invite file), in the form
 * {@code <e-mail>:<password>}.
 */
final class CredentialsString {

	private final String emailAddress;
	private final String password;

	private CredentialsString(String emailAddress, String password) {
		this.emailAddress = emailAddress;
		this.password = password;
	}

	/**
	 * @throws TransitionFailedException when the text is not of the form
	 *                                   {@code <e-mail>:<password>}
	 */
	static CredentialsString parse(String text) throws TransitionFailedException {
		int colon = text == null ? -1 : text.indexOf(':');
		if (colon <= 0 || colon == text.length() - 1 || text.substring(0, colon).indexOf('@') < 0) {
			throw new TransitionFailedException(
					AuthenticateTransition.error("The credentials are not of the form <e-mail>:<password>")); //$NON-NLS-1$
		}
		return new CredentialsString(AuthenticateTransition.normalize(text.substring(0, colon)),
				text.substring(colon + 1));
	}

	String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * Logs in at the server with these credentials, as the sign-in state's
	 * login would (the password is not remembered).
	 *
	 * @throws TransitionFailedException when the server refuses them
	 */
	void signIn(CredentialsEntryState state) throws TransitionFailedException {
		AuthenticateTransition login = state.viaAuthenticate();
		login.setEmailAddress(emailAddress);
		login.setPassword(password);
		login.setSaveCredentials(false);
		login.authenticate();
	}
}
