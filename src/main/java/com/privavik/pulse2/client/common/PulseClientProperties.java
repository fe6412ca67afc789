package com.privavik.pulse2.client.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The bootstrap settings, read before any contact with the Pulse server: a
 * {@code -D} system property wins over the settings file
 * {@code <configuration dir>/pulse.properties}, which wins over the built-in
 * defaults (the server address) and the caller's default.
 */
public final class PulseClientProperties {

	public static final String SERVER_URL = "com.privavik.pulse.server.url"; //$NON-NLS-1$
	public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8765/"; //$NON-NLS-1$
	public static final String SETTINGS_FILE = "pulse.properties"; //$NON-NLS-1$

	private static final Logger LOG = Logger.getLogger(PulseClientProperties.class.getName());

	private static Properties settings;
	private static volatile String language;

	private PulseClientProperties() {
	}

	public static String getProperty(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value == null) {
			value = settings().getProperty(key);
		}
		if (value == null && SERVER_URL.equals(key)) {
			value = DEFAULT_SERVER_URL;
		}
		return value == null ? defaultValue : value;
	}

	/** @return the address of the Pulse server, ending in a slash */
	public static String getServerURL() {
		String url = getProperty(SERVER_URL, DEFAULT_SERVER_URL).trim();
		return url.endsWith("/") ? url : url + "/"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Sets the language of the user (e.g. {@code en}, {@code de_CH}) for this run. */
	public static void setLanguage(String lang) {
		language = lang;
	}

	/** @return the language set by {@link #setLanguage}, or null */
	public static String getLanguage() {
		return language;
	}

	private static synchronized Properties settings() {
		if (settings == null) {
			Properties loaded = new Properties();
			File file = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), SETTINGS_FILE);
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					loaded.load(in);
				} catch (IOException e) {
					LOG.log(Level.WARNING, "Could not read the settings file " + file, e); //$NON-NLS-1$
				}
			}
			settings = loaded;
		}
		return settings;
	}
}
