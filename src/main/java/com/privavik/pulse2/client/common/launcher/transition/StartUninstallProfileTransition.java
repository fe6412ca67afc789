/*
 * Builds the uninstall of one installed p2 profile and hands it to a state that runs it as a
 * backgroundable operation. Without a profile it returns a fatal error state, whose title and
 * message come from launcher properties. Otherwise it looks up the profile's blueprint and picks a
 * display name. That name goes into the title and description of an UninstallOperation whose only
 * target is the profile's id. setInstalledProfile must be called before transition.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.UninstallOperation;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorDetails;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorState;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.launcher.state.PerformBackgroundableOperationState;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.text.MessageFormat;
import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * The start of the uninstaller for one installed profile: its removal runs
 * while the page shows the progress.
 */
public class StartUninstallProfileTransition extends AbstractTransition {

	private IProfile profile;

	public StartUninstallProfileTransition(InitialState source) {
		super(source);
	}

	public void setInstalledProfile(IProfile profile) {
		this.profile = profile;
	}

	@Override
	public State transition(IProgressMonitor monitor) {
		PropertyScope scope = getSource().getScope();
		// A null profile means there is nothing installed to remove; the same message serves as
		// both short and long text and as the error status.
		if (profile == null) {
			String title = PropertyServices.getStringProperty("com.privavik.pulse.launcher.uninstall.not.installed.title", scope); //$NON-NLS-1$
			String message = PropertyServices.getStringProperty("com.privavik.pulse.launcher.uninstall.not.installed.message", scope); //$NON-NLS-1$
			return new FatalErrorState(getSource().getFlow(), scope, new FatalErrorDetails(null, title, message, message,
					AuthenticateTransition.error(message)));
		}
		// The blueprint may come back null, as the check below allows, and the operation is still
		// built with it.
		ClientBlueprint blueprint = ClientBlueprintServices.getBlueprint(profile, monitor);
		String name = profile.getProperty(LauncherProvisioningPlan.PROP_BRANDING_TITLE);
		// The name is picked in order: the branding title stored on the profile, then the
		// blueprint's branding title, then the raw profile id. For example, a profile with no
		// stored title and no blueprint is named by its id.
		if (name == null) {
			name = blueprint != null ? blueprint.getBranding().getTitle() : profile.getProfileId();
		}
		// MessageFormat fills the name in as the first argument of each text pattern. The
		// single-element list limits the removal to this profile, and false is passed where the
		// Pulse-wide uninstall passes true.
		UninstallOperation operation = new UninstallOperation(blueprint,
				MessageFormat.format(PropertyServices.getStringProperty("com.privavik.pulse.launcher.uninstall.profile.title", scope), name), //$NON-NLS-1$
				MessageFormat.format(PropertyServices.getStringProperty("com.privavik.pulse.launcher.uninstall.profile.description", scope), name), //$NON-NLS-1$
				scope, Collections.singletonList(profile.getProfileId()), false, getSource());
		return new PerformBackgroundableOperationState(getSource().getFlow(), scope, operation, null);
	}
}
