package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorDetails;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorState;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Leads to the error page with the given details.
 */
public class FatalErrorTransition extends AbstractTransition {

	private final State backState;
	private FatalErrorDetails details;

	/** From a state with no step to go back to. */
	public FatalErrorTransition(State source) {
		this(source, null);
	}

	/**
	 * @param backState the state before the failing one, offered by Back
	 */
	public FatalErrorTransition(State source, State backState) {
		super(source);
		this.backState = backState;
	}

	public void setDetails(FatalErrorDetails details) {
		this.details = details;
	}

	/** @return the state before the failing one, or null */
	public State getBackState() {
		return backState;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		if (details == null) {
			throw new TransitionFailedException(new Status(IStatus.ERROR,
					"com.privavik.pulse2.client.common.provisioning", "No error details were given")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new FatalErrorState(getSource().getFlow(), getSource().getScope(), details);
	}
}
