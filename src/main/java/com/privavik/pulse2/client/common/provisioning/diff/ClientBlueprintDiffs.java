/*
 * Computes, for each scope, the set difference between two maps of requirement sets and stores the
 * results as read-only sets in an EnumMap. After compute, every scope of the enum holds a set,
 * which may be empty. Membership rests on the requirements' equals, which compares class and key
 * only, so a requirement whose version range changed while its key stayed the same counts as
 * neither added nor removed. hasDifferences and getRemovals only walk the stored sets.
 */
package com.privavik.pulse2.client.common.provisioning.diff;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry.Operation;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The differences between two versions of a blueprint's requirements, per
 * scope.
 */
public class ClientBlueprintDiffs {

	/**
	 * Filled only by compute; an instance built with the constructor has no scopes, so
	 * getDifferencesForScope returns null for it.
	 */
	private final Map<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>> entries = new EnumMap<ClientBlueprintRequirementScope, Set<ClientBlueprintDiffEntry>>(
			ClientBlueprintRequirementScope.class);

	/**
	 * @return what was added to and removed from each scope going from
	 *         "before" to "after"
	 */
	public static ClientBlueprintDiffs compute(
			Map<ClientBlueprintRequirementScope, ? extends Set<ClientBlueprintRequirement>> before,
			Map<ClientBlueprintRequirementScope, ? extends Set<ClientBlueprintRequirement>> after) {
		ClientBlueprintDiffs diffs = new ClientBlueprintDiffs();
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			// Both maps must hold a set for every scope, since a missing one makes the loops below
			// throw NullPointerException.
			Set<ClientBlueprintRequirement> old = before.get(scope);
			Set<ClientBlueprintRequirement> now = after.get(scope);
			Set<ClientBlueprintDiffEntry> scopeEntries = new LinkedHashSet<ClientBlueprintDiffEntry>();
			// Additions come first, then removals, each in its source set's iteration order, which
			// the LinkedHashSet keeps; e.g. old {A, B} and now {B, C} give ADDITION C, then
			// REMOVAL A.
			for (ClientBlueprintRequirement req : now) {
				if (!old.contains(req)) {
					scopeEntries.add(new ClientBlueprintDiffEntry(Operation.ADDITION, scope, req));
				}
			}
			for (ClientBlueprintRequirement req : old) {
				if (!now.contains(req)) {
					scopeEntries.add(new ClientBlueprintDiffEntry(Operation.REMOVAL, scope, req));
				}
			}
			// Read-only, so callers cannot change the diff through the sets that
			// getDifferencesForScope returns.
			diffs.entries.put(scope, Collections.unmodifiableSet(scopeEntries));
		}
		return diffs;
	}

	public Set<ClientBlueprintDiffEntry> getDifferencesForScope(ClientBlueprintRequirementScope scope) {
		return entries.get(scope);
	}

	public boolean hasDifferences() {
		// Returns true at the first non-empty scope; the EnumMap walks scopes in declaration
		// order: BASE, SHARED, PERSONAL.
		for (Set<ClientBlueprintDiffEntry> scopeEntries : entries.values()) {
			if (!scopeEntries.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/** The requirements removed from any scope. */
	public Set<ClientBlueprintRequirement> getRemovals() {
		// A requirement removed from two scopes appears once, because the set compares by class
		// and key; the order follows the scopes, then the entries within each.
		Set<ClientBlueprintRequirement> removals = new LinkedHashSet<ClientBlueprintRequirement>();
		for (Set<ClientBlueprintDiffEntry> scopeEntries : entries.values()) {
			for (ClientBlueprintDiffEntry entry : scopeEntries) {
				if (entry.getOperaton() == Operation.REMOVAL) {
					removals.add(entry.getRequirement());
				}
			}
		}
		return removals;
	}

	@Override
	public String toString() {
		// Prints each scope in enum order with its entries, each shown by its own toString.
		return entries.toString();
	}
}
