package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSoftwareDetailsState;
import com.privavik.pulse2.client.common.launcher.state.UpdateAcceptanceState;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Back from an update page: the profile's software, where it can be changed
 * and applied again.
 */
public class UpdateAcceptanceBackTransition extends AbstractTransition {

	public UpdateAcceptanceBackTransition(UpdateAcceptanceState source) {
		super(source);
	}

	@Override
	public State transition(IProgressMonitor monitor) {
		UpdateAcceptanceState source = (UpdateAcceptanceState) getSource();
		return new BlueprintSoftwareDetailsState(source.getFlow(), source.getBlueprint());
	}
}
