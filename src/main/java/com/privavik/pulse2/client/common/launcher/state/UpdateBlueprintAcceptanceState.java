package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.transition.AcceptBlueprintUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.DeclineBlueprintUpdatesTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * The profile was changed on the server since it was installed: the user
 * updates the installation now or is reminded later.
 */
public class UpdateBlueprintAcceptanceState extends UpdateAcceptanceState {

	/**
	 * @param blueprint the blueprint as the server has it
	 * @param plan      the update of the installed profile to that blueprint
	 */
	public UpdateBlueprintAcceptanceState(LauncherFlow flow, ClientBlueprint blueprint, LauncherProvisioningPlan plan) {
		super(flow, blueprint, plan);
	}

	public AcceptBlueprintUpdatesTransition viaAcceptUpdates() {
		return new AcceptBlueprintUpdatesTransition(this);
	}

	public DeclineBlueprintUpdatesTransition viaDeclineUpdates() {
		return new DeclineBlueprintUpdatesTransition(this);
	}
}
