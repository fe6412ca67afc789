package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.transition.AbstractTransition;
import com.privavik.pulse2.client.common.launcher.transition.ConfigureInstallationTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.properties.PropertyServices;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The user chooses the install folder and the common software folder of a
 * profile about to be installed.
 */
public class InstallationSetupState extends State {

	private final BlueprintLaunchState launchState;

	public InstallationSetupState(LauncherFlow flow, BlueprintLaunchState launchState) {
		super(flow, launchState.getScope());
		this.launchState = launchState;
	}

	public AbstractTransition viaBack() {
		return new AbstractTransition(this) {
			@Override
			public State transition(IProgressMonitor monitor) {
				return launchState;
			}
		};
	}

	public ConfigureInstallationTransition viaConfigureInstallation() {
		return new ConfigureInstallationTransition(this);
	}

	/** Fixed once the profile is installed, or by the setting {@code com.privavik.pulse.client.install.dir.fixed}. */
	public boolean isInstallDirFixed() {
		return launchState.getPlan().isInstalled()
				|| PropertyServices.getBooleanProperty("com.privavik.pulse.client.install.dir.fixed", getScope(), false); //$NON-NLS-1$
	}

	/** Fixed once the profile is installed, or by the setting {@code com.privavik.pulse.client.cache.dir.fixed}. */
	public boolean isCacheDirFixed() {
		return launchState.getPlan().isInstalled()
				|| PropertyServices.getBooleanProperty("com.privavik.pulse.client.cache.dir.fixed", getScope(), false); //$NON-NLS-1$
	}

	public LauncherProvisioningPlan getPlan() {
		return launchState.getPlan();
	}

	public ClientBlueprint getBlueprint() {
		return launchState.getBlueprint();
	}

	public File getInstallDir() {
		return launchState.getInstallDir();
	}

	public File getCacheDir() {
		return launchState.getCacheDir();
	}
}
