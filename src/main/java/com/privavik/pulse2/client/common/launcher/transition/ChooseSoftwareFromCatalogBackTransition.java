/*
 * Leaves the catalog choice and shows the profile's software page again. That page is built from
 * the blueprint the catalog state reports as its original.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSoftwareDetailsState;
import com.privavik.pulse2.client.common.launcher.state.ChooseSoftwareFromCatalogState;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Back from the catalog: the profile's software as it was before.
 */
public class ChooseSoftwareFromCatalogBackTransition extends AbstractTransition {

	public ChooseSoftwareFromCatalogBackTransition(ChooseSoftwareFromCatalogState source) {
		super(source);
	}

	@Override
	public State transition(IProgressMonitor monitor) {
		// The cast holds because the only constructor takes a ChooseSoftwareFromCatalogState.
		return new BlueprintSoftwareDetailsState(getSource().getFlow(),
				((ChooseSoftwareFromCatalogState) getSource()).getOriginalBlueprint());
	}
}
