package com.privavik.pulse2.model.properties;

/**
 * The settings of a realm blueprint ({@code rb-<n>}); falls back to the default
 * installer scope.
 */
public class RealmBlueprintScope extends PropertyScope {

	private final int id;

	public RealmBlueprintScope(int id) {
		this.id = id;
	}

	@Override
	public String getID() {
		return "rb-" + id; //$NON-NLS-1$
	}
}
