package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * Where a requirement of a blueprint comes from: the realm's base profile, the
 * part shared with the realm's members, or the member's own additions.
 */
public enum ClientBlueprintRequirementScope {
	BASE, SHARED, PERSONAL
}
