/*
 * Finds the newest version of an installable unit across a list of update sites using the p2
 * metadata repository manager. Units it finds are kept in a per-id cache held by the single shared
 * instance. Once an id is cached, later lookups return the cached unit without reading any site,
 * even when given different sites. An id that no site has is not cached, so it is searched again
 * on every call.
 */
package com.privavik.pulse2.client.launcher.ui.providers;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.p2.IUCollector;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Finds installable units on update sites for display, and remembers them.
 */
public class LauncherP2Services {

	private static final LauncherP2Services INSTANCE = new LauncherP2Services();

	/**
	 * Keyed by unit id; a concurrent map lets several threads read and fill it without locking.
	 */
	private final Map<String, IInstallableUnit> units = new ConcurrentHashMap<String, IInstallableUnit>();

	public static LauncherP2Services getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the latest version of the unit on the sites (unreadable sites are
	 *         skipped), or null when none has it
	 */
	public IInstallableUnit getInstallableUnit(String id, List<URI> sites) {
		IInstallableUnit known = units.get(id);
		if (known != null) {
			return known;
		}
		IMetadataRepositoryManager manager = P2Provider
				.service(IMetadataRepositoryManager.class);
		IUCollector found = new IUCollector();
		for (URI site : sites) {
			try {
				// Each site's latest-version query yields at most its newest unit for the id;
				// results from all sites are gathered before they are compared.
				found.addAll(manager.loadRepository(site, null).query(
						QueryUtil.createLatestQuery(QueryUtil.createIUQuery(id)), null));
			} catch (ProvisionException e) {
				Logger.getLogger(LauncherP2Services.class.getName()).log(Level.WARNING,
						"Could not read update site " + site, e); //$NON-NLS-1$
			}
		}
		IInstallableUnit latest = null;
		for (IInstallableUnit iu : found) {
			// Keeps the highest version across sites: 1.2.0 from one site and 1.3.0 from another
			// gives 1.3.0. On equal versions the first one found stays.
			if (latest == null || iu.getVersion().compareTo(latest.getVersion()) > 0) {
				latest = iu;
			}
		}
		if (latest != null) {
			units.put(id, latest);
		}
		return latest;
	}

	/** The unit found earlier, or null. */
	public IInstallableUnit getCachedInstallableUnit(String id) {
		return units.get(id);
	}
}
