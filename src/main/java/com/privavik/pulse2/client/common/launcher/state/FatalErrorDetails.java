package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;

import org.eclipse.core.runtime.IStatus;

/**
 * What the error page shows: title, description, message, the error's status,
 * and the state Back returns to (or none).
 */
public class FatalErrorDetails {

	private final State backState;
	private final String title;
	private final String description;
	private final String message;
	private final IStatus status;

	public FatalErrorDetails(State backState, String title, String description, String message, IStatus status) {
		this.backState = backState;
		this.title = title;
		this.description = description;
		this.message = message;
		this.status = status;
	}

	/** @return the state Back leads to, or null */
	public State getBackState() {
		return backState;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getMessage() {
		return message;
	}

	public IStatus getStatus() {
		return status;
	}
}
