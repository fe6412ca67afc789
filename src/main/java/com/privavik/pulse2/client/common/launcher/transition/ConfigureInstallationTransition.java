/*
 * Turns the folder texts entered on the installation setup page into the install and cache folders
 * of a new launch summary state. Each text is optional: a blank or unset text keeps the setup
 * state's current folder, and any other text, once trimmed, must be an absolute path. The setup's
 * flow, blueprint and plan are carried over unchanged.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintLaunchState;
import com.privavik.pulse2.client.common.launcher.state.InstallationSetupState;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Back to the launch summary with the folders the user chose.
 */
public class ConfigureInstallationTransition extends AbstractTransition {

	/**
	 * Null until set, which keeps the setup's current folder.
	 */
	private String installDirectory;
	private String cacheDirectory;

	public ConfigureInstallationTransition(InstallationSetupState source) {
		super(source);
	}

	public void setInstallDirectory(String installDirectory) {
		this.installDirectory = installDirectory;
	}

	public void setCacheDirectory(String cacheDirectory) {
		this.cacheDirectory = cacheDirectory;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		InstallationSetupState setup = (InstallationSetupState) getSource();
		// The install folder is checked first, so when both texts are invalid only the install
		// error is reported.
		File install = toFolder(installDirectory, setup.getInstallDir());
		File cache = toFolder(cacheDirectory, setup.getCacheDir());
		return new BlueprintLaunchState(setup.getFlow(), setup.getBlueprint(), setup.getPlan(), install, cache);
	}

	private static File toFolder(String chosen, File current) throws TransitionFailedException {
		// Example: a text of "   " returns the current folder unchanged.
		if (chosen == null || chosen.trim().length() == 0) {
			return current;
		}
		// Example: " /opt/app " gives /opt/app, while "app" is relative and fails. The error
		// message quotes the untrimmed text, and whether the folder exists is not checked.
		File folder = new File(chosen.trim());
		if (!folder.isAbsolute()) {
			throw new TransitionFailedException(new Status(IStatus.ERROR,
					"com.privavik.pulse2.client.common.provisioning", "Not an absolute folder: " + chosen)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return folder;
	}
}
