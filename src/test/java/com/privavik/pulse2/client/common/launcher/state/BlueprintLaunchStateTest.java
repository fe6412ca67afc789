package com.privavik.pulse2.client.common.launcher.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.transition.ConfigureInstallationTransition;
import com.privavik.pulse2.client.common.p2.PulseSizing;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.junit.jupiter.api.Test;

/** Resolving, installing and launching a profile with p2 against the test update site. */
public class BlueprintLaunchStateTest {

	private static final NullProgressMonitor MONITOR = new NullProgressMonitor();
	/**
	 * "site" is appended directly, so the server URL property must end with '/'.
	 */
	private static final URI SITE = URI.create(System.getProperty("com.privavik.pulse.server.url") + "site");
	/**
	 * Seeded from the clock so that profile ids differ between runs that share the p2 profile
	 * registry. For example, 1234567 ms gives 34567, so the first id is rmb-934567.
	 */
	private static int next = (int) (System.currentTimeMillis() % 100000);

	/** A profile requiring the unit from the given sites, launching hello.sh. */
	private static ClientBlueprint blueprint(String unit, URI... sites) {
		// Capability lines read namespace|id|version range|, and the range [1.0.0,2.0.0) accepts
		// any 1.x. Sites are numbered from 0 in the order given.
		StringBuilder text = new StringBuilder("id=rmb-" + (900000 + next++)
				+ "\nrealm=9\nbranding.title=Hello Test\nproperties.launch=hello.sh\n"
				+ "BASE.capability.0=org.eclipse.equinox.p2.iu|" + unit + "|[1.0.0,2.0.0)|\n");
		for (int i = 0; i < sites.length; i++) {
			text.append("BASE.site.").append(i).append("=Site ").append(i).append('|').append(sites[i]).append('\n');
		}
		return ClientBlueprintServices.parse(text.toString());
	}

	/**
	 * Without bad sites, the continue transition is taken: unreadable sites are left out and
	 * recorded as ignored instead of failing with BadUpdateSiteException.
	 */
	private static State resolve(ClientBlueprint blueprint, boolean withoutBadSites) throws Exception {
		BlueprintResolvingState resolving = new BlueprintResolvingState(
				new LauncherFlow(new HashMap<>(), new SystemOverrideScope()), blueprint);
		return (withoutBadSites ? resolving.viaContinueResolveBlueprint() : resolving.viaResolveBlueprint())
				.transition(MONITOR);
	}

	@Test
	public void installIntoChosenFolderThenLaunch() throws Exception {
		// The old install root is kept so that the finally block can restore it or clear it.
		String oldRoot = System.getProperty(LauncherProvisioningPlan.INSTALL_ROOT);
		File root = Files.createTempDirectory("pulse-installs").toFile();
		System.setProperty(LauncherProvisioningPlan.INSTALL_ROOT, root.getPath());
		ClientBlueprint blueprint = blueprint("pulse.hello", SITE);
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		try {
			BlueprintLaunchState launch = (BlueprintLaunchState) resolve(blueprint, false);
			LauncherProvisioningPlan plan = launch.getPlan();
			assertEquals(LauncherOperation.INSTALL_LAUNCH, plan.getOperation());
			// With nothing configured, a profile installs into a folder named after its profile id
			// below the install root.
			assertEquals(new File(root, blueprint.getProfileID()), launch.getInstallDir());
			assertEquals(Set.of("pulse.hello", "pulse.hello.lib"), plan.getDetails(MONITOR).getAdditions()
					.query(QueryUtil.ALL_UNITS, null).stream().map(u -> u.getId()).collect(Collectors.toSet()));
			PulseSizing sizing = plan.getSizing(launch.getCacheDir());
			// The disk size is the sum of the two zip artifacts, 220 + 169 = 389 bytes. The
			// download size can be anything from 0 up to that.
			assertEquals(220 + 169, sizing.getDiskSize()); // the two zip artifacts
			assertTrue(sizing.getDlSize() >= 0 && sizing.getDlSize() <= sizing.getDiskSize());

			// Configure: a relative folder is refused, an absolute one is taken
			InstallationSetupState setup = (InstallationSetupState) launch.viaSetupInstallation().transition(MONITOR);
			assertFalse(setup.isInstallDirFixed());
			ConfigureInstallationTransition configure = setup.viaConfigureInstallation();
			configure.setInstallDirectory("relative/folder");
			// A relative install folder fails the transition, and the same transition can then be
			// set again and retried.
			assertThrows(TransitionFailedException.class, () -> configure.transition(MONITOR));
			File chosen = new File(root, "chosen");
			configure.setInstallDirectory(chosen.getPath());
			configure.setCacheDirectory(new File(root, "common").getPath());
			launch = (BlueprintLaunchState) configure.transition(MONITOR);
			assertEquals(chosen, launch.getInstallDir());

			// install only (as when the success page offers Launch afterwards)
			launch.getPlan().setOperation(LauncherOperation.INSTALL);
			IStatus installed = launch.launch(MONITOR);
			assertTrue(installed.isOK(), installed.toString());
			assertTrue(new File(chosen, "hello.sh").canExecute());
			assertTrue(new File(chosen, "lib/hello-lib.txt").isFile());
			assertFalse(new File(chosen, "launched.txt").exists());
			IProfile profile = registry.getProfile(blueprint.getProfileID());
			assertEquals(chosen.getAbsolutePath(), profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
			assertEquals(blueprint.getPrimaryID(), profile.getProperty(ClientBlueprintServices.PROFILE_BLUEPRINT_ID));
			assertEquals("Hello Test", profile.getProperty(LauncherProvisioningPlan.PROP_BRANDING_TITLE));
			assertEquals(blueprint.getPrimaryID(), ClientBlueprintServices.getBlueprint(profile, MONITOR).getPrimaryID());

			// installed and unchanged: launched as it is
			launch = (BlueprintLaunchState) resolve(blueprint, false);
			assertEquals(LauncherOperation.LAUNCH, launch.getPlan().getOperation());
			assertFalse(launch.getPlan().hasUpdates());
			assertTrue(launch.launch(MONITOR).isOK());
			File launched = new File(chosen, "launched.txt");
			// The launched program runs on its own, so the test polls for up to 100 × 100 ms = 10
			// s until launched.txt appears.
			for (int i = 0; i < 100 && !launched.isFile(); i++) {
				Thread.sleep(100);
			}
			assertTrue(launched.isFile());
		} finally {
			// The profile is removed before its files. Reverse path order deletes children before
			// their parents, since a directory is only deleted once it is empty.
			registry.removeProfile(blueprint.getProfileID());
			try (Stream<Path> files = Files.walk(root.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
			if (oldRoot != null) {
				System.setProperty(LauncherProvisioningPlan.INSTALL_ROOT, oldRoot);
			} else {
				System.clearProperty(LauncherProvisioningPlan.INSTALL_ROOT);
			}
		}
	}

	@Test
	public void unreadableSiteIsReportedThenLeftOut() throws Exception {
		// A file URI that does not exist, so reading that site fails.
		URI missing = new File(System.getProperty("pulse.test.data"), "no-such-site").toURI();
		ClientBlueprint blueprint = blueprint("pulse.hello", SITE, missing);
		// The first resolve names only the unreadable site. Resolving again without bad sites
		// still plans an install from the good site.
		BadUpdateSiteException bad = assertThrows(BadUpdateSiteException.class, () -> resolve(blueprint, false));
		assertEquals(Set.of(missing), bad.getErrors().keySet());
		BlueprintLaunchState launch = (BlueprintLaunchState) resolve(blueprint, true);
		assertEquals(LauncherOperation.INSTALL_LAUNCH, launch.getPlan().getOperation());
		assertEquals(Set.of(missing), launch.getPlan().getIgnoredSites().keySet());
	}

	@Test
	public void unitNoSiteHasFailsPlanning() {
		ProvisioningPlanningException e = assertThrows(ProvisioningPlanningException.class,
				() -> resolve(blueprint("pulse.nothere", SITE), false));
		assertEquals(IStatus.ERROR, e.getStatus().getSeverity());
		assertTrue(messages(e.getStatus()).contains("pulse.nothere"), messages(e.getStatus()));
	}

	/**
	 * Joins the messages of the whole status tree, depth first and one per line, so that a unit id
	 * at any depth is found.
	 */
	private static String messages(IStatus status) {
		StringBuilder text = new StringBuilder(status.getMessage()).append('\n');
		for (IStatus child : status.getChildren()) {
			text.append(messages(child));
		}
		return text.toString();
	}
}
