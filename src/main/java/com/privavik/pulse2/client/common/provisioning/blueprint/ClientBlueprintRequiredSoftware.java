/*
 * A blueprint requirement that names a catalog entry by its id. The entry is looked up lazily in
 * the shared catalog and cached in a transient field. It is then turned into a p2 requirement on
 * the entry's installable unit, at any version. Identity and sort order rest on the catalog id
 * alone, so a resolved and an unresolved requirement with the same id compare as equal.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;

/**
 * Software from the Pulse catalog, named by its catalog id.
 */
public class ClientBlueprintRequiredSoftware extends ClientBlueprintRequirement {

	private String catalogSoftwareID;
	/**
	 * Transient, so a serialized form carries only the id; it stays null while the catalog or the
	 * entry is missing, so resolve looks it up again on each call.
	 */
	private transient ClientCatalogSoftware resolved;

	public ClientBlueprintRequiredSoftware() {
	}

	public ClientBlueprintRequiredSoftware(String catalogSoftwareID) {
		this.catalogSoftwareID = catalogSoftwareID;
	}

	public String getCatalogSoftwareID() {
		return catalogSoftwareID;
	}

	public void setCatalogSoftwareID(String catalogSoftwareID) {
		this.catalogSoftwareID = catalogSoftwareID;
	}

	/** The catalog entry found for this software earlier, or null. */
	public ClientCatalogSoftware retrieveSoftwareFromResolve() {
		return resolved;
	}

	/**
	 * Lets a caller that has already found the entry fill the cache, so that resolve skips the
	 * catalog.
	 */
	public void markSoftwareInResolve(ClientCatalogSoftware software) {
		this.resolved = software;
	}

	/** The catalog entry of this software, looked up when not known yet. */
	public ClientCatalogSoftware resolve(ClientBlueprint blueprint) {
		// If the catalog cannot be read, or getSoftwareByID finds no such id and returns null,
		// resolved stays null; the warning is logged only in the CoreException case.
		if (resolved == null) {
			try {
				resolved = ClientCatalogServices.getCatalogForBlueprint(blueprint).getSoftwareByID(catalogSoftwareID);
			} catch (CoreException e) {
				Logger.getLogger(ClientBlueprintRequiredSoftware.class.getName()).log(Level.WARNING,
						"Catalog not available for " + catalogSoftwareID, e); //$NON-NLS-1$
			}
		}
		return resolved;
	}

	@Override
	protected IRequirement toP2Requirement(ClientBlueprint blueprint, boolean withVersions) {
		ClientCatalogSoftware software = resolve(blueprint);
		// No entry, or an entry without a unit id, means nothing to install, which isInstalled
		// reports as NOTAPPLICABLE.
		if (software == null || software.getInstallableUnitID() == null) {
			return null;
		}
		// The version is ignored whatever withVersions says, so both of isInstalled's queries
		// match the same units and catalog software is never reported as NEEDSUPDATE.
		return MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID,
				software.getInstallableUnitID(), VersionRange.emptyRange, null, false, false);
	}

	@Override
	protected String getKey() {
		return catalogSoftwareID;
	}

	@Override
	protected int getKindOrder() {
		return 2;
	}

	@Override
	public String toPrettyString() {
		// Shows the title only once the entry is resolved; before that, the raw catalog id.
		return resolved != null ? resolved.getTitle() : catalogSoftwareID;
	}
}
