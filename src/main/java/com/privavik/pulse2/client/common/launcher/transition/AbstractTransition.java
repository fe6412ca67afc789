/*
 * Base of the transitions: it keeps the state being left as source, and each subclass computes the
 * next state in transition(monitor), or fails with one of three checked exceptions.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractTransition implements Transition {

	/**
	 * Set once; subclasses cast it back to the state type their constructor accepts.
	 */
	private final State source;

	protected AbstractTransition(State source) {
		this.source = source;
	}

	public State getSource() {
		return source;
	}

	public abstract State transition(IProgressMonitor monitor) throws TransitionFailedException,
			ProvisioningPlanningException, BadUpdateSiteException;
}
