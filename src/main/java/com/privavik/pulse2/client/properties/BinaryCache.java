package com.privavik.pulse2.client.properties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The images and other binary resources that properties name. A name is either
 * a URL ({@code file:}, {@code http:}; the server may name files of its own) or
 * a resource of the client bundle under
 * {@code com/privavik/pulse2/client/properties/images/}. Resources named by
 * loaded scopes are fetched in the background; {@link #waitForInitialization}
 * returns once those are loaded.
 */
public final class BinaryCache {

	private static final Logger LOG = Logger.getLogger(BinaryCache.class.getName());

	private static final Map<String, byte[]> binaries = new ConcurrentHashMap<>();
	private static final Set<String> missing = ConcurrentHashMap.newKeySet();

	private static final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "Pulse binary cache"); //$NON-NLS-1$
		thread.setDaemon(true);
		return thread;
	});

	private BinaryCache() {
	}

	/**
	 * @return the bytes of the named resource, or null when it cannot be read
	 */
	public static byte[] getBinary(String name) {
		if (name == null || name.trim().length() == 0) {
			return null;
		}
		String key = name.trim();
		byte[] bytes = binaries.get(key);
		if (bytes == null && !missing.contains(key)) {
			bytes = load(key);
			if (bytes != null) {
				binaries.put(key, bytes);
			} else {
				missing.add(key);
			}
		}
		return bytes;
	}

	/** Loads the named resources in the background. */
	static void prefetch(Collection<String> names) {
		for (String name : names) {
			loader.execute(() -> getBinary(name));
		}
	}

	/** Returns once every resource asked for so far has been loaded (or failed). */
	public static void waitForInitialization() {
		try {
			loader.submit(() -> { }).get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			LOG.log(Level.WARNING, "Loading binary resources failed", e.getCause()); //$NON-NLS-1$
		}
	}

	private static byte[] load(String name) {
		try (InputStream in = open(name)) {
			if (in == null) {
				LOG.warning("Binary resource not found: " + name); //$NON-NLS-1$
				return null;
			}
			return in.readAllBytes();
		} catch (IOException e) {
			LOG.log(Level.WARNING, "Could not read binary resource " + name, e); //$NON-NLS-1$
			return null;
		}
	}

	private static InputStream open(String name) throws IOException {
		if (name.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) { //$NON-NLS-1$
			return new URL(name).openStream();
		}
		return BinaryCache.class.getResourceAsStream("images/" + name); //$NON-NLS-1$
	}
}
