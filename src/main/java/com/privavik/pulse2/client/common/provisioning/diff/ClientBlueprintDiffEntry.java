/*
 * A value that pairs an operation, a scope and a requirement. Equality covers all three, so the
 * same requirement added in two scopes, or both added and removed, gives distinct entries.
 */
package com.privavik.pulse2.client.common.provisioning.diff;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

/**
 * One requirement added to or removed from one scope of a blueprint.
 */
public class ClientBlueprintDiffEntry {

	public enum Operation {
		ADDITION, REMOVAL
	}

	private final Operation operation;
	private final ClientBlueprintRequirementScope scope;
	private final ClientBlueprintRequirement requirement;

	public ClientBlueprintDiffEntry(Operation operation, ClientBlueprintRequirementScope scope,
			ClientBlueprintRequirement requirement) {
		this.operation = operation;
		this.scope = scope;
		this.requirement = requirement;
	}

	/**
	 * ClientBlueprintDiffs.getRemovals filters entries by this value.
	 */
	public Operation getOperaton() {
		return operation;
	}

	public ClientBlueprintRequirementScope getScope() {
		return scope;
	}

	public ClientBlueprintRequirement getRequirement() {
		return requirement;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ClientBlueprintDiffEntry)) {
			return false;
		}
		ClientBlueprintDiffEntry other = (ClientBlueprintDiffEntry) obj;
		// Operation and scope are enums, so == is enough; the requirement compares by class and
		// key only, so capabilities that differ only in range give equal entries.
		return other.operation == operation && other.scope == scope && other.requirement.equals(requirement);
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing the same three fields; the requirement's hash comes from its
		// class and key.
		return (operation.hashCode() * 31 + scope.hashCode()) * 31 + requirement.hashCode();
	}

	@Override
	public String toString() {
		// E.g. removing a site with alias tools from the shared scope prints REMOVAL SHARED update
		// site tools (its URI in parentheses).
		return operation + " " + scope + " " + requirement.toPrettyString(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
