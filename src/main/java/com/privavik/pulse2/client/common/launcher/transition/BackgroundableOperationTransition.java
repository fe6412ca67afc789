/*
 * Hands a backgroundable operation to the page that runs it. setOperation must be called before
 * transition, which otherwise fails with an error status. The new state receives the source's
 * flow, its scope and the operation, and also receives the source state itself as its last
 * argument.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.PerformBackgroundableOperationState;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Starts showing an operation; its page starts the work.
 */
public class BackgroundableOperationTransition extends AbstractTransition {

	/**
	 * Stays null until setOperation is called; this is only checked when transition runs.
	 */
	private BackgroundableOperation operation;

	public BackgroundableOperationTransition(State source) {
		super(source);
	}

	public void setOperation(BackgroundableOperation operation) {
		this.operation = operation;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		if (operation == null) {
			throw new TransitionFailedException(new Status(IStatus.ERROR,
					"com.privavik.pulse2.client.common.provisioning", "No operation to perform")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// This transition does not start the operation; it only builds the state that holds it.
		return new PerformBackgroundableOperationState(getSource().getFlow(), getSource().getScope(), operation,
				getSource());
	}
}
