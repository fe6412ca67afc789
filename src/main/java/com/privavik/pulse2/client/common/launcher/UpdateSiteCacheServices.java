/*
 * Keeps a properties file in the client's configuration directory that maps each added update
 * site's URI text to its alias. Every call reloads the file, so a write by addUpdateSiteToCache is
 * seen by the next read; both public methods are synchronized on the class, which serializes their
 * read-modify-write within this JVM.
 */
package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Remembers the update sites the user added (URI -> alias) in the
 * configuration area, so that they can be offered again.
 */
public class UpdateSiteCacheServices {

	private static final Logger LOGGER = Logger.getLogger(UpdateSiteCacheServices.class.getName());

	private static File getCacheFile() {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "updatesites.properties"); //$NON-NLS-1$
	}

	public static synchronized void addUpdateSiteToCache(String alias, URI uri) {
		Properties sites = load();
		// A null alias stores the URI text itself as the alias; a URI already present is
		// overwritten, so a repeated site keeps its latest alias.
		sites.setProperty(uri.toString(), alias == null ? uri.toString() : alias);
		File file = getCacheFile();
		// Creates the configuration directory on first use; a failed write is only logged, and the
		// site is then not remembered.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			sites.store(out, "Update sites added by the user (URI=alias)"); //$NON-NLS-1$
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Could not remember update site " + uri + " in " + file, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** The remembered sites, URI -> alias, in URI order. */
	public static synchronized Map<URI, String> getCachedUpdateSites() {
		Properties sites = load();
		Map<URI, String> result = new LinkedHashMap<URI, String>();
		// The TreeSet sorts the keys as strings and the LinkedHashMap keeps that order; keys that
		// are not valid URIs are logged and skipped.
		for (String key : new TreeSet<String>(sites.stringPropertyNames())) {
			try {
				result.put(new URI(key), sites.getProperty(key));
			} catch (URISyntaxException e) {
				LOGGER.log(Level.WARNING, "Skipping remembered update site " + key, e); //$NON-NLS-1$
			}
		}
		return result;
	}

	/**
	 * Gives empty properties when the file is missing or unreadable, so callers never see a read
	 * error.
	 */
	private static Properties load() {
		Properties sites = new Properties();
		File file = getCacheFile();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				sites.load(in);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Could not read remembered update sites " + file, e); //$NON-NLS-1$
			}
		}
		return sites;
	}
}
