/*
 * State for an installed blueprint that carries the software updates the user accepted;
 * viaResolveUpdate hands this state to a ResolveUpdateTransition, which can read the set back
 * through getAcceptedUpdates.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.launcher.transition.AbstractTransition;
import com.privavik.pulse2.client.common.launcher.transition.ResolveUpdateTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An installed blueprint is resolved again, now with the software updates the
 * user accepted.
 */
public class BlueprintResolvingUpdateState extends BlueprintResolvingState {

	private final Set<SoftwareUpdate> accepted;

	public BlueprintResolvingUpdateState(LauncherFlow flow, ClientBlueprint blueprint, Set<SoftwareUpdate> accepted) {
		super(flow, blueprint);
		// The copy keeps the caller's order, ignores later changes to the caller's set, and merges
		// updates equal by id, type and both units; a null set throws NullPointerException.
		this.accepted = Collections.unmodifiableSet(new LinkedHashSet<>(accepted));
	}

	/** @return the updates to install */
	public Set<SoftwareUpdate> getAcceptedUpdates() {
		return accepted;
	}

	/**
	 * Each call builds a new transition on this state.
	 */
	public AbstractTransition viaResolveUpdate() {
		return new ResolveUpdateTransition(this);
	}
}
