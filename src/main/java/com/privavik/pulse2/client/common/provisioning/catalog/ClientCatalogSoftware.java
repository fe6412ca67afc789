/*
 * Holds one catalog entry as ClientCatalogServices.parse builds it from the catalog properties.
 * Entries are equal by id alone. Because of this, and because ClientCatalog keys its map by id,
 * two entries that share an id count as one.
 */
package com.privavik.pulse2.client.common.provisioning.catalog;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * One entry of the Pulse catalog: software that installs one installable
 * unit from its update sites, with optional related software.
 */
public class ClientCatalogSoftware {

	private final String id;
	/**
	 * parse uses the id when the catalog gives no title, and an empty description when it gives
	 * none.
	 */
	private final String title;
	private final String description;
	private final byte[] image;
	private final List<URI> updateSiteURIs;
	private final String installableUnitID;
	private final List<String> relatedSoftwareIDs;

	public ClientCatalogSoftware(String id, String title, String description, byte[] image,
			List<URI> updateSiteURIs, String installableUnitID, List<String> relatedSoftwareIDs) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.image = image;
		// Read-only views of the lists passed in, so holders of this entry cannot add or remove
		// sites or related ids.
		this.updateSiteURIs = Collections.unmodifiableList(updateSiteURIs);
		this.installableUnitID = installableUnitID;
		this.relatedSoftwareIDs = Collections.unmodifiableList(relatedSoftwareIDs);
	}

	public String getID() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/** The icon's bytes (PNG), or null. */
	public byte[] getImage() {
		return image;
	}

	/**
	 * Exposed only as Iterable, so callers can loop over the sites but cannot index them or ask
	 * for a count.
	 */
	public Iterable<URI> getUpdateSiteURIs() {
		return updateSiteURIs;
	}

	public String getInstallableUnitID() {
		return installableUnitID;
	}

	public List<String> getRelatedSoftwareIDs() {
		return relatedSoftwareIDs;
	}

	/**
	 * True when the catalog listed any related id; parse drops empty items, so a related value of
	 * ", ," gives false.
	 */
	public boolean hasOptionalSoftware() {
		return !relatedSoftwareIDs.isEmpty();
	}

	@Override
	public boolean equals(Object obj) {
		// Only the id counts and title, sites and the other fields are ignored; this and hashCode
		// need a non-null id.
		return obj instanceof ClientCatalogSoftware && ((ClientCatalogSoftware) obj).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return title;
	}
}
