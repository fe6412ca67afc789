package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSoftwareDetailsState;
import com.privavik.pulse2.client.common.launcher.state.UpdateBlueprintAcceptanceState;
import com.privavik.pulse2.client.common.launcher.state.UpdateSoftwareAcceptanceState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Back from an update page: the profile's software, where it can be changed
 * and applied again.
 */
public class UpdateAcceptanceBackTransition extends AbstractTransition {

	private final ClientBlueprint blueprint;

	public UpdateAcceptanceBackTransition(UpdateSoftwareAcceptanceState source) {
		super(source);
		this.blueprint = source.getBlueprint();
	}

	public UpdateAcceptanceBackTransition(UpdateBlueprintAcceptanceState source) {
		super(source);
		this.blueprint = source.getBlueprint();
	}

	@Override
	public State transition(IProgressMonitor monitor) {
		return new BlueprintSoftwareDetailsState(getSource().getFlow(), blueprint);
	}
}
