package com.privavik.pulse.compatibility;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URI helpers that behave the same on every Eclipse version the client runs
 * on; they delegate to Equinox's own URIUtil.
 */
public class URIUtil {

	/** The URI as text with its escaped characters decoded (for display). */
	public static String toUnencodedString(URI uri) {
		return org.eclipse.core.runtime.URIUtil.toUnencodedString(uri);
	}

	/**
	 * A URI from text that may contain characters a URI does not allow (such
	 * as spaces in a file path); plain file paths become file: URIs.
	 */
	public static URI fromString(String text) throws URISyntaxException {
		return org.eclipse.core.runtime.URIUtil.fromString(text);
	}
}
