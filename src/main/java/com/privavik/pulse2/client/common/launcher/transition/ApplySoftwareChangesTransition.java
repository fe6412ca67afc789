/*
 * Applies the edits made on a profile's software page. It saves the source's blueprint through
 * ClientBlueprintServices, then opens the resolving state for that same blueprint. If saving
 * throws a CoreException, its status becomes a TransitionFailedException and no resolving state is
 * created.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSoftwareDetailsState;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Apply: saves the profile (queued locally when offline) and resolves it.
 */
public class ApplySoftwareChangesTransition extends AbstractTransition {

	public ApplySoftwareChangesTransition(BlueprintSoftwareDetailsState source) {
		super(source);
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		ClientBlueprint blueprint = ((BlueprintSoftwareDetailsState) getSource()).getBlueprint();
		try {
			// Saving comes first so that resolving only ever starts on a blueprint that was saved.
			ClientBlueprintServices.save(blueprint);
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
		return new BlueprintResolvingState(getSource().getFlow(), blueprint);
	}
}
