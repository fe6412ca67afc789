/*
 * Gathers the updates the user accepted, then moves on to a BlueprintResolvingUpdateState built
 * from the source's flow, its blueprint and that set. Call setAcceptedUpdates before transition,
 * or the empty set is used.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingUpdateState;
import com.privavik.pulse2.client.common.launcher.state.UpdateSoftwareAcceptanceState;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Install the chosen software updates: the profile is resolved again with them.
 */
public class AcceptSoftwareUpdatesTransition extends AbstractTransition {

	/**
	 * Starts empty, so transition never passes null, even when nothing was chosen.
	 */
	private Set<SoftwareUpdate> accepted = Collections.emptySet();

	public AcceptSoftwareUpdatesTransition(UpdateSoftwareAcceptanceState source) {
		super(source);
	}

	public void setAcceptedUpdates(Set<SoftwareUpdate> accepted) {
		// Null maps to the empty set; any other set is stored as given, so later changes by the
		// caller are seen.
		this.accepted = accepted == null ? Collections.<SoftwareUpdate> emptySet() : accepted;
	}

	@Override
	public State transition(IProgressMonitor monitor) {
		// The cast holds because the constructor accepts only this state type.
		UpdateSoftwareAcceptanceState source = (UpdateSoftwareAcceptanceState) getSource();
		return new BlueprintResolvingUpdateState(source.getFlow(), source.getBlueprint(), accepted);
	}
}
