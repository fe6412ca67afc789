package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.transition.UpdateAcceptanceBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * An installed profile can be updated: the user accepts or declines the
 * changes of its plan, or goes back to the profile's software.
 */
public abstract class UpdateAcceptanceState extends State {

	private final ClientBlueprint blueprint;
	private final LauncherProvisioningPlan plan;

	protected UpdateAcceptanceState(LauncherFlow flow, ClientBlueprint blueprint, LauncherProvisioningPlan plan) {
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
}
