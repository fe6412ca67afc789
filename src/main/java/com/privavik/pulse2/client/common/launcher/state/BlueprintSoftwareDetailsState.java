/*
 * Holds one profile blueprint while its software page is shown, and builds the page's actions. The
 * property scope comes from that blueprint. Each via method makes a new transition with this state
 * as its source. No transition is cached, so two calls give two independent transitions.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.transition.AddSoftwareToBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.ApplySoftwareChangesTransition;
import com.privavik.pulse2.client.common.launcher.transition.BlueprintSoftwareDetailsBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.ChangeRelatedSoftwareTransition;
import com.privavik.pulse2.client.common.launcher.transition.RemoveSoftwareFromBlueprintTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * Shows the software of a profile with its install state; the user adds,
 * changes or removes software and applies the changes.
 */
public class BlueprintSoftwareDetailsState extends State {

	/**
	 * The same blueprint object the caller passed in; getBlueprint hands it out unchanged.
	 */
	private final ClientBlueprint blueprint;

	public BlueprintSoftwareDetailsState(LauncherFlow flow, ClientBlueprint blueprint) {
		// The scope is read from the blueprint before the field is set, so a null blueprint fails
		// here with a NullPointerException.
		super(flow, blueprint.getPropertyScope());
		this.blueprint = blueprint;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	/**
	 * Back, apply, add, change and remove each get a fresh transition from their own via method;
	 * the caller sets it up and runs it.
	 */
	public BlueprintSoftwareDetailsBackTransition viaBack() {
		return new BlueprintSoftwareDetailsBackTransition(this);
	}

	public ApplySoftwareChangesTransition viaApplySoftwareChanges() {
		return new ApplySoftwareChangesTransition(this);
	}

	public AddSoftwareToBlueprintTransition viaAddSoftwareToBlueprint() {
		return new AddSoftwareToBlueprintTransition(this);
	}

	public ChangeRelatedSoftwareTransition viaChangeRelatedSoftware() {
		return new ChangeRelatedSoftwareTransition(this);
	}

	public RemoveSoftwareFromBlueprintTransition viaRemoveSoftwareFromBlueprint() {
		return new RemoveSoftwareFromBlueprintTransition(this);
	}
}
