package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.state.BlueprintLaunchState;
import com.privavik.pulse2.client.common.launcher.state.UpdateBlueprintAcceptanceState;
import com.privavik.pulse2.client.common.launcher.state.UpdateSoftwareAcceptanceState;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * "Don't install any software updates": the plan already leaves the offered
 * updates out, so the installed versions are launched. When the blueprint
 * itself asks for changes too, the user is asked about those first.
 */
public class DeclineSoftwareUpdatesTransition extends AbstractTransition {

	public DeclineSoftwareUpdatesTransition(UpdateSoftwareAcceptanceState source) {
		super(source);
	}

	@Override
	public State transition(IProgressMonitor monitor) {
		UpdateSoftwareAcceptanceState source = (UpdateSoftwareAcceptanceState) getSource();
		if (source.getPlan().changesBlueprint()) {
			return new UpdateBlueprintAcceptanceState(source.getFlow(), source.getBlueprint(), source.getPlan());
		}
		return new BlueprintLaunchState(source.getFlow(), source.getBlueprint(), source.getPlan());
	}
}
