/*
 * Removes one software requirement from the blueprint held by the software details state, then
 * returns a fresh details state for that same blueprint. The caller sets both the requirement and
 * its scope through the two setters before transition runs. Neither field has a default, so each
 * stays null until it is set. A scope that cannot be modified becomes a TransitionFailedException
 * carrying an error status.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSoftwareDetailsState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Remove: takes software out of the profile (installed software is then
 * shown "To Remove" until the change is applied).
 */
public class RemoveSoftwareFromBlueprintTransition extends AbstractTransition {

	/**
	 * The requirement to take out, passed unchanged to removeRequirement together with the scope
	 * below.
	 */
	private ClientBlueprintRequirement softwareToRemove;
	private ClientBlueprintRequirementScope softwareScope;

	public RemoveSoftwareFromBlueprintTransition(BlueprintSoftwareDetailsState source) {
		super(source);
	}

	public void setSoftwareToRemove(ClientBlueprintRequirement softwareToRemove) {
		this.softwareToRemove = softwareToRemove;
	}

	public void setSoftwareScope(ClientBlueprintRequirementScope softwareScope) {
		this.softwareScope = softwareScope;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		// The constructor accepts only a BlueprintSoftwareDetailsState as source, which is what
		// this cast expects back.
		ClientBlueprint blueprint = ((BlueprintSoftwareDetailsState) getSource()).getBlueprint();
		try {
			// The same blueprint instance is handed to the new state below, so the removal shows
			// there.
			blueprint.removeRequirement(softwareScope, softwareToRemove);
		} catch (UnmodifiableScopeException e) {
			// The exception's message and cause stay in the status, so the failure can be shown
			// and traced back.
			throw new TransitionFailedException(new Status(IStatus.ERROR,
					"com.privavik.pulse2.client.common.provisioning", e.getMessage(), e)); //$NON-NLS-1$
		}
		// A new details state is built on the source's flow instead of reusing the source.
		return new BlueprintSoftwareDetailsState(getSource().getFlow(), blueprint);
	}
}
