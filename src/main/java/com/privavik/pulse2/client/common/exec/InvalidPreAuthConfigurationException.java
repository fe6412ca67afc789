package com.privavik.pulse2.client.common.exec;

/**
 * The pre-authentication configuration (remembered or supplied credentials) cannot be used.
 */
public class InvalidPreAuthConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidPreAuthConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
