/*
 * Drives the launcher's start-up steps without a window. A PulseApplicationProvisioner is
 * initialized from an update site on the server named by a system property, shared, and used to
 * initialize PulseServices. An install run is then awaited, and the launcher profile and scope
 * properties are checked. The second test points the server URL at a port with nothing listening
 * and expects offline behaviour: property loading fails, commands throw CoreException, error
 * reports return null, and a saved blueprint is queued. Both tests restore the properties and
 * profile they change in finally blocks.
 */
package com.privavik.pulse2.client.launcher.ui.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.model.BrandingServices;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReportType;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReporterService;
import com.privavik.pulse2.client.common.provisioning.internal.InitializeMaynstallSession;
import com.privavik.pulse2.client.installer.ui.application.PulseApplicationProvisioner;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.model.properties.InstallerScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.junit.jupiter.api.Test;

/** The start-up sequence of LauncherApplication, as far as it goes without a window. */
public class StartupSequenceTest {

	/**
	 * This scope is named by the product id and is shared by the initialization callbacks and the
	 * property lookups in both tests.
	 */
	private final InstallerScope scope = new InstallerScope(BrandingServices.getProductId());

	@Test
	public void startsAgainstTheServerAndChecksTheLauncherProfile() throws Exception {
		PulseApplicationProvisioner app = new PulseApplicationProvisioner();
		String site = System.getProperty("com.privavik.pulse.server.url") + "site";
		// The property is set before initialize, the same order the second provisioner further
		// down depends on.
		System.setProperty(PulseApplicationProvisioner.UPDATE_SITE_PROPERTY, site);
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		File folder = Files.createTempDirectory("launcher").toFile();
		// A profile flagged as an install profile, with a new temp folder as its install folder,
		// is registered. The test expects the provisioner to report this profile as its launcher
		// profile.
		registry.addProfile("startup.test.launcher", Map.of("pulse.install.profile", "true",
				IProfile.PROP_INSTALL_FOLDER, folder.getPath()));
		try {
			app.initialize(null);
			PulseApplicationProvisioner.setSharedInstance(app);
			InitializeMaynstallSession.initialize();
			PulseServices.initialize(new PulseInitializationCallback(app.getDefinition(), false,
					new NullProgressMonitor(), scope));
			assertTrue(PulseServices.isInitialized());
			assertFalse(PulseServices.getInstance().isOffline());

			// the launcher's profile has nothing older than its update site: the start goes on
			app.install("Update", "Update failed", new NullProgressMonitor(), false, false, false);
			// The loop waits for the install by polling isRunning every 20 ms and has no time
			// limit.
			while (app.isRunning()) {
				Thread.sleep(20);
			}
			assertEquals(IApplication.EXIT_OK, app.getReturnValue());
			assertEquals("startup.test.launcher", app.getLauncherProfile().getProfileId());

			assertTrue(PropertyServices.loadPropertiesForScope(new SystemOverrideScope()));
			assertTrue(PropertyServices.loadPropertiesForScope(scope));
			assertEquals("Pulse Explorer",
					PropertyServices.getStringProperty("com.privavik.pulse.launcher.dialog.title", scope, null));

			// a local update site may be a Windows path with a drive letter
			System.setProperty(PulseApplicationProvisioner.UPDATE_SITE_PROPERTY, "C:\\Pulse\\site");
			// A drive-letter path must give a file URI, not one whose scheme is read as the letter
			// C.
			PulseApplicationProvisioner local = new PulseApplicationProvisioner();
			local.initialize(null);
			assertEquals("file", local.getDefinition().getUpdateSite().getScheme());
		} finally {
			registry.removeProfile("startup.test.launcher");
			System.clearProperty(PulseApplicationProvisioner.UPDATE_SITE_PROPERTY);
		}
	}

	@Test
	public void anUnreachableServerMeansOfflineNotAnException() throws Exception {
		String url = System.getProperty(PulseServices.SERVER_URL_PROPERTY);
		int port;
		// Binding to port 0 picks a free port, and closing the socket at once leaves nothing
		// listening there, so connections are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty(PulseServices.SERVER_URL_PROPERTY, "http://127.0.0.1:" + port + "/");
		try {
			PulseServices.initialize(new PulseInitializationCallback(new PulseApplicationProvisioner.Definition("test",
					"pulse.launcher", null), false, new NullProgressMonitor(), scope));
			assertTrue(PulseServices.getInstance().isOffline());
			// LauncherApplication shows "Failure contacting Pulse server" when this is false
			assertFalse(PropertyServices.loadPropertiesForScope(new SystemOverrideScope()));
			CoreException e = assertThrows(CoreException.class,
					() -> PulseServices.getInstance().call("login", args("email", "alice@example.com")));
			assertEquals(PulseServices.CONNECTION_FAILURE, e.getStatus().getMessage());
			// While offline, report must return null rather than a report id.
			assertNull(ErrorReporterService.report(ErrorReportType.INSTALLFAILED, "offline", Status.CANCEL_STATUS, null));

			// offline, a saved profile is queued, keeping every character of its title
			ClientBlueprint queued = new ClientBlueprint("rmb-queue-test", 1, new HashMap<>());
			// The en dash and the omega lie outside ISO-8859-1, so this title shows whether the
			// queue keeps characters beyond Latin-1.
			queued.load(ClientBlueprintRequirementScope.BASE, new ClientBlueprintBranding("Outils \u2013 \u03a9", ""));
			ClientBlueprintServices.save(queued);
			try {
				assertEquals("Outils \u2013 \u03a9",
						ClientBlueprintServices.getQueuedBlueprint("rmb-queue-test").getBranding().getTitle());
			} finally {
				// The queue file is deleted even when the assertion fails, so no later run finds
				// this blueprint queued.
				ClientBlueprintServices.getQueueFile("rmb-queue-test").delete();
			}
		} finally {
			System.setProperty(PulseServices.SERVER_URL_PROPERTY, url);
			// Initializing again against the restored URL, with a beforeConnect that returns true,
			// must bring the services back online, which the final assertion checks.
			PulseServices.initialize(new UninstallerInitializationCallback() {
				public boolean beforeConnect(String serverURL) {
					return true;
				}
			});
		}
		assertFalse(PulseServices.getInstance().isOffline());
	}

	/**
	 * Pairs the arguments as key, value, key, value; for example, args("email", "x") gives
	 * email=x. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	static Properties args(String... keysAndValues) {
		Properties p = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return p;
	}
}
