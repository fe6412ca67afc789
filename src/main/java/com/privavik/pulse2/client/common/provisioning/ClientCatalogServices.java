package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.services.PulseServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;

/**
 * The Pulse catalog, read from the server once per run and kept in the
 * configuration area for use while the server cannot be reached.
 */
public class ClientCatalogServices {

	private static final Logger LOGGER = Logger.getLogger(ClientCatalogServices.class.getName());
	private static ClientCatalog catalog;

	/** The catalog the blueprint's software comes from. */
	public static synchronized ClientCatalog getCatalogForBlueprint(ClientBlueprint blueprint) throws CoreException {
		if (catalog == null) {
			File cache = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "catalog.properties"); //$NON-NLS-1$
			Properties properties;
			try {
				properties = PulseServices.getInstance().call("catalog", new Properties()); //$NON-NLS-1$
				try (OutputStream out = new FileOutputStream(cache)) {
					properties.store(out, "Pulse catalog as last read from the server"); //$NON-NLS-1$
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Could not keep the catalog in " + cache, e); //$NON-NLS-1$
				}
			} catch (CoreException e) {
				if (!cache.isFile()) {
					throw e;
				}
				LOGGER.log(Level.WARNING, "Catalog not read from the server; using " + cache, e); //$NON-NLS-1$
				properties = new Properties();
				try (InputStream in = new FileInputStream(cache)) {
					properties.load(in);
				} catch (IOException ioe) {
					throw e;
				}
			}
			catalog = parse(properties);
		}
		return catalog;
	}

	/** Reads the catalog format (ids, and per id title, description, image, sites, iu, related). */
	public static ClientCatalog parse(Properties properties) {
		List<ClientCatalogSoftware> entries = new ArrayList<ClientCatalogSoftware>();
		for (String id : list(properties.getProperty("ids"))) { //$NON-NLS-1$
			List<URI> sites = new ArrayList<URI>();
			for (String site : list(properties.getProperty(id + ".sites"))) { //$NON-NLS-1$
				try {
					sites.add(new URI(site));
				} catch (URISyntaxException e) {
					LOGGER.log(Level.WARNING, "Bad update site of catalog software " + id + ": " + site, e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			String image = properties.getProperty(id + ".image"); //$NON-NLS-1$
			entries.add(new ClientCatalogSoftware(id, properties.getProperty(id + ".title", id), //$NON-NLS-1$
					properties.getProperty(id + ".description", ""), //$NON-NLS-1$ //$NON-NLS-2$
					image == null ? null : Base64.getMimeDecoder().decode(image), sites,
					properties.getProperty(id + ".iu"), list(properties.getProperty(id + ".related")))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new ClientCatalog(entries);
	}

	/** The items of a comma-separated list, trimmed, without empty ones (none for null). */
	static List<String> list(String value) {
		List<String> result = new ArrayList<String>();
		if (value != null) {
			for (String item : value.split(",")) { //$NON-NLS-1$
				if (item.trim().length() > 0) {
					result.add(item.trim());
				}
			}
		}
		return result;
	}
}
