/*
 * Test set-up helpers. signedOut starts the services once and signs the user out. It also points
 * the configuration system property at a new temp folder. unit builds a bare installable unit.
 * install creates a p2 profile in a new folder under the install root, then plans and performs the
 * install of the given root units without consulting any repository.
 */
package com.privavik.pulse2.client.common.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.launcher.ui.product.UninstallerInitializationCallback;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.*;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.*;
import org.eclipse.equinox.p2.metadata.*;
import org.eclipse.equinox.p2.planner.*;

/** Test set-up (not a test). */
public class ProfileFixture {

	public static final NullProgressMonitor MONITOR = new NullProgressMonitor();

	/**
	 * The services start only once per JVM. The user is reset to anonymous on every call. The
	 * configuration property is set process-wide and is not restored afterwards.
	 */
	public static File signedOut() throws Exception {
		if (!PulseServices.isInitialized())
			PulseServices.initialize(new UninstallerInitializationCallback());
		PulseServices.getInstance().setUser(null, null);
		File dir = Files.createTempDirectory("client").toFile();
		System.setProperty("com.privavik.pulse.client.configuration", dir.getPath());
		return dir;
	}

	public static IInstallableUnit unit(String id, String version) {
		MetadataFactory.InstallableUnitDescription unit = new MetadataFactory.InstallableUnitDescription();
		unit.setId(id);
		unit.setVersion(Version.create(version));
		// The unit provides its own id and version. This lets the requirement that request.add
		// places on it be matched.
		unit.addProvidedCapabilities(List.of(MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, Version.create(version))));
		return MetadataFactory.createInstallableUnit(unit);
	}

	public static IProfile install(String blueprint, Map<IInstallableUnit, Map<String, String>> roots) throws Exception {
		// nanoTime keeps the profile id and folder unique across calls.
		String id = "fixture-" + System.nanoTime();
		File dir = new File(LauncherProvisioningPlan.getInstallRoot(new SystemOverrideScope()), id);
		// mkdirs returns false for an existing folder, so the assertion also stops two installs
		// from sharing one.
		assertTrue(dir.mkdirs() && new File(dir, "data.txt").createNewFile());
		IProfile profile = P2Provider.service(IProfileRegistry.class).addProfile(id, Map.of(IProfile.PROP_INSTALL_FOLDER,
				dir.getPath(), IProfile.PROP_CACHE, dir.getPath(), ClientBlueprintServices.PROFILE_BLUEPRINT, blueprint,
				ClientBlueprintServices.PROFILE_BLUEPRINT_ID, ClientBlueprintServices.parse(blueprint).getPrimaryID()));
		IPlanner planner = P2Provider.service(IPlanner.class);
		IProfileChangeRequest request = planner.createChangeRequest(profile);
		roots.forEach((unit, properties) -> {
			request.add(unit);
			// Every given unit is marked as a profile root. Its extra properties are set
			// afterwards, so a map entry with the same key replaces the mark.
			request.setInstallableUnitProfileProperty(unit, IProfile.PROP_PROFILE_ROOT_IU, "true");
			properties.forEach((key, value) -> request.setInstallableUnitProfileProperty(unit, key, value));
		});
		ProvisioningContext context = new ProvisioningContext(P2Provider.getAgent());
		// With empty repository lists, the planner can only use the units passed as extra units.
		context.setMetadataRepositories(new URI[0]);
		context.setArtifactRepositories(new URI[0]);
		context.setExtraInstallableUnits(new ArrayList<>(roots.keySet()));
		IProvisioningPlan plan = planner.getProvisioningPlan(request, context, MONITOR);
		// Both the plan and its execution must succeed. Only after that is the profile read back
		// from the registry.
		assertTrue(plan.getStatus().isOK() && P2Provider.service(IEngine.class).perform(plan, MONITOR).isOK());
		return P2Provider.service(IProfileRegistry.class).getProfile(id);
	}
}
