/*
 * Shows a FatalErrorDetails on the error page. Back is the only transition it offers, built as an
 * anonymous transition that returns the details' back state. canGoBack makes the same null test,
 * so a page can turn Back off instead of letting the transition fail.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.transition.AbstractTransition;
import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The flow cannot go on: the error is shown; Back returns to the state
 * before, when there is one.
 */
public class FatalErrorState extends State {

	private final FatalErrorDetails details;

	public FatalErrorState(LauncherFlow flow, PropertyScope scope, FatalErrorDetails details) {
		super(flow, scope);
		this.details = details;
	}

	public FatalErrorDetails getDetails() {
		return details;
	}

	/**
	 * Mirrors the check in viaBack's transition.
	 */
	public boolean canGoBack() {
		return details.getBackState() != null;
	}

	public AbstractTransition viaBack() {
		return new AbstractTransition(this) {
			@Override
			public State transition(IProgressMonitor monitor) throws TransitionFailedException {
				// With no back state, the transition fails with an ERROR status rather than
				// returning null as the next state.
				if (details.getBackState() == null) {
					throw new TransitionFailedException(new Status(IStatus.ERROR,
							"com.privavik.pulse2.client.common.provisioning", "There is no step to go back to")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// Returns the earlier state object itself, so the flow resumes it with its fields
				// as they were.
				return details.getBackState();
			}
		};
	}
}
