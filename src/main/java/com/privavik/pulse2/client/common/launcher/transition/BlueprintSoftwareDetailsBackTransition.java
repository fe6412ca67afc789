/*
 * Returns from a profile's software page to profile selection. It builds a new selection state
 * from the flow and the flow's scope, and the source's blueprint is not passed on.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSelectionState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSoftwareDetailsState;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Back from a profile's software: choose a profile again (changes not applied
 * are dropped).
 */
public class BlueprintSoftwareDetailsBackTransition extends AbstractTransition {

	public BlueprintSoftwareDetailsBackTransition(BlueprintSoftwareDetailsState source) {
		super(source);
	}

	@Override
	public State transition(IProgressMonitor monitor) {
		// The scope is taken from the flow, not from the source state.
		return new BlueprintSelectionState(getSource().getFlow(), getSource().getFlow().getScope());
	}
}
