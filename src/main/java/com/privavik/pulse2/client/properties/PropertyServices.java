package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;

/**
 * Texts, settings and image names by key and scope. A look-up tries, in order:
 * the system override scope (a {@code -D} system property, then the server's
 * {@code system} scope), the scope itself and its parents (properties fetched
 * from the Pulse server and cached), the defaults shipped in
 * {@code defaults.properties} (and {@code defaults_<language>.properties}),
 * and last the caller's default.
 */
public final class PropertyServices {

	private static final Logger LOG = Logger.getLogger(PropertyServices.class.getName());

	private static final SystemOverrideScope SYSTEM = new SystemOverrideScope();

	/** Properties fetched from the server, by scope id. */
	private static final Map<String, Properties> scopes = new ConcurrentHashMap<>();
	/** Scopes whose lazy fetch failed: not retried until loaded explicitly. */
	private static final Set<String> failed = ConcurrentHashMap.newKeySet();

	private static volatile boolean serverAccess = true;
	private static Properties defaults;

	private PropertyServices() {
	}

	public static String getStringProperty(String key, PropertyScope scope) {
		return getStringProperty(key, scope, null);
	}

	public static String getStringProperty(String key, PropertyScope scope, String defaultValue) {
		String value = lookup(key, scope);
		return value != null ? value : defaultValue;
	}

	public static boolean getBooleanProperty(String key, PropertyScope scope, boolean defaultValue) {
		String value = lookup(key, scope);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public static int getIntegerProperty(String key, PropertyScope scope, int defaultValue) {
		String value = lookup(key, scope);
		if (value != null) {
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				LOG.warning("Property " + key + " is not a number: " + value); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return defaultValue;
	}

	/**
	 * The value converted to the type of the default (Boolean, Integer); with a
	 * String or null default, the text itself.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getProperty(String key, PropertyScope scope, T defaultValue) {
		if (defaultValue instanceof Boolean) {
			return (T) Boolean.valueOf(getBooleanProperty(key, scope, (Boolean) defaultValue));
		} else if (defaultValue instanceof Integer) {
			return (T) Integer.valueOf(getIntegerProperty(key, scope, (Integer) defaultValue));
		}
		String value = lookup(key, scope);
		return value != null ? (T) value : defaultValue;
	}

	/** @return the locale of the language set for this run ({@link PulseClientProperties#getLanguage}), else the JVM's */
	public static Locale getDefinedLocale() {
		String language = PulseClientProperties.getLanguage();
		return language != null ? toLocale(language) : Locale.getDefault();
	}

	/** Sets the user's language (e.g. {@code en}, {@code de_CH}); the shipped defaults follow it. */
	public static void setLanguage(String language) {
		PulseClientProperties.setLanguage(language);
		synchronized (PropertyServices.class) {
			defaults = null;
		}
	}

	/**
	 * From now on look-ups do not fetch scopes from the server; they use what is
	 * cached and the shipped defaults. {@link #loadPropertiesForScope} fetches
	 * anyway and turns server access back on.
	 */
	public static void disableServerAccess() {
		serverAccess = false;
	}

	/**
	 * Fetches the properties of the scope and of its parents from the Pulse
	 * server (again) and turns server access back on.
	 *
	 * @return false when the server could not be reached or refused
	 */
	public static boolean loadPropertiesForScope(PropertyScope scope) {
		serverAccess = true;
		for (PropertyScope s = scope; s != null; s = s.getParent()) {
			if (s == scope || !scopes.containsKey(s.getID())) {
				if (fetch(s) == null) {
					return false;
				}
			}
		}
		return true;
	}

	private static String lookup(String key, PropertyScope scope) {
		String value = System.getProperty(key);
		if (value == null) {
			value = scopeProperties(SYSTEM).getProperty(key);
		}
		for (PropertyScope s = scope; value == null && s != null; s = s.getParent()) {
			if (!SYSTEM.equals(s)) {
				value = scopeProperties(s).getProperty(key);
			}
		}
		if (value == null) {
			value = defaults().getProperty(key);
		}
		return value;
	}

	private static Properties scopeProperties(PropertyScope scope) {
		Properties properties = scopes.get(scope.getID());
		if (properties == null) {
			properties = new Properties();
			if (serverAccess && !failed.contains(scope.getID()) && PulseServices.isInitialized()
					&& !PulseServices.getInstance().isOffline()) {
				Properties fetched = fetch(scope);
				if (fetched != null) {
					properties = fetched;
				} else {
					failed.add(scope.getID());
				}
			}
		}
		return properties;
	}

	private static Properties fetch(PropertyScope scope) {
		Properties args = new Properties();
		args.setProperty("scope", scope.getID()); //$NON-NLS-1$
		try {
			Properties reply = PulseServices.getInstance().call("properties", args); //$NON-NLS-1$
			Properties properties = reply != null ? reply : new Properties();
			scopes.put(scope.getID(), properties);
			failed.remove(scope.getID());
			BinaryCache.prefetch(imageNames(properties));
			return properties;
		} catch (CoreException e) {
			LOG.log(Level.WARNING, "Could not load the properties of scope " + scope.getID() + ": " //$NON-NLS-1$ //$NON-NLS-2$
					+ e.getStatus().getMessage());
			return null;
		}
	}

	private static synchronized Properties defaults() {
		if (defaults == null) {
			Properties loaded = new Properties();
			read(loaded, "defaults.properties"); //$NON-NLS-1$
			Locale defined = getDefinedLocale();
			if (defined.getLanguage().length() > 0) {
				read(loaded, "defaults_" + defined.getLanguage() + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
				if (defined.getCountry().length() > 0) {
					read(loaded, "defaults_" + defined.getLanguage() + "_" + defined.getCountry() + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
			defaults = loaded;
			BinaryCache.prefetch(imageNames(loaded));
		}
		return defaults;
	}

	private static void read(Properties into, String resource) {
		try (InputStream in = PropertyServices.class.getResourceAsStream(resource)) {
			if (in != null) {
				into.load(in);
			}
		} catch (IOException e) {
			LOG.log(Level.WARNING, "Could not read " + resource, e); //$NON-NLS-1$
		}
	}

	/** Values of image keys ({@code ….image.…}) name binary resources. */
	private static List<String> imageNames(Properties properties) {
		List<String> names = new ArrayList<>();
		for (String key : properties.stringPropertyNames()) {
			if (key.contains(".image")) { //$NON-NLS-1$
				names.add(properties.getProperty(key));
			}
		}
		return names;
	}

	private static Locale toLocale(String language) {
		return Locale.forLanguageTag(language.trim().replace('_', '-'));
	}
}
