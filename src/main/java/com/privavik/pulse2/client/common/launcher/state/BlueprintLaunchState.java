package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.IBackgroundableAware;
import com.privavik.pulse2.client.common.launcher.IInstallCompleteListener;
import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.transition.AbstractTransition;
import com.privavik.pulse2.client.common.launcher.transition.BackgroundableOperationTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * A resolved blueprint ready to be installed, updated or launched, with the
 * folders it goes to.
 */
public class BlueprintLaunchState extends State {

	private static final String PLUGIN_ID = "com.privavik.pulse2.client.common.provisioning"; //$NON-NLS-1$

	private final ClientBlueprint blueprint;
	private final LauncherProvisioningPlan plan;
	private final File installDir;
	private final File cacheDir;

	public BlueprintLaunchState(LauncherFlow flow, ClientBlueprint blueprint, LauncherProvisioningPlan plan) {
		this(flow, blueprint, plan, null, null);
	}

	/**
	 * @param installDir the chosen install folder, or null for the plan's
	 * @param cacheDir   the chosen common software folder, or null for the
	 *                   plan's
	 */
	public BlueprintLaunchState(LauncherFlow flow, ClientBlueprint blueprint, LauncherProvisioningPlan plan,
			File installDir, File cacheDir) {
		super(flow, BlueprintResolvingState.scopeOf(flow, blueprint));
		this.blueprint = blueprint;
		this.plan = plan;
		this.installDir = installDir;
		this.cacheDir = cacheDir;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public LauncherProvisioningPlan getPlan() {
		return plan;
	}

	public File getInstallDir() {
		return installDir != null ? installDir : plan.getInstallDir();
	}

	public File getCacheDir() {
		return cacheDir != null ? cacheDir : plan.getCacheDir();
	}

	/** Back to the profile's software while it has changes not installed yet, else to the profile list. */
	public AbstractTransition viaBack() {
		return new AbstractTransition(this) {
			@Override
			public State transition(IProgressMonitor monitor) {
				if (blueprint.determineUnappliedChanges().hasDifferences()) {
					return new BlueprintSoftwareDetailsState(getFlow(), blueprint);
				}
				return new BlueprintSelectionState(getFlow(), getFlow().getScope());
			}
		};
	}

	public AbstractTransition viaSetupInstallation() {
		return new AbstractTransition(this) {
			@Override
			public State transition(IProgressMonitor monitor) {
				return new InstallationSetupState(getFlow(), BlueprintLaunchState.this);
			}
		};
	}

	public BackgroundableOperationTransition viaBackgroundableOperation() {
		return new BackgroundableOperationTransition(this);
	}

	/** @return the listener a host put into the flow's context (key: IInstallCompleteListener.class), or null */
	public IInstallCompleteListener getInstallCompleteListener() {
		return (IInstallCompleteListener) getFlow().getContext().get(IInstallCompleteListener.class);
	}

	/** The launcher keeps no operation running after its window closes. */
	public IBackgroundableAware getBackgroundableAware() {
		return null;
	}

	/**
	 * Carries out the plan: installs or updates the software into the p2
	 * profile (registering it with the chosen folders when new), then starts
	 * the profile's program when the operation launches.
	 */
	public IStatus launch(IProgressMonitor monitor) throws ProvisioningPlanningException {
		SubMonitor sub = SubMonitor.convert(monitor, 100);
		File folder = getInstallDir();
		if (plan.changesProfile()) {
			IStatus status = plan.perform(folder, getCacheDir(), sub.split(90));
			if (status.getSeverity() == IStatus.ERROR || status.getSeverity() == IStatus.CANCEL) {
				return status;
			}
			IProfile profile = blueprint.getProfile();
			if (profile != null && profile.getProperty(IProfile.PROP_INSTALL_FOLDER) != null) {
				folder = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
			}
		}
		sub.setWorkRemaining(10);
		if (!plan.getOperation().launches()) {
			return Status.OK_STATUS;
		}
		return startProgram(blueprint, folder);
	}

	/**
	 * Starts the blueprint's program (its launch command, relative to the
	 * install folder) in the install folder; does not wait for it.
	 */
	public static IStatus startProgram(ClientBlueprint blueprint, File installDir) {
		String command = blueprint.getLaunchCommand();
		if (command == null || command.trim().length() == 0) {
			return new Status(IStatus.ERROR, PLUGIN_ID, blueprint.getBranding().getTitle()
					+ " names no program to launch"); //$NON-NLS-1$
		}
		File program = new File(installDir, command.trim());
		if (!program.isFile()) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "The program " + program + " is not installed"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		List<String> commandLine = new ArrayList<>();
		if (!program.canExecute() && program.getName().endsWith(".sh")) { //$NON-NLS-1$
			commandLine.add("/bin/sh"); //$NON-NLS-1$
		}
		commandLine.add(program.getAbsolutePath());
		try {
			new ProcessBuilder(commandLine).directory(installDir).redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			Logger.getLogger(BlueprintLaunchState.class.getName()).info("Launched " + commandLine); //$NON-NLS-1$
			return Status.OK_STATUS;
		} catch (IOException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Could not start " + program + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
