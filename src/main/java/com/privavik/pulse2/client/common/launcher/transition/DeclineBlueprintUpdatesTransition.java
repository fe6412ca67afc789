package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintLaunchState;
import com.privavik.pulse2.client.common.launcher.state.UpdateBlueprintAcceptanceState;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.common.util.PropertiesFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Don't update the profile to the server's blueprint now: the installed
 * profile is launched unchanged. With continued notifications ("remind me
 * later") the user is asked again next time; without, the server's current
 * version of the blueprint is remembered as declined for that profile.
 */
public class DeclineBlueprintUpdatesTransition extends AbstractTransition {

	/** In the configuration directory: profile id = fingerprint of the declined server blueprint. */
	private static final String DECLINED_FILE = "declined-blueprint-updates.properties"; //$NON-NLS-1$

	private static final String PLUGIN_ID = "com.privavik.pulse2.client.common.provisioning"; //$NON-NLS-1$
	private static final Logger LOGGER = Logger.getLogger(DeclineBlueprintUpdatesTransition.class.getName());

	private boolean continueNotifications = true;

	public DeclineBlueprintUpdatesTransition(UpdateBlueprintAcceptanceState source) {
		super(source);
	}

	/**
	 * @param continueNotifications true: ask again next time; false: do not ask
	 *                              again for this version of the blueprint
	 */
	public void setContinueNotifications(boolean continueNotifications) {
		this.continueNotifications = continueNotifications;
	}

	@Override
	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException, ProvisioningPlanningException, BadUpdateSiteException {
		UpdateBlueprintAcceptanceState source = (UpdateBlueprintAcceptanceState) getSource();
		ClientBlueprint server = source.getBlueprint();
		IProfile profile = server.getProfile();
		ClientBlueprint installed = profile == null ? null : ClientBlueprintServices.getBlueprint(profile, monitor);
		if (installed == null) {
			throw new TransitionFailedException(new Status(IStatus.ERROR, PLUGIN_ID,
					"The profile " + server.getProfileID() + " is not installed; it cannot be launched unchanged.")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		remember(server, !continueNotifications);
		// the installed blueprint asks for what is installed; unreadable sites do not matter for a launch
		LauncherProvisioningPlan plan = LauncherProvisioningPlan.resolve(installed, null, true, monitor);
		return new BlueprintLaunchState(source.getFlow(), installed, plan);
	}

	/**
	 * @return whether the user asked not to be told again about this version
	 *         of the server's blueprint for its installed profile
	 */
	public static boolean isDeclined(ClientBlueprint server) {
		String fingerprint = PropertiesFiles.load(getFile()).getProperty(server.getProfileID());
		return fingerprint != null && fingerprint.equals(fingerprint(server));
	}

	private static synchronized void remember(ClientBlueprint server, boolean declined) {
		File file = getFile();
		Properties properties = PropertiesFiles.load(file);
		if (declined) {
			properties.setProperty(server.getProfileID(), fingerprint(server));
		} else if (properties.remove(server.getProfileID()) == null) {
			return;
		}
		try {
			PropertiesFiles.store(properties, file, "Blueprint updates the user declined"); //$NON-NLS-1$
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Cannot remember the declined update in " + file, e); //$NON-NLS-1$
		}
	}

	private static File getFile() {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), DECLINED_FILE);
	}

	private static String fingerprint(ClientBlueprint blueprint) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256") //$NON-NLS-1$
					.digest(ClientBlueprintServices.serialize(blueprint).getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is not available", e); //$NON-NLS-1$
		}
	}
}
