package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintLaunchState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingUpdateState;
import com.privavik.pulse2.client.common.launcher.state.UpdateBlueprintAcceptanceState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Resolves an installed blueprint with the accepted software updates (with
 * the readable update sites). The result goes to the install summary; when
 * the blueprint itself also asks for other software (not shown to the user
 * yet), those changes are shown first.
 */
public class ResolveUpdateTransition extends AbstractTransition {

	public ResolveUpdateTransition(BlueprintResolvingUpdateState source) {
		super(source);
	}

	@Override
	public State transition(IProgressMonitor monitor) throws ProvisioningPlanningException, BadUpdateSiteException {
		BlueprintResolvingUpdateState source = (BlueprintResolvingUpdateState) getSource();
		ClientBlueprint blueprint = source.getBlueprint();
		// the sites were checked when the profile was first resolved; the update page does not ask again
		LauncherProvisioningPlan plan = LauncherProvisioningPlan.resolve(blueprint, source.getAcceptedUpdates(), true,
				monitor);
		if (plan.changesBlueprint()) {
			return new UpdateBlueprintAcceptanceState(source.getFlow(), blueprint, plan);
		}
		return new BlueprintLaunchState(source.getFlow(), blueprint, plan);
	}
}
