package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.state.BlueprintLaunchState;
import com.privavik.pulse2.client.common.launcher.state.UpdateBlueprintAcceptanceState;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Update the installed profile to the server's blueprint now: its plan goes to
 * the install summary.
 */
public class AcceptBlueprintUpdatesTransition extends AbstractTransition {

	public AcceptBlueprintUpdatesTransition(UpdateBlueprintAcceptanceState source) {
		super(source);
	}

	@Override
	public State transition(IProgressMonitor monitor) {
		UpdateBlueprintAcceptanceState source = (UpdateBlueprintAcceptanceState) getSource();
		return new BlueprintLaunchState(source.getFlow(), source.getBlueprint(), source.getPlan());
	}
}
