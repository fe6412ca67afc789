/*
 * Exercises the start transitions offered by the initial state from LauncherFlowFactory: accepting
 * an invitation as a new or as a registered user, a direct install of a profile id with and
 * without preauthorised credentials, uninstalling one profile, and uninstalling everything. Each
 * test starts signed out with the client data directory returned by ProfileFixture.signedOut, and
 * afterwards clears the preauth and configuration system properties. The invitation tests share
 * invite(), which checks the login approach an invitation selects, and acknowledge(), which checks
 * that the chosen action resolves blueprint rmb-2.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import static com.privavik.pulse2.client.common.launcher.ProfileFixture.MONITOR;
import static org.junit.jupiter.api.Assertions.*;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.exec.InvalidPreAuthConfigurationException;
import com.privavik.pulse2.client.common.launcher.*;
import com.privavik.pulse2.client.common.launcher.model.LauncherFlowFactory;
import com.privavik.pulse2.client.common.launcher.state.*;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState.LoginApproach;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitationAction;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.util.*;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.*;
import org.junit.jupiter.api.*;

public class StartTransitionsTest {

	/**
	 * System property holding preauthorised credentials in the form email:password, as the
	 * direct-install test sets it.
	 */
	private static final String PREAUTH = StartDirectInstallLaunchTransition.PREAUTH_CREDENTIALS;
	/**
	 * Client data directory set up by the fixture; the uninstall-everything test creates files in
	 * it.
	 */
	private File data;

	@BeforeEach
	public void signedOut() throws Exception {
		data = ProfileFixture.signedOut();
	}

	@AfterEach
	public void restore() {
		System.clearProperty(PREAUTH);
		System.clearProperty("com.privavik.pulse.client.configuration");
	}

	/**
	 * Each call builds a new flow with an empty property map.
	 */
	private static InitialState initial() {
		return LauncherFlowFactory.initialize(new HashMap<>(), new SystemOverrideScope());
	}

	private static CredentialsEntryState invite(String id, LoginApproach expected) throws Exception {
		StartAcceptInviteTransition start = (StartAcceptInviteTransition) initial().viaStartAcceptInvite();
		start.setInviteID(id);
		// The invitation id leads to the credentials page, whose approach must match expected.
		CredentialsEntryState signIn = (CredentialsEntryState) start.transition(MONITOR);
		assertEquals(expected, signIn.getLastLoginApproach());
		return signIn;
	}

	private static ClientBlueprint acknowledge(State welcome, ClientInvitationAction action) throws Exception {
		AcknowledgeInviteTransition acknowledge = ((WelcomeAcceptInviteChooseActionState) welcome).viaAcknowledgeInvite();
		acknowledge.setAction(action);
		// Acknowledging leads to resolving the shared blueprint, which is rmb-2 for both
		// invitations used here.
		ClientBlueprint shared = ((BlueprintResolvingState) acknowledge.transition(MONITOR)).getBlueprint();
		assertEquals("rmb-2", shared.getPrimaryID());
		return shared;
	}

	@Test
	public void newInviteeRegistersThenInstallsANewProfile() throws Exception {
		// inv-new's invitee is not registered, so the page offers registration and carries the
		// invitee's address and name.
		CredentialsEntryState signIn = invite("inv-new", LoginApproach.INVITE_REGISTER);
		assertEquals(Set.of("new@example.com"), signIn.getInvite().getInviteeEmails());
		assertEquals("New Colleague", signIn.getInvite().getInviteeName());
		RegisterTransition register = signIn.viaRegister();
		register.setEmailAddress("new@example.com");
		register.setDisplayName("New Colleague");
		register.setPassword("pw");
		// Registering leads to the welcome state, where the invitee chooses an action.
		ClientBlueprint shared = acknowledge(register.transition(MONITOR), ClientInvitationAction.NEW_INSTALL);
		// NEW_INSTALL gives a new profile id of the form rmb-2- followed by digits, with no p2
		// profile yet.
		assertTrue(shared.getProfileID().matches("rmb-2-\\d+") && shared.getProfile() == null);
	}

	@Test
	public void registeredInviteeLogsInThenReplacesTheCompatibleProfile() throws Exception {
		// A profile with blueprint rmb-7 in realm 2 and no units; the invitation offers to update
		// it, and finally removes it.
		String compatible = ProfileFixture.install("id=rmb-7\nrealm=2", Map.of()).getProfileId();
		try {
			AuthenticateTransition login = invite("inv-alice", LoginApproach.INVITE_LOGIN).viaAuthenticate();
			login.setEmailAddress("alice@example.com");
			login.setPassword("secret");
			WelcomeAcceptInviteChooseActionState welcome = (WelcomeAcceptInviteChooseActionState) login.transition(MONITOR);
			assertTrue(welcome.getInvite().offerUpdate());
			// REPLACE gives the shared blueprint the compatible profile's id.
			assertEquals(welcome.getInvite().getCompatibleProfileID(), acknowledge(welcome, ClientInvitationAction.REPLACE).getProfileID());
		} finally {
			P2Provider.service(IProfileRegistry.class).removeProfile(compatible);
		}
	}

	@Test
	public void directInstallSignsInThenValidatesTheAssociatedBlueprint() throws Exception {
		StartDirectInstallLaunchTransition start = (StartDirectInstallLaunchTransition) initial().viaStartDirectInstallLaunch();
		start.setDirectFromInstaller(true);
		start.setProfileID("rmb-1");
		// Without preauth credentials the start leads to the credentials page.
		assertTrue(start.transition(MONITOR) instanceof CredentialsEntryState);
		System.setProperty(PREAUTH, "alice@example.com:wrong");
		// The same transition object is run again after each property change: wrong preauth
		// credentials throw InvalidPreAuthConfigurationException instead of showing the page, and
		// correct ones sign in and resolve rmb-1.
		assertThrows(InvalidPreAuthConfigurationException.class, () -> start.transition(MONITOR));
		System.setProperty(PREAUTH, "alice@example.com:secret");
		assertEquals("rmb-1", ((BlueprintResolvingState) start.transition(MONITOR)).getBlueprint().getPrimaryID());
	}

	@Test
	public void uninstallProfileRemovesSoftwareFolderAndProfile() throws Exception {
		ClientBlueprint docs = ClientBlueprintServices.getBlueprint("rmb-2", MONITOR);
		// A unique profile id, so the install cannot meet an existing profile.
		docs.setProfileID("docs-" + System.nanoTime());
		BlueprintLaunchState install = (BlueprintLaunchState) new BlueprintResolvingState(new LauncherFlow(new HashMap<>(), null), docs)
				.viaResolveBlueprint().transition(MONITOR);
		// Performing the launch plan installs rmb-2's docs, including docs/readme.txt, into the
		// install dir.
		assertTrue(install.getPlan().perform(install.getInstallDir(), install.getCacheDir(), MONITOR).isOK());
		assertTrue(new File(install.getInstallDir(), "docs/readme.txt").isFile());
		StartUninstallProfileTransition start = (StartUninstallProfileTransition) initial().viaStartUninstallProfile();
		start.setInstalledProfile(docs.getProfile());
		// Running the background operation unregisters the profile, so docs.getProfile() returns
		// null, and deletes its install folder.
		assertTrue(((PerformBackgroundableOperationState) start.transition(MONITOR)).getOperation().run(MONITOR).isOK());
		assertNull(docs.getProfile());
		assertFalse(install.getInstallDir().exists());
	}

	@Test
	public void uninstallPulseRemovesEveryProfileThenTheClientData() throws Exception {
		IProfile profile = ProfileFixture.install("id=rmb-1", Map.of(ProfileFixture.unit("any", "1.0.0"), Map.of()));
		// One file the uninstall must delete and one it must keep; createNewFile returns false
		// when a file already exists, which fails the test.
		assertTrue(new File(data, "credentials.properties").createNewFile() && new File(data, "config.ini").createNewFile());
		State state = initial().viaStartUninstallPulse().transition(MONITOR);
		// Warnings are accepted; only ERROR severity or worse fails.
		assertTrue(((PerformBackgroundableOperationState) state).getOperation().run(MONITOR).getSeverity() < IStatus.ERROR);
		// Afterwards no registered profile may still carry a blueprint id; the profile id is the
		// failure message.
		for (IProfile left : P2Provider.service(IProfileRegistry.class).getProfiles())
			assertNull(left.getProperty("pulse.blueprintid"), left.getProfileId());
		assertFalse(new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER)).exists());
		assertFalse(new File(data, "credentials.properties").exists());
		// credentials.properties is removed while config.ini stays.
		assertTrue(new File(data, "config.ini").exists());
	}
}
