package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.transition.AcceptBlueprintUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.DeclineBlueprintUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.UpdateAcceptanceBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * The profile was changed on the server since it was installed: the user
 * updates the installation now or is reminded later.
 */
public class UpdateBlueprintAcceptanceState extends State {

	private final ClientBlueprint blueprint;
	private final LauncherProvisioningPlan plan;

	/**
	 * @param blueprint the blueprint as the server has it
	 * @param plan      the update of the installed profile to that blueprint
	 */
	public UpdateBlueprintAcceptanceState(LauncherFlow flow, ClientBlueprint blueprint, LauncherProvisioningPlan plan) {
		super(flow, BlueprintResolvingState.scopeOf(flow, blueprint));
		this.blueprint = blueprint;
		this.plan = plan;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public LauncherProvisioningPlan getPlan() {
		return plan;
	}

	public UpdateAcceptanceBackTransition viaBack() {
		return new UpdateAcceptanceBackTransition(this);
	}

	public AcceptBlueprintUpdatesTransition viaAcceptUpdates() {
		return new AcceptBlueprintUpdatesTransition(this);
	}

	public DeclineBlueprintUpdatesTransition viaDeclineUpdates() {
		return new DeclineBlueprintUpdatesTransition(this);
	}
}
