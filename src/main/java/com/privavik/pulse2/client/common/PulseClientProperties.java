package com.privavik.pulse2.client.common;

import com.privavik.pulse2.common.util.PropertiesFiles;

import java.io.File;
import java.util.Properties;

/**
 * The bootstrap settings, read before any contact with the Pulse server: a
 * {@code -D} system property wins over the settings file
 * {@code <configuration dir>/pulse.properties}, which wins over the caller's
 * default.
 */
public final class PulseClientProperties {

	public static final String SERVER_URL = "com.privavik.pulse.server.url"; //$NON-NLS-1$
	public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8765/"; //$NON-NLS-1$
	public static final String SETTINGS_FILE = "pulse.properties"; //$NON-NLS-1$

	private static Properties settings;
	private static volatile String language;

	private PulseClientProperties() {
	}

	public static String getProperty(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value == null) {
			value = settings().getProperty(key);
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
			settings = PropertiesFiles.load(
					new File(PulseClientPaths.getInstance().getConfigurationDirectory(), SETTINGS_FILE));
		}
		return settings;
	}
}
