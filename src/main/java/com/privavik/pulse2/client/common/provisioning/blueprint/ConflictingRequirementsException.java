package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * The requirement is already part of the blueprint (in some scope).
 */
public class ConflictingRequirementsException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the message describes the conflict; no requirement object is kept with it.
	 */
	public ConflictingRequirementsException(String message) {
		super(message);
	}
}
