package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * The requirement lacks what identifies it (catalog id, name or URI).
 */
public class InvalidRequirementException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the message tells which identifying part is missing; nothing else is kept.
	 */
	public InvalidRequirementException(String message) {
		super(message);
	}
}
