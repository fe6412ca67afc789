/*
 * Adds the requirements gathered through addSoftware to the catalog state's blueprint, all into
 * one target scope, then returns the software details state for that blueprint. Requirements are
 * added one at a time, in the order they were collected. A conflicting requirement is only logged
 * and skipped. An invalid requirement or an unmodifiable scope stops the loop and fails the
 * transition, and any requirements before it have already been passed to the blueprint.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSoftwareDetailsState;
import com.privavik.pulse2.client.common.launcher.state.ChooseSoftwareFromCatalogState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Next on the catalog: adds the picked software (and the sites it needs) to
 * the profile and shows its software again.
 */
public class SelectSoftwareToAddTransition extends AbstractTransition {

	/**
	 * Requirements go to PERSONAL unless setTargetScope picks another scope; that one scope
	 * applies to every requirement in the list.
	 */
	private ClientBlueprintRequirementScope targetScope = ClientBlueprintRequirementScope.PERSONAL;
	/**
	 * Kept in the order addSoftware was called, and duplicates are not filtered here, so a
	 * requirement added twice reaches the blueprint twice.
	 */
	private final List<ClientBlueprintRequirement> software = new ArrayList<ClientBlueprintRequirement>();

	public SelectSoftwareToAddTransition(ChooseSoftwareFromCatalogState source) {
		super(source);
	}

	public void setTargetScope(ClientBlueprintRequirementScope targetScope) {
		this.targetScope = targetScope;
	}

	public void addSoftware(ClientBlueprintRequirement requirement) {
		software.add(requirement);
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		ClientBlueprint blueprint = ((ChooseSoftwareFromCatalogState) getSource()).getBlueprint();
		for (ClientBlueprintRequirement requirement : software) {
			try {
				blueprint.addRequirement(targetScope, requirement);
			} catch (ConflictingRequirementsException e) {
				// A conflict drops only this requirement; the loop continues with the next one and
				// the user sees no error.
				Logger.getLogger(SelectSoftwareToAddTransition.class.getName()).info(e.getMessage());
			} catch (InvalidRequirementException | UnmodifiableScopeException e) {
				// Unlike a conflict, these end the transition at once, so the remaining
				// requirements are not tried.
				throw new TransitionFailedException(new Status(IStatus.ERROR,
						"com.privavik.pulse2.client.common.provisioning", e.getMessage(), e)); //$NON-NLS-1$
			}
		}
		// The details state gets the same blueprint instance, including whatever was added before
		// any conflict.
		return new BlueprintSoftwareDetailsState(getSource().getFlow(), blueprint);
	}
}
