package com.privavik.pulse2.client.common.provisioning.catalog;

import java.util.Collection;

/**
 * The tree node grouping the software of a catalog.
 */
public class ClientCatalogRoot {

	private final ClientCatalog catalog;

	ClientCatalogRoot(ClientCatalog catalog) {
		this.catalog = catalog;
	}

	public Collection<ClientCatalogSoftware> getSoftware() {
		return catalog.getSoftware();
	}
}
