package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffs;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmBlueprintScope;
import com.privavik.pulse2.model.properties.RealmMemberBlueprintScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.VersionRange;

/**
 * A Pulse profile ("blueprint"): its branding and settings and the software it
 * requires, by scope. Keeps the requirements as they were applied to the
 * installation, as the server has them and as last saved, to tell what
 * changed.
 */
public class ClientBlueprint {

	private final String id;
	private final int realmID;
	private final Map<String, String> attributes;
	/**
	 * Four snapshots, each with one set per scope: current, as applied to the installation, as on
	 * the server, and as last saved or queued. Every scope is always present, so get(scope) is
	 * never null.
	 */
	private Map<ClientBlueprintRequirementScope, TreeSet<ClientBlueprintRequirement>> requirements = emptyScopes();
	private Map<ClientBlueprintRequirementScope, TreeSet<ClientBlueprintRequirement>> applied = emptyScopes();
	private Map<ClientBlueprintRequirementScope, TreeSet<ClientBlueprintRequirement>> onServer = emptyScopes();
	private Map<ClientBlueprintRequirementScope, TreeSet<ClientBlueprintRequirement>> saved = emptyScopes();
	private String profileID;
	private String syncFailure;
	private boolean orphaned;

	/**
	 * @param attributes the blueprint's other settings (such as owner and
	 *                   members), kept as they are
	 */
	public ClientBlueprint(String id, int realmID, Map<String, String> attributes) {
		this.id = id;
		this.realmID = realmID;
		// Copied into a TreeMap, so later changes by the caller do not reach it and the keys stay
		// sorted.
		this.attributes = new TreeMap<String, String>(attributes);
	}

	private static Map<ClientBlueprintRequirementScope, TreeSet<ClientBlueprintRequirement>> emptyScopes() {
		Map<ClientBlueprintRequirementScope, TreeSet<ClientBlueprintRequirement>> map = new EnumMap<ClientBlueprintRequirementScope, TreeSet<ClientBlueprintRequirement>>(
				ClientBlueprintRequirementScope.class);
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			map.put(scope, new TreeSet<ClientBlueprintRequirement>());
		}
		return map;
	}

	/**
	 * The sets are copied but the requirement objects are shared.
	 */
	private static Map<ClientBlueprintRequirementScope, TreeSet<ClientBlueprintRequirement>> copyOf(
			Map<ClientBlueprintRequirementScope, TreeSet<ClientBlueprintRequirement>> source) {
		Map<ClientBlueprintRequirementScope, TreeSet<ClientBlueprintRequirement>> map = emptyScopes();
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			map.get(scope).addAll(source.get(scope));
		}
		return map;
	}

	public String getPrimaryID() {
		return id;
	}

	public int getRealmID() {
		return realmID;
	}

	public Map<String, String> getAttributes() {
		return Collections.unmodifiableMap(attributes);
	}

	/** The id of the p2 profile this blueprint is (or would be) installed as. */
	public String getProfileID() {
		// The blueprint id is used unless the blueprint was installed under another profile id.
		return profileID != null ? profileID : id;
	}

	public void setProfileID(String profileID) {
		this.profileID = profileID;
	}

	/** The registered p2 profile of this blueprint, or null when not installed. */
	public IProfile getProfile() {
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		// Without a profile registry, the blueprint counts as not installed.
		return registry == null ? null : registry.getProfile(getProfileID());
	}

	public String getInstallLocation() {
		IProfile profile = getProfile();
		return profile == null ? null : profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
	}

	public ClientBlueprintBranding getBranding() {
		ClientBlueprintBranding branding = getMergedRequirement(ClientBlueprintBranding.class);
		return branding != null ? branding : new ClientBlueprintBranding(id, ""); //$NON-NLS-1$
	}

	public String getLaunchCommand() {
		ClientBlueprintProperties properties = getMergedRequirement(ClientBlueprintProperties.class);
		return properties == null ? null : properties.getLaunchCommand();
	}

	/** The scope of the settings and texts that apply to this blueprint. */
	public PropertyScope getPropertyScope() {
		try {
			// Example: "rmb-12" gives member scope 12 and "rb-7" gives realm scope 7. Any other
			// id, or a non-numeric suffix such as "rb-x", gives the system override scope.
			if (id.startsWith("rmb-")) { //$NON-NLS-1$
				return new RealmMemberBlueprintScope(Integer.parseInt(id.substring(4)));
			}
			if (id.startsWith("rb-")) { //$NON-NLS-1$
				return new RealmBlueprintScope(Integer.parseInt(id.substring(3)));
			}
		} catch (NumberFormatException e) {
			Logger.getLogger(ClientBlueprint.class.getName()).warning("Unexpected blueprint id " + id); //$NON-NLS-1$
		}
		return new SystemOverrideScope();
	}

	/**
	 * The union of the requirements of all scopes.
	 *
	 * @param asApplied true: as applied to the installation (or as loaded)
	 *                  rather than with the changes made since
	 */
	public Collection<ClientBlueprintRequirement> getMergedRequirements(boolean asApplied) {
		// Scopes are taken in enum order, and each set in its own order. A requirement equal to
		// one already added from an earlier scope is kept only once.
		Set<ClientBlueprintRequirement> merged = new LinkedHashSet<ClientBlueprintRequirement>();
		for (TreeSet<ClientBlueprintRequirement> scopeSet : (asApplied ? applied : requirements).values()) {
			merged.addAll(scopeSet);
		}
		return merged;
	}

	/** The requirement of that kind from the most specific scope, or null. */
	public <T> T getMergedRequirement(Class<T> kind) {
		ClientBlueprintRequirementScope[] scopes = ClientBlueprintRequirementScope.values();
		// Walking backwards makes later-declared scopes win, so a PERSONAL branding takes
		// precedence over the BASE one.
		for (int i = scopes.length - 1; i >= 0; i--) {
			for (ClientBlueprintRequirement req : requirements.get(scopes[i])) {
				if (kind.isInstance(req)) {
					return kind.cast(req);
				}
			}
		}
		return null;
	}

	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		// Read-only, so changes must go through addRequirement and removeRequirement, which keep
		// the scope rule.
		return Collections.unmodifiableSortedSet(requirements.get(scope));
	}

	/** Only the member's own (personal) requirements may be changed by the user. */
	public boolean isScopeModifiable(ClientBlueprintRequirementScope scope) {
		return scope == ClientBlueprintRequirementScope.PERSONAL;
	}

	public void addRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws ConflictingRequirementsException, InvalidRequirementException, UnmodifiableScopeException {
		if (!requirement.hasIdentity()) {
			throw new InvalidRequirementException("The requirement has no identity: " + requirement.getClass().getSimpleName()); //$NON-NLS-1$
		}
		if (!isScopeModifiable(scope)) {
			throw new UnmodifiableScopeException(scope);
		}
		// A requirement already in any scope, including this one, is rejected. Equality is as the
		// sets see it.
		for (ClientBlueprintRequirementScope other : ClientBlueprintRequirementScope.values()) {
			if (requirements.get(other).contains(requirement)) {
				throw new ConflictingRequirementsException(requirement.toPrettyString() + " is already required by the " //$NON-NLS-1$
						+ other.name().toLowerCase() + " requirements"); //$NON-NLS-1$
			}
		}
		load(scope, requirement);
	}

	public void removeRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws UnmodifiableScopeException {
		if (!isScopeModifiable(scope)) {
			throw new UnmodifiableScopeException(scope);
		}
		// Removing a requirement that is not there changes nothing.
		requirements.get(scope).remove(requirement);
	}

	/** Adds a requirement as read from a blueprint file, without the user's rules. */
	public void load(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
		requirement.setScope(scope);
		// A requirement that compares equal to one already in the scope is dropped without notice.
		requirements.get(scope).add(requirement);
	}

	/** What changed since the blueprint was applied to its installation (or loaded). */
	public ClientBlueprintDiffs determineUnappliedChanges() {
		return ClientBlueprintDiffs.compute(applied, requirements);
	}

	/** The changes saved locally while the server was not reachable. */
	public ClientBlueprintDiffs getQueuedChanges() {
		ClientBlueprint queued = ClientBlueprintServices.getQueuedBlueprint(id);
		// Reads the queue file on every call. With nothing queued, the server set is compared with
		// itself, which gives no differences.
		return ClientBlueprintDiffs.compute(onServer, queued == null ? onServer : queued.requirements);
	}

	public boolean hasQueuedChanges() {
		return ClientBlueprintServices.getQueuedBlueprint(id) != null;
	}

	/** Whether there are changes that were neither saved nor queued. */
	public boolean hasUnpersistedChanges() {
		// The saved snapshot is moved by markPersisted and markQueued.
		return ClientBlueprintDiffs.compute(saved, requirements).hasDifferences();
	}

	/** Why queued changes could not be saved to the server, or null. */
	public String hadSyncFailure() {
		return syncFailure;
	}

	public void setSyncFailure(String syncFailure) {
		this.syncFailure = syncFailure;
	}

	public boolean isOrphanedFromServer() {
		return orphaned;
	}

	public void setOrphanedFromServer(boolean orphaned) {
		this.orphaned = orphaned;
	}

	/** Takes the requirements of the installed blueprint as the applied ones. */
	public void markApplied(ClientBlueprint installed) {
		// Copied, so later edits of the installed blueprint do not change the applied snapshot.
		applied = copyOf(installed.requirements);
	}

	/** The current requirements are what the server has. */
	public void markPersisted() {
		onServer = copyOf(requirements);
		saved = copyOf(requirements);
	}

	/** The current requirements were queued locally for the server. */
	public void markQueued() {
		saved = copyOf(requirements);
	}

	/** Marks the server's version of the requirements (when queued changes exist). */
	public void markServerVersion(ClientBlueprint server) {
		onServer = copyOf(server.requirements);
	}

	/** A working copy sharing the requirement objects but not the sets. */
	public ClientBlueprint copy() {
		ClientBlueprint copy = new ClientBlueprint(id, realmID, attributes);
		copy.requirements = copyOf(requirements);
		copy.applied = copyOf(applied);
		copy.onServer = copyOf(onServer);
		copy.saved = copyOf(saved);
		copy.profileID = profileID;
		copy.syncFailure = syncFailure;
		copy.orphaned = orphaned;
		return copy;
	}

	/** The update sites of all requirements, including those of catalog software. */
	public Set<URI> getUpdateSiteURIs() {
		Set<URI> sites = new LinkedHashSet<URI>();
		// Uses the current requirements, not the applied ones.
		for (ClientBlueprintRequirement req : getMergedRequirements(false)) {
			if (req instanceof ClientBlueprintUpdateSite) {
				sites.add(((ClientBlueprintUpdateSite) req).getUpdateSiteURI());
			} else if (req instanceof ClientBlueprintRequiredCapability
					&& ((ClientBlueprintRequiredCapability) req).getUpdateSiteURI() != null) {
				sites.add(((ClientBlueprintRequiredCapability) req).getUpdateSiteURI());
			} else if (req instanceof ClientBlueprintRequiredSoftware) {
				ClientCatalogSoftware software = ((ClientBlueprintRequiredSoftware) req).resolve(this);
				if (software != null) {
					for (URI uri : software.getUpdateSiteURIs()) {
						sites.add(uri);
					}
				}
			}
		}
		return sites;
	}

	/** The installable units to install (id -> versions), from capabilities and catalog software. */
	public Map<String, VersionRange> getRequiredUnits() {
		Map<String, VersionRange> units = new LinkedHashMap<String, VersionRange>();
		for (ClientBlueprintRequirement req : getMergedRequirements(false)) {
			if (req instanceof ClientBlueprintRequiredCapability) {
				ClientBlueprintRequiredCapability capability = (ClientBlueprintRequiredCapability) req;
				if (IInstallableUnit.NAMESPACE_IU_ID.equals(capability.getNamespace())) {
					// A capability overrides any range already there, including one from catalog
					// software; of two capabilities, the later one wins.
					units.put(capability.getName(), capability.getOmniRange());
				}
			} else if (req instanceof ClientBlueprintRequiredSoftware) {
				ClientCatalogSoftware software = ((ClientBlueprintRequiredSoftware) req).resolve(this);
				if (software == null || software.getInstallableUnitID() == null) {
					Logger.getLogger(ClientBlueprint.class.getName()).warning("Unknown catalog software " //$NON-NLS-1$
							+ ((ClientBlueprintRequiredSoftware) req).getCatalogSoftwareID() + " in " + id); //$NON-NLS-1$
				} else if (!units.containsKey(software.getInstallableUnitID())) {
					// Catalog software brings no version range of its own.
					units.put(software.getInstallableUnitID(), VersionRange.emptyRange);
				}
			}
		}
		return units;
	}

	@Override
	public String toString() {
		return id + ' ' + requirements;
	}
}
