package com.privavik.pulse2.client.common.launcher.model;

import org.eclipse.core.runtime.IStatus;

/**
 * The p2 planner could not satisfy the requirements of a blueprint.
 */
public class ProvisioningPlanningException extends Exception {

	private static final long serialVersionUID = 1L;

	private final IStatus status;

	public ProvisioningPlanningException(IStatus status) {
		super(status.getMessage(), status.getException());
		this.status = status;
	}

	public IStatus getStatus() {
		return status;
	}
}
