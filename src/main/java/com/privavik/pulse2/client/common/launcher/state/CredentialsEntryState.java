package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.NextState;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.transition.AnonymousTransition;
import com.privavik.pulse2.client.common.launcher.transition.AuthenticateTransition;
import com.privavik.pulse2.client.common.launcher.transition.CancelCredentialsEntryTransition;
import com.privavik.pulse2.client.common.launcher.transition.ForgotPasswordTransition;
import com.privavik.pulse2.client.common.launcher.transition.RegisterTransition;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.util.PasswordResetMessage;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Sign-in: the user logs in, registers or goes on anonymously, then the flow
 * continues with the state that {@link NextState} creates.
 */
public class CredentialsEntryState extends State {

	/** Why the user is asked to sign in. */
	public enum CredentialsEntryMode {
		/** an ordinary start of the launcher */
		STANDARD(true),
		/** Team-of-One support needs an account */
		TEAM_OF_ONE(false),
		/** sharing a profile needs an account */
		INVITE_OTHERS(false),
		/** accepting an invitation needs an account */
		ACCEPT_INVITE(false);

		private final boolean anonymous;

		private CredentialsEntryMode(boolean anonymous) {
			this.anonymous = anonymous;
		}

		public boolean allowsAnonymous() {
			return anonymous;
		}
	}

	/** How the user signed in last time; it chooses the style of the page. */
	public enum LoginApproach {
		NEVER, ANONYMOUS, REGISTERED, EXTERNAL_AUTH, BRANDED_RELOGIN, LOGIN_ONLY, INVITE_LOGIN, INVITE_REGISTER
	}

	static final String BRANDED_INSTALLER_ID = "com.privavik.pulse.installer.branded.installer.id"; //$NON-NLS-1$

	private static final Logger LOGGER = Logger.getLogger(CredentialsEntryState.class.getName());

	private final CredentialsEntryMode mode;
	private final ClientInvitation invite;
	private final NextState next;
	private final LoginApproach lastLoginApproach;
	private final PasswordResetMessage passwordResetMessage;

	public CredentialsEntryState(LauncherFlow flow, PropertyScope scope, CredentialsEntryMode mode,
			ClientInvitation invite, NextState next) {
		super(flow, scope);
		this.mode = mode;
		this.invite = invite;
		this.next = next;
		this.lastLoginApproach = findLastLoginApproach();
		this.passwordResetMessage = null;
	}

	private CredentialsEntryState(CredentialsEntryState source, LoginApproach approach,
			PasswordResetMessage message) {
		super(source.getFlow(), source.getScope());
		this.mode = source.mode;
		this.invite = source.invite;
		this.next = source.next;
		this.lastLoginApproach = approach;
		this.passwordResetMessage = message;
	}

	/**
	 * Signs in with the remembered credentials when there are usable ones and
	 * returns the next state; else returns the sign-in state.
	 */
	public static State start(LauncherFlow flow, PropertyScope scope, CredentialsEntryMode mode,
			ClientInvitation invite, NextState next, IProgressMonitor monitor) throws TransitionFailedException {
		CredentialsEntryState state = new CredentialsEntryState(flow, scope, mode, invite, next);
		Properties remembered = RememberedCredentials.load();
		String userID = remembered.getProperty(RememberedCredentials.USER_ID);
		String password = remembered.getProperty(RememberedCredentials.PASSWORD);
		if (userID == null || password == null || !state.acceptsUser(userID)) {
			return state;
		}
		AuthenticateTransition login = state.viaAuthenticate();
		login.setEmailAddress(userID);
		login.setPassword(password);
		login.setSaveCredentials(true);
		try {
			login.authenticate();
		} catch (TransitionFailedException e) {
			LOGGER.log(Level.INFO, "Remembered credentials of " + userID + " not accepted: " //$NON-NLS-1$ //$NON-NLS-2$
					+ e.getStatus().getMessage());
			return state;
		}
		return next.create(monitor);
	}

	private boolean acceptsUser(String userID) {
		return mode != CredentialsEntryMode.ACCEPT_INVITE || invite == null || invite.isInvitee(userID);
	}

	private LoginApproach findLastLoginApproach() {
		if (mode == CredentialsEntryMode.ACCEPT_INVITE && invite != null) {
			return invite.isInviteeRegistered() ? LoginApproach.INVITE_LOGIN : LoginApproach.INVITE_REGISTER;
		}
		String remembered = RememberedCredentials.load().getProperty(RememberedCredentials.APPROACH);
		LoginApproach approach;
		try {
			approach = remembered == null ? LoginApproach.NEVER : LoginApproach.valueOf(remembered);
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.WARNING, "Unknown login approach remembered: " + remembered); //$NON-NLS-1$
			approach = LoginApproach.NEVER;
		}
		if (approach == LoginApproach.REGISTERED) {
			String branded = PropertyServices.getStringProperty(BRANDED_INSTALLER_ID, getScope(), null);
			if (branded != null && !branded.isEmpty()) {
				approach = LoginApproach.BRANDED_RELOGIN;
			}
		}
		return approach;
	}

	public LoginApproach getLastLoginApproach() {
		return lastLoginApproach;
	}

	public CredentialsEntryMode getMode() {
		return mode;
	}

	public ClientInvitation getInvite() {
		return invite;
	}

	public NextState getNext() {
		return next;
	}

	/**
	 * @return the outcome of the password reset that led to this state, or
	 *         null
	 */
	public PasswordResetMessage getPasswordResetMessage() {
		return passwordResetMessage;
	}

	/**
	 * @return this sign-in again, showing the outcome of a password reset on a
	 *         page that logs in
	 */
	public CredentialsEntryState withPasswordResetMessage(PasswordResetMessage message) {
		LoginApproach approach = lastLoginApproach;
		if (approach == LoginApproach.NEVER || approach == LoginApproach.ANONYMOUS) {
			// the first-use page has no place for the message: show the login page
			approach = LoginApproach.LOGIN_ONLY;
		}
		return new CredentialsEntryState(this, approach, message);
	}

	public CancelCredentialsEntryTransition viaBack() {
		return new CancelCredentialsEntryTransition(this);
	}

	public AnonymousTransition viaAnonymous() {
		return new AnonymousTransition(this);
	}

	public RegisterTransition viaRegister() {
		return new RegisterTransition(this);
	}

	public AuthenticateTransition viaAuthenticate() {
		return new AuthenticateTransition(this);
	}

	public ForgotPasswordTransition viaForgotPassword() {
		return new ForgotPasswordTransition(this);
	}
}
