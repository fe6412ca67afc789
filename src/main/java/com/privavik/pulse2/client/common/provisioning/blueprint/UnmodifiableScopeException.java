package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * The user may not change requirements in that scope.
 */
public class UnmodifiableScopeException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnmodifiableScopeException(ClientBlueprintRequirementScope scope) {
		super("The " + scope.name().toLowerCase() + " requirements of a profile cannot be changed"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
