/*
 * Builds the uninstall of Pulse as a whole. It collects the ids of every registered p2 profile
 * that carries a blueprint id property. It then wraps them in an UninstallOperation titled with
 * the product name and returns a state that runs that operation. No blueprint is passed, and the
 * boolean is true, where the single-profile uninstall passes false.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.UninstallOperation;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.launcher.state.PerformBackgroundableOperationState;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.maynstall.common.util.DeploymentDefaults;

/**
 * The start of the uninstaller for Pulse itself: every installed Pulse profile
 * (a registered p2 profile carrying a blueprint id) is removed, then the
 * client's data.
 */
public class StartUninstallPulseTransition extends AbstractTransition {

	public StartUninstallPulseTransition(InitialState source) {
		super(source);
	}

	@Override
	public State transition(IProgressMonitor monitor) {
		PropertyScope scope = getSource().getScope();
		List<String> profiles = new ArrayList<>();
		for (IProfile profile : P2Provider.service(IProfileRegistry.class).getProfiles()) {
			// Only profiles with the blueprint id property are listed; other profiles in the
			// registry are left alone. If none qualify, the list stays empty and the operation is
			// still built.
			if (profile.getProperty(ClientBlueprintServices.PROFILE_BLUEPRINT_ID) != null) {
				profiles.add(profile.getProfileId());
			}
		}
		// The product name is filled into both the title and the description patterns below.
		String product = DeploymentDefaults.getProductName();
		UninstallOperation operation = new UninstallOperation(null,
				MessageFormat.format(PropertyServices.getStringProperty("com.privavik.pulse.launcher.uninstall.pulse.title", scope), product), //$NON-NLS-1$
				MessageFormat.format(PropertyServices.getStringProperty("com.privavik.pulse.launcher.uninstall.pulse.description", scope), product), //$NON-NLS-1$
				scope, profiles, true, getSource());
		return new PerformBackgroundableOperationState(getSource().getFlow(), scope, operation, null);
	}
}
