package com.privavik.pulse2.client.common.internal.download;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.equinox.p2.repository.IRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An artifact repository seen as the places its artifacts can be downloaded
 * from: itself and the mirrors its {@code p2.mirrorsURL} lists. Looking them
 * up resolves their host names, so that the downloads that follow find them
 * in the DNS cache.
 */
public class PulseDownloadRepository {

	private static final Logger LOGGER = Logger.getLogger(PulseDownloadRepository.class.getName());
	private static final int TIMEOUT = 5000;

	private final IArtifactRepository repository;

	public PulseDownloadRepository(IArtifactRepository repository) {
		this.repository = repository;
	}

	/** @return the repository's location followed by its mirrors, with resolvable hosts */
	public URI[] getMirrors() {
		// The repository's own location is added first and stays first. A mirror equal to it or to
		// another mirror is dropped.
		Set<URI> locations = new LinkedHashSet<>();
		locations.add(repository.getLocation());
		String mirrorsURL = repository.getProperty(IRepository.PROP_MIRRORS_URL);
		if (mirrorsURL != null && mirrorsURL.trim().length() > 0) {
			locations.addAll(readMirrors(mirrorsURL.trim()));
		}
		List<URI> reachable = new ArrayList<>();
		for (URI location : locations) {
			String host = location.getHost();
			// Locations without a host, such as file URIs, are kept without a lookup.
			if (host != null) {
				try {
					// The address is not used. The lookup puts the host in the DNS cache, and a
					// host that cannot be resolved drops the location.
					InetAddress.getByName(host);
				} catch (UnknownHostException e) {
					LOGGER.fine("Unknown mirror host " + host); //$NON-NLS-1$
					continue;
				}
			}
			reachable.add(location);
		}
		return reachable.toArray(new URI[reachable.size()]);
	}

	private static List<URI> readMirrors(String mirrorsURL) {
		List<URI> mirrors = new ArrayList<>();
		try {
			URLConnection connection = new URL(mirrorsURL).openConnection();
			// Both waits are capped at 5 seconds, so an unreachable mirrors list cannot hold up
			// getMirrors for long.
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			try (InputStream in = connection.getInputStream()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Any DOCTYPE makes the parse fail, so no external DTD or entity is fetched, and
				// no mirrors are read.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
				NodeList nodes = factory.newDocumentBuilder().parse(in).getElementsByTagName("mirror"); //$NON-NLS-1$
				for (int i = 0; i < nodes.getLength(); i++) {
					String url = ((Element) nodes.item(i)).getAttribute("url"); //$NON-NLS-1$
					if (url.length() > 0) {
						try {
							mirrors.add(new URI(url));
						} catch (URISyntaxException e) {
							LOGGER.fine("Invalid mirror " + url); //$NON-NLS-1$
						}
					}
				}
			}
		} catch (Exception e) {
			// Mirrors read before a failure are kept; the failure only loses the rest. Timeouts,
			// bad URLs and parse errors all end up here.
			LOGGER.log(Level.FINE, "Mirrors not read from " + mirrorsURL, e); //$NON-NLS-1$
		}
		return mirrors;
	}
}
