/*
 * Builds the closing page after a successful install or update. The title is the install or update
 * text with the profile's branding title as {0}, and an optional profile label follows. The
 * message gets the title as {0} and the p2 profile's install folder as {1}. There is no way back;
 * Finish calls the state's launch and closes only when that did not end in error.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.state.SuccessLaunchBlueprintState;
import com.privavik.pulse2.client.launcher.ui.BlueprintLabel;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.text.MessageFormat;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.swt.widgets.Composite;

/**
 * Says that the profile's software was installed or updated; Finish
 * ("Launch") starts it and closes the window.
 */
public class SuccessLaunchBlueprintPage extends FinalFlowPage {

	public SuccessLaunchBlueprintState getSuccessLaunchBlueprintState() {
		return (SuccessLaunchBlueprintState) getState();
	}

	@Override
	public void createControl(Composite parent) {
		SuccessLaunchBlueprintState state = getSuccessLaunchBlueprintState();
		PropertyScope scope = state.getScope();
		String profileTitle = state.getBlueprint().getBranding().getTitle();
		setTitle(MessageFormat.format(PropertyServices.getStringProperty(state.isUpdate()
				? "com.privavik.pulse.launcher.success.update.title" //$NON-NLS-1$
				: "com.privavik.pulse.launcher.success.install.title", scope), profileTitle)); //$NON-NLS-1$
		setDescription(PropertyServices.getStringProperty("com.privavik.pulse.launcher.success.description", scope)); //$NON-NLS-1$

		Composite container = createContainer(parent);
		// The label appears unless the property is set to false; it defaults to true.
		if (PropertyServices.getProperty("com.privavik.pulse.launcher.show.blueprint", scope, true)) { //$NON-NLS-1$
			new BlueprintLabel(container).setBlueprint(state.getBlueprint());
		}

		IProfile profile = state.getBlueprint().getProfile();
		// Without a p2 profile, the folder argument is empty rather than null.
		String folder = profile == null ? "" : profile.getProperty(IProfile.PROP_INSTALL_FOLDER); //$NON-NLS-1$
		createMessage(container, MessageFormat.format(
				PropertyServices.getStringProperty("com.privavik.pulse.launcher.success.message", scope), //$NON-NLS-1$
				profileTitle, folder));
	}

	@Override
	public boolean canFlipToPreviousPage() {
		return false;
	}

	@Override
	public boolean performBack() {
		return false;
	}

	/** Launches the profile; the window closes when it started. */
	@Override
	public boolean performFinish() {
		IStatus status = getSuccessLaunchBlueprintState().launch();
		// Only an ERROR blocks closing: a warning or info status still returns true, so the window
		// closes without showing it.
		if (status.getSeverity() == IStatus.ERROR) {
			setErrorMessage(status.getMessage());
			LauncherUIActivator.getDefault().getLog().log(status);
			return false;
		}
		return true;
	}

	@Override
	public String getFinishButtonText() {
		// Falls back to "Launch" when the scope gives no label.
		return PropertyServices.getStringProperty("com.privavik.pulse.launcher.launch.button.label", getState() //$NON-NLS-1$
				.getScope(), "Launch"); //$NON-NLS-1$
	}
}
