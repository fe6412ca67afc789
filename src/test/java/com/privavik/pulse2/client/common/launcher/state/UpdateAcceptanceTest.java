/*
 * Walks the two update offers that resolving an installed profile can lead to: newer versions of
 * installed software, and a server blueprint that differs from the installed one. Profiles come
 * from ProfileFixture.install, which takes blueprint text and a map from units to their profile
 * properties. Each offer is declined, which leads to a LAUNCH plan, and accepted, which leads to
 * UPDATE_LAUNCH; the first test also performs the update plan and checks the installed file.
 */
package com.privavik.pulse2.client.common.launcher.state;

import static com.privavik.pulse2.client.common.launcher.ProfileFixture.MONITOR;
import static org.junit.jupiter.api.Assertions.*;

import com.privavik.pulse2.client.common.launcher.*;
import com.privavik.pulse2.client.common.launcher.model.*;
import com.privavik.pulse2.client.common.launcher.transition.*;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.launcher.ui.pages.UpdateBlueprintAcceptancePage;
import com.privavik.pulse2.client.launcher.ui.providers.SoftwareUpdatesFilter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.*;
import java.util.stream.Collectors;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.junit.jupiter.api.*;

public class UpdateAcceptanceTest {

	@BeforeAll
	public static void services() throws Exception {
		// Signs out and clears the client configuration property once for the whole class.
		ProfileFixture.signedOut();
		System.clearProperty("com.privavik.pulse.client.configuration");
	}

	private static State resolve(IProfile profile) throws Exception {
		// Reads the blueprint stored in the profile, then asks the server for its current version;
		// resolving that server version is what produces the update offers.
		ClientBlueprint server = ClientBlueprintServices.getBlueprint(ClientBlueprintServices.getBlueprint(profile, MONITOR), MONITOR);
		// A flow with no scope; the caller casts the result to the state it expects.
		return new BlueprintResolvingState(new LauncherFlow(new HashMap<>(), null), server).viaResolveBlueprint().transition(MONITOR);
	}

	@Test
	public void softwareUpdatesAreInstalledOrDeclined() throws Exception {
		// pulse.hello at 0.9.0, older than the 1.0.0 the offer proposes.
		IInstallableUnit old = ProfileFixture.unit("pulse.hello", "0.9.0");
		// Map.of() gives the unit no profile properties.
		UpdateSoftwareAcceptanceState offer = (UpdateSoftwareAcceptanceState) resolve(ProfileFixture.install("id=rmb-1", Map.of(old, Map.of())));
		SoftwareUpdate update = offer.getSoftwareUpdates().iterator().next();
		assertEquals("1.0.0", update.getNewIU().getVersion().toString());

		SoftwareUpdatesFilter filter = new SoftwareUpdatesFilter();
		// A hand-built update for a unit named lib; by default the filter passes the pulse.hello
		// update but hides this one until setOnlyFeatures(false).
		SoftwareUpdate dependency = new SoftwareUpdate("lib", SoftwareUpdateType.UPDATE, ProfileFixture.unit("lib", "1.0.0"), old);
		assertTrue(filter.select(null, null, update));
		assertFalse(filter.select(null, null, dependency));
		filter.setOnlyFeatures(false);
		assertTrue(filter.select(null, null, dependency));

		// Declining keeps the installed software and goes straight to a LAUNCH plan.
		assertEquals(LauncherOperation.LAUNCH, ((BlueprintLaunchState) offer.viaDeclineUpdates().transition(MONITOR)).getPlan().getOperation());

		AcceptSoftwareUpdatesTransition accept = offer.viaAcceptUpdates();
		accept.setAcceptedUpdates(offer.getSoftwareUpdates());
		// Accepting passes through a resolving-update state before the launch state; performing
		// that plan must put hello.sh into the install dir.
		BlueprintLaunchState launch = (BlueprintLaunchState) ((BlueprintResolvingUpdateState) accept.transition(MONITOR)).viaResolveUpdate().transition(MONITOR);
		assertEquals(LauncherOperation.UPDATE_LAUNCH, launch.getPlan().getOperation());
		assertTrue(launch.getPlan().perform(launch.getInstallDir(), launch.getCacheDir(), MONITOR).isOK());
		assertTrue(new File(launch.getInstallDir(), "hello.sh").isFile());
	}

	@Test
	public void changedBlueprintIsAcceptedOrDeclinedWithoutDropinRemovals() throws Exception {
		// The installed blueprint requires units old and dropin and launches hello.sh; dropin
		// carries the p2 dropins reconciler property. Against the server's rmb-1 this yields
		// adding pulse.hello and deleting both units.
		IProfile profile = ProfileFixture.install("id=rmb-1\nproperties.launch=hello.sh\nBASE.capability.0=org.eclipse.equinox.p2.iu|old|\n"
				+ "BASE.capability.1=org.eclipse.equinox.p2.iu|dropin|\n", Map.of(ProfileFixture.unit("old", "1.0.0"), Map.of(),
				ProfileFixture.unit("dropin", "1.0.0"), Map.of("org.eclipse.equinox.p2.reconciler.dropins", "true")));
		UpdateBlueprintAcceptanceState changed = (UpdateBlueprintAcceptanceState) resolve(profile);
		Set<SoftwareUpdate> updates = changed.getPlan().getUpdates();
		assertEquals(Set.of("ADD pulse.hello", "DELETE old", "DELETE dropin"), updates.stream().map(u -> u.getType() + " " + u.getId()).collect(Collectors.toSet()));
		// filterDropinRemovals is private, so it is called by reflection; it keeps two updates and
		// drops the removal of the dropin unit.
		Method filter = UpdateBlueprintAcceptancePage.class.getDeclaredMethod("filterDropinRemovals", Set.class, IProfile.class);
		filter.setAccessible(true);
		Set<?> shown = (Set<?>) filter.invoke(new UpdateBlueprintAcceptancePage(), updates, profile);
		assertTrue(shown.size() == 2 && !shown.toString().contains("dropin"));

		assertEquals(LauncherOperation.UPDATE_LAUNCH, ((BlueprintLaunchState) changed.viaAcceptUpdates().transition(MONITOR)).getPlan().getOperation());
		DeclineBlueprintUpdatesTransition later = changed.viaDeclineUpdates();
		// Declining with notifications kept still launches the installed software unchanged.
		later.setContinueNotifications(true);
		assertEquals(LauncherOperation.LAUNCH, ((BlueprintLaunchState) later.transition(MONITOR)).getPlan().getOperation());
		// Declining without further notifications records the decline against the blueprint, which
		// isDeclined then reports.
		later.setContinueNotifications(false);
		later.transition(MONITOR);
		assertTrue(DeclineBlueprintUpdatesTransition.isDeclined(changed.getBlueprint()));
	}
}
