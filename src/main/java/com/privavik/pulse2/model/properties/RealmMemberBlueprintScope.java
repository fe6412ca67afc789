package com.privavik.pulse2.model.properties;

/**
 * The settings of a realm member's blueprint ({@code rmb-<n>}); falls back to
 * the default installer scope.
 */
public class RealmMemberBlueprintScope extends PropertyScope {

	private final int id;

	public RealmMemberBlueprintScope(int id) {
		this.id = id;
	}

	@Override
	public String getID() {
		return "rmb-" + id; //$NON-NLS-1$
	}
}
