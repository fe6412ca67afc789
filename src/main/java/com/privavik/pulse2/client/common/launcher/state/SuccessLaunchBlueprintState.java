package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * A profile has been installed or updated; the user may launch it now.
 */
public class SuccessLaunchBlueprintState extends State {

	private final ClientBlueprint blueprint;
	private final LauncherOperation operation;

	/**
	 * @param operation what was done (INSTALL or UPDATE)
	 */
	public SuccessLaunchBlueprintState(LauncherFlow flow, ClientBlueprint blueprint, LauncherOperation operation) {
		super(flow, BlueprintResolvingState.scopeOf(flow, blueprint));
		this.blueprint = blueprint;
		this.operation = operation;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	/** @return whether the operation updated an installed profile (else it installed it) */
	public boolean isUpdate() {
		return operation == LauncherOperation.UPDATE || operation == LauncherOperation.UPDATE_LAUNCH;
	}

	/** Starts the installed profile's program. */
	public IStatus launch() {
		IProfile profile = blueprint.getProfile();
		String folder = profile == null ? null : profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
		if (folder == null) {
			return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.provisioning", //$NON-NLS-1$
					blueprint.getBranding().getTitle() + " is not installed"); //$NON-NLS-1$
		}
		return BlueprintLaunchState.startProgram(blueprint, new File(folder));
	}
}
