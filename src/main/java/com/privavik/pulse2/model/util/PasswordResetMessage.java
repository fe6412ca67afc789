package com.privavik.pulse2.model.util;

/**
 * The outcome of a password reset request, shown on the sign-in page.
 */
public enum PasswordResetMessage {
	/** the server has sent a new password to the address */
	SUCCESS,
	/** no user is registered with the address */
	EMAIL_NOT_REGISTERED,
	/** the server could not be asked or did not answer as expected */
	ERROR
}
