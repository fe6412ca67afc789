package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * Connects blueprints to p2: the provisioning context of a blueprint's update
 * sites and the loading of those sites.
 */
public class P2Bridge {

	/**
	 * A context that reads metadata and artifacts from the blueprint's update
	 * sites only.
	 *
	 * @param agent the p2 agent, or null for the client's
	 */
	public static ProvisioningContext getProvisioningContext(IProvisioningAgent agent, ClientBlueprint blueprint,
			IProgressMonitor monitor) {
		return createContext(agent, blueprint.getUpdateSiteURIs());
	}

	/** A context that reads metadata and artifacts from the given sites only. */
	public static ProvisioningContext createContext(IProvisioningAgent agent, Collection<URI> sites) {
		ProvisioningContext context = new ProvisioningContext(agent != null ? agent : P2Provider.getAgent());
		URI[] locations = sites.toArray(new URI[sites.size()]);
		context.setMetadataRepositories(locations);
		context.setArtifactRepositories(locations);
		return context;
	}

	/**
	 * Loads the metadata and the artifact repository of each site.
	 *
	 * @return why each unreadable site failed (empty when all are readable)
	 */
	public static Map<URI, IStatus> loadSites(Collection<URI> sites, IProgressMonitor monitor) {
		IMetadataRepositoryManager metadata = P2Provider.service(IMetadataRepositoryManager.class);
		IArtifactRepositoryManager artifacts = P2Provider.service(IArtifactRepositoryManager.class);
		SubMonitor sub = SubMonitor.convert(monitor, sites.size() * 2);
		Map<URI, IStatus> errors = new LinkedHashMap<>();
		for (URI site : sites) {
			if (sub.isCanceled()) {
				throw new OperationCanceledException();
			}
			try {
				metadata.loadRepository(site, sub.split(1));
				artifacts.loadRepository(site, sub.split(1));
			} catch (ProvisionException e) {
				errors.put(site, e.getStatus());
			}
		}
		return errors;
	}
}
