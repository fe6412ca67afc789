package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A move from one state of the flow to the next.
 */
public interface Transition {

	State transition(IProgressMonitor monitor) throws TransitionFailedException,
			ProvisioningPlanningException, BadUpdateSiteException;
}
