/*
 * Drives CredentialsEntryState through registering, logging in, anonymous use, password reset and
 * invitations against the server, checking the user signed in to PulseServices and the credentials
 * that RememberedCredentials stores. Before each test the client configuration property points at
 * a new temporary directory and the user is signed out; afterwards the property gets its old value
 * back and the user is signed out again. Every state comes from state() or a constructor with the
 * same callback, which returns the one empty afterSignIn state, so assertSame shows that a
 * transition completed sign-in. Registered emails include System.nanoTime() so repeated runs do
 * not reuse an existing account.
 */
package com.privavik.pulse2.client.common.launcher.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState.CredentialsEntryMode;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState.LoginApproach;
import com.privavik.pulse2.client.common.launcher.transition.AuthenticateTransition;
import com.privavik.pulse2.client.common.launcher.transition.ForgotPasswordTransition;
import com.privavik.pulse2.client.common.launcher.transition.RegisterTransition;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.client.launcher.ui.product.UninstallerInitializationCallback;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.util.PasswordResetMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class CredentialsEntryStateTest {

	/**
	 * System property naming the client configuration directory; each test points it at its own
	 * temporary directory.
	 */
	private static final String CONFIGURATION = "com.privavik.pulse.client.configuration";

	/**
	 * Scope with a fixed id, shared by the flow and every state built here.
	 */
	private final PropertyScope scope = new PropertyScope() {
		@Override
		public String getID() {
			return "installer:credentials-test";
		}
	};
	private final LauncherFlow flow = new LauncherFlow(new HashMap<>(), scope);
	/**
	 * An empty state whose identity stands for "sign-in finished"; tests compare against it with
	 * assertSame.
	 */
	private final State afterSignIn = new State(flow, scope) {
	};
	/**
	 * The configuration property's value before the test, null when it was unset.
	 */
	private String oldConfiguration;

	@BeforeEach
	public void useEmptyConfiguration() throws IOException {
		if (!PulseServices.isInitialized())
			PulseServices.initialize(new UninstallerInitializationCallback());
		// Signs out so each test starts with no user.
		PulseServices.getInstance().setUser(null, null);
		oldConfiguration = System.getProperty(CONFIGURATION);
		System.setProperty(CONFIGURATION, Files.createTempDirectory("credentials").toString());
	}

	@AfterEach
	public void restoreConfiguration() {
		// Clears the property when it was unset before, since System.setProperty does not accept a
		// null value.
		if (oldConfiguration == null)
			System.clearProperty(CONFIGURATION);
		else
			System.setProperty(CONFIGURATION, oldConfiguration);
		PulseServices.getInstance().setUser(null, null);
	}

	private CredentialsEntryState state(CredentialsEntryMode mode) {
		// No invitation; the lambda is the next-state callback and always returns afterSignIn.
		return new CredentialsEntryState(flow, scope, mode, null, monitor -> afterSignIn);
	}

	private String registerNewUser(String password) throws TransitionFailedException {
		String email = "New.User" + System.nanoTime() + "@Example.com ";
		RegisterTransition register = state(CredentialsEntryMode.STANDARD).viaRegister();
		register.setEmailAddress(email);
		register.setDisplayName("New User");
		register.setPassword(password);
		// A successful registration signs in at once and returns the callback's state.
		assertSame(afterSignIn, register.transition(new NullProgressMonitor()));
		return email.trim().toLowerCase();
	}

	private State login(String email, String password, boolean remember) throws TransitionFailedException {
		AuthenticateTransition login = state(CredentialsEntryMode.STANDARD).viaAuthenticate();
		login.setEmailAddress(email);
		login.setPassword(password);
		// remember asks for the credentials to be stored; the remembered-credentials test shows
		// that after such a login a later start signs in without the page.
		login.setSaveCredentials(remember);
		return login.transition(new NullProgressMonitor());
	}

	@Test
	public void registeringANewUserSignsInAndIsRememberedWithoutPassword() throws Exception {
		String email = registerNewUser("pass1");

		assertEquals(email, PulseServices.getInstance().getUserID());
		assertEquals("New User", PulseServices.getInstance().getDisplayName());
		// Registration stores the user id but no password, so it cannot sign in by itself at the
		// next start.
		Properties remembered = RememberedCredentials.load();
		assertEquals(email, remembered.getProperty("userID"));
		assertNull(remembered.getProperty("password"));
		// A new state reads REGISTERED, so the last approach is kept outside any single state
		// instance.
		assertEquals(LoginApproach.REGISTERED, state(CredentialsEntryMode.STANDARD).getLastLoginApproach());
	}

	@Test
	public void rememberedCredentialsLetTheNextStartSkipThePage() throws Exception {
		String email = registerNewUser("pass2");
		PulseServices.getInstance().setUser(null, null);

		// start() returns the page itself when the stored credentials cannot sign in; after
		// registration only the id is stored, so the page comes back and no user is set.
		State next = CredentialsEntryState.start(flow, scope, CredentialsEntryMode.STANDARD, null,
				monitor -> afterSignIn, new NullProgressMonitor());
		assertTrue(next instanceof CredentialsEntryState, "no password remembered: the page is shown");
		assertNull(PulseServices.getInstance().getUserID());

		// Logging in with remember set stores credentials that let the next start() skip the page,
		// return the callback's state and leave the user signed in.
		assertSame(afterSignIn, login(email, "pass2", true));
		PulseServices.getInstance().setUser(null, null);
		next = CredentialsEntryState.start(flow, scope, CredentialsEntryMode.STANDARD, null,
				monitor -> afterSignIn, new NullProgressMonitor());
		assertSame(afterSignIn, next);
		assertEquals(email, PulseServices.getInstance().getUserID());
	}

	@Test
	public void wrongPasswordAndUnknownEmailAreRefusedWithTheServersMessage() throws Exception {
		String email = registerNewUser("pass3");
		// Deletes the file registration wrote, so the last assertion shows that refused logins
		// write nothing.
		Files.delete(RememberedCredentials.getFile().toPath());
		PulseServices.getInstance().setUser(null, null);

		TransitionFailedException wrong = assertThrows(TransitionFailedException.class,
				() -> login(email, "wrong", true));
		// The failure status carries the server's message, here one containing "not correct"; the
		// message is also the assertion text when it does not match.
		assertTrue(wrong.getStatus().getMessage().contains("not correct"), wrong.getStatus().getMessage());
		// An address that was never registered is refused as well.
		assertThrows(TransitionFailedException.class, () -> login("nobody" + System.nanoTime() + "@example.com", "x", true));
		assertNull(PulseServices.getInstance().getUserID());
		assertFalse(RememberedCredentials.getFile().exists(), "a refused login is not remembered");
	}

	@Test
	public void registeringATakenEmailIsRefused() throws Exception {
		String email = registerNewUser("pass4");
		RegisterTransition again = state(CredentialsEntryMode.STANDARD).viaRegister();
		again.setEmailAddress(email);
		again.setDisplayName("Someone Else");
		again.setPassword("other");

		TransitionFailedException e = assertThrows(TransitionFailedException.class,
				() -> again.transition(new NullProgressMonitor()));
		// The server's refusal reaches the status message, which contains "already exists".
		assertTrue(e.getStatus().getMessage().contains("already exists"), e.getStatus().getMessage());
	}

	@Test
	public void anonymousUseNeedsNoAccountWhereTheModeAllowsIt() throws Exception {
		PulseServices.getInstance().setUser("someone@example.com", "Someone");
		// Anonymous use signs out the user that was signed in and still reaches the after-sign-in
		// state.
		assertSame(afterSignIn, state(CredentialsEntryMode.STANDARD).viaAnonymous().transition(new NullProgressMonitor()));

		assertNull(PulseServices.getInstance().getUserID());
		assertEquals(LoginApproach.ANONYMOUS, state(CredentialsEntryMode.STANDARD).getLastLoginApproach());
		// TEAM_OF_ONE mode does not allow anonymous use, so the same transition fails in it.
		assertThrows(TransitionFailedException.class,
				() -> state(CredentialsEntryMode.TEAM_OF_ONE).viaAnonymous().transition(new NullProgressMonitor()));
	}

	@Test
	public void forgotPasswordLeadsBackToTheLoginWithTheOutcome() throws Exception {
		String email = registerNewUser("pass5");
		Files.delete(RememberedCredentials.getFile().toPath());

		ForgotPasswordTransition forgot = state(CredentialsEntryMode.STANDARD).viaForgotPassword();
		forgot.setEmailAddress(email);
		// Forgot password does not sign in: it returns a credentials state carrying the server's
		// reset outcome and set to the LOGIN_ONLY approach.
		CredentialsEntryState shown = (CredentialsEntryState) forgot.transition(new NullProgressMonitor());
		assertEquals(PasswordResetMessage.SUCCESS, shown.getPasswordResetMessage());
		assertEquals(LoginApproach.LOGIN_ONLY, shown.getLastLoginApproach(), "the login page shows the message");

		forgot = state(CredentialsEntryMode.STANDARD).viaForgotPassword();
		forgot.setEmailAddress("nobody" + System.nanoTime() + "@example.com");
		shown = (CredentialsEntryState) forgot.transition(new NullProgressMonitor());
		// An unregistered address yields EMAIL_NOT_REGISTERED rather than a failed transition.
		assertEquals(PasswordResetMessage.EMAIL_NOT_REGISTERED, shown.getPasswordResetMessage());
	}

	@Test
	public void anInvitationChoosesLoginOrRegisterByWhetherTheInviteeIsRegistered() {
		// An invitation reply built by hand; only the invitee list and the registered flag are
		// set.
		Properties reply = new Properties();
		reply.setProperty("inviteeEmails", "bob@example.com");
		reply.setProperty("registered", "true");
		// In ACCEPT_INVITE mode the registered flag picks the approach: "true" gives INVITE_LOGIN,
		// "false" gives INVITE_REGISTER.
		assertEquals(LoginApproach.INVITE_LOGIN, new CredentialsEntryState(flow, scope, CredentialsEntryMode.ACCEPT_INVITE,
				new ClientInvitation(reply), monitor -> afterSignIn).getLastLoginApproach());
		reply.setProperty("registered", "false");
		assertEquals(LoginApproach.INVITE_REGISTER, new CredentialsEntryState(flow, scope, CredentialsEntryMode.ACCEPT_INVITE,
				new ClientInvitation(reply), monitor -> afterSignIn).getLastLoginApproach());
	}
}
