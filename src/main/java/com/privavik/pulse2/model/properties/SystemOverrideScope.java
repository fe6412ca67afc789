package com.privavik.pulse2.model.properties;

/**
 * The scope that overrides every other: settings given on the command line
 * ({@code -D}) and the server's {@code system} scope. It is consulted first
 * for every look-up.
 */
public class SystemOverrideScope extends PropertyScope {

	public static final String ID = "system"; //$NON-NLS-1$

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public PropertyScope getParent() {
		return null;
	}
}
