package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.launcher.transition.AcceptSoftwareUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.DeclineSoftwareUpdatesTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

/**
 * An installed profile's update sites hold newer versions of its software: the
 * user picks the updates to install, or declines them all.
 */
public class UpdateSoftwareAcceptanceState extends UpdateAcceptanceState {

	/**
	 * @param plan the blueprint resolved without the updates (they are on
	 *             offer in {@link LauncherProvisioningPlan#getOfferedUpdates()})
	 */
	public UpdateSoftwareAcceptanceState(LauncherFlow flow, ClientBlueprint blueprint, LauncherProvisioningPlan plan) {
		super(flow, blueprint, plan);
	}

	public String getClientBlueprintTitle() {
		return getPlan().getBlueprintBranding().getTitle();
	}

	/** @return the newer versions of installed units on offer */
	public Set<SoftwareUpdate> getSoftwareUpdates() {
		return getPlan().getOfferedUpdates();
	}

	public AcceptSoftwareUpdatesTransition viaAcceptUpdates() {
		return new AcceptSoftwareUpdatesTransition(this);
	}

	public DeclineSoftwareUpdatesTransition viaDeclineUpdates() {
		return new DeclineSoftwareUpdatesTransition(this);
	}
}
