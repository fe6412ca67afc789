/*
 * Moves from a profile's software page to the catalog page. It reads the blueprint from the source
 * state and asks the catalog services for the catalog that goes with that blueprint. It then opens
 * the catalog choice on both. A failed catalog lookup becomes a TransitionFailedException with the
 * same status, and no catalog state is created.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSoftwareDetailsState;
import com.privavik.pulse2.client.common.launcher.state.ChooseSoftwareFromCatalogState;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Add: offers the whole catalog and the profile's update sites.
 */
public class AddSoftwareToBlueprintTransition extends AbstractTransition {

	public AddSoftwareToBlueprintTransition(BlueprintSoftwareDetailsState source) {
		super(source);
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		// The cast holds because the only constructor takes a BlueprintSoftwareDetailsState.
		ClientBlueprint blueprint = ((BlueprintSoftwareDetailsState) getSource()).getBlueprint();
		try {
			return new ChooseSoftwareFromCatalogState(getSource().getFlow(), blueprint,
					ClientCatalogServices.getCatalogForBlueprint(blueprint));
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
	}
}
