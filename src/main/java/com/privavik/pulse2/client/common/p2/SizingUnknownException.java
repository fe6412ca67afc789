package com.privavik.pulse2.client.common.p2;

/**
 * The sizes of a plan cannot be told: an artifact it needs has no size
 * recorded in its repository, or no repository holds it.
 */
public class SizingUnknownException extends Exception {

	private static final long serialVersionUID = 1L;

	public SizingUnknownException(String message) {
		super(message);
	}
}
