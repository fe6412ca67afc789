/*
 * Turns failures of flow transitions into a checked exception that carries an IStatus; the
 * exception's message and cause are taken from that status.
 */
package com.privavik.pulse2.client.common.launcher;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class TransitionFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	private final IStatus status;

	public TransitionFailedException(IStatus status) {
		super(status.getMessage(), status.getException());
		this.status = status;
	}

	public IStatus getStatus() {
		return status;
	}

	/**
	 * Returns t itself when it already is a TransitionFailedException, so repeated wrapping adds
	 * no layers; otherwise builds an ERROR status naming the source class, the transition class
	 * and t's message (its class name when the message is null), with t as cause.
	 */
	public static TransitionFailedException wrap(Throwable t, Class<?> source, Transition transition) {
		if (t instanceof TransitionFailedException) {
			return (TransitionFailedException) t;
		}
		String message = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
		return new TransitionFailedException(new Status(IStatus.ERROR,
				"com.privavik.pulse2.client.common.launcher", //$NON-NLS-1$
				source.getSimpleName() + " could not perform " //$NON-NLS-1$
						+ transition.getClass().getSimpleName() + ": " + message, t)); //$NON-NLS-1$
	}
}
