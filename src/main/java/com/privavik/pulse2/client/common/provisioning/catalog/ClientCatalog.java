package com.privavik.pulse2.client.common.provisioning.catalog;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The software offered by the Pulse server, by catalog id.
 */
public class ClientCatalog {

	private final Map<String, ClientCatalogSoftware> software = new LinkedHashMap<String, ClientCatalogSoftware>();
	private final ClientCatalogRoot root = new ClientCatalogRoot(this);

	public ClientCatalog(Collection<ClientCatalogSoftware> entries) {
		for (ClientCatalogSoftware entry : entries) {
			software.put(entry.getID(), entry);
		}
	}

	/** @return the entry, or null when the catalog has no such software */
	public ClientCatalogSoftware getSoftwareByID(String id) {
		return id == null ? null : software.get(id);
	}

	public Collection<ClientCatalogSoftware> getSoftware() {
		return Collections.unmodifiableCollection(software.values());
	}

	public ClientCatalogRoot getRoot() {
		return root;
	}

	/** A catalog of only the given entries of this one (unknown ids are skipped). */
	public ClientCatalog subset(Collection<String> ids) {
		Map<String, ClientCatalogSoftware> chosen = new LinkedHashMap<String, ClientCatalogSoftware>();
		for (String id : ids) {
			if (software.containsKey(id)) {
				chosen.put(id, software.get(id));
			}
		}
		return new ClientCatalog(chosen.values());
	}
}
