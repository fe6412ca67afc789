package com.privavik.pulse2.client.common.launcher;

import java.net.URI;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * Raised when update sites of a blueprint cannot be read; maps each bad site
 * to the reason it failed.
 */
public class BadUpdateSiteException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Map<URI, IStatus> errors;

	public BadUpdateSiteException(Map<URI, IStatus> errors) {
		super("Unreadable update sites: " + errors.keySet()); //$NON-NLS-1$
		this.errors = errors;
	}

	public Map<URI, IStatus> getErrors() {
		return errors;
	}
}
