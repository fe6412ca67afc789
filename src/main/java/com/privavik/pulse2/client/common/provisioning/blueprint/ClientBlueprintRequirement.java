package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * One requirement of a blueprint. Requirements are identified by their kind
 * and key (equals/hashCode/compareTo), so they serve as map keys and as
 * members of sorted sets.
 */
public abstract class ClientBlueprintRequirement implements Comparable<ClientBlueprintRequirement> {

	public enum RequirementInstallState {
		INSTALLED, NOTINSTALLED, REMOVED, NEEDSUPDATE, NOTAPPLICABLE
	}

	private ClientBlueprintRequirementScope scope;

	/** Identity of the requirement within its kind, or null when it lacks one. */
	protected abstract String getKey();

	/** Order of the kind in sorted sets. */
	protected abstract int getKindOrder();

	public abstract String toPrettyString();

	public ClientBlueprintRequirementScope getScopeIfKnown() {
		return scope;
	}

	void setScope(ClientBlueprintRequirementScope scope) {
		this.scope = scope;
	}

	boolean hasIdentity() {
		return getKey() != null && getKey().length() > 0;
	}

	/**
	 * Compares the requirement with the units of the p2 profile: whether it is
	 * installed, still to install, or installed but no longer required.
	 */
	public RequirementInstallState isInstalled(ClientBlueprint blueprint, IProfile profile) {
		IRequirement requirement = toP2Requirement(blueprint, false);
		if (requirement == null) {
			return RequirementInstallState.NOTAPPLICABLE;
		}
		boolean required = blueprint.getMergedRequirements(false).contains(this);
		List<IInstallableUnit> present = new ArrayList<IInstallableUnit>();
		if (profile != null) {
			for (IInstallableUnit iu : profile.query(QueryUtil.createIUAnyQuery(), null)) {
				if (iu.satisfies(requirement)) {
					present.add(iu);
				}
			}
		}
		if (!required) {
			return present.isEmpty() ? RequirementInstallState.NOTAPPLICABLE : RequirementInstallState.REMOVED;
		}
		if (present.isEmpty()) {
			return RequirementInstallState.NOTINSTALLED;
		}
		IRequirement exact = toP2Requirement(blueprint, true);
		for (IInstallableUnit iu : present) {
			if (iu.satisfies(exact)) {
				return RequirementInstallState.INSTALLED;
			}
		}
		return RequirementInstallState.NEEDSUPDATE;
	}

	/**
	 * The p2 requirement this stands for, or null when it installs nothing.
	 *
	 * @param withVersions false: any version of the unit matches
	 */
	protected IRequirement toP2Requirement(ClientBlueprint blueprint, boolean withVersions) {
		return null;
	}

	@Override
	public int compareTo(ClientBlueprintRequirement other) {
		int kind = Integer.compare(getKindOrder(), other.getKindOrder());
		if (kind != 0) {
			return kind;
		}
		return String.valueOf(getKey()).compareTo(String.valueOf(other.getKey()));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return String.valueOf(getKey()).equals(String.valueOf(((ClientBlueprintRequirement) obj).getKey()));
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() * 31 + String.valueOf(getKey()).hashCode();
	}

	@Override
	public String toString() {
		return toPrettyString();
	}
}
