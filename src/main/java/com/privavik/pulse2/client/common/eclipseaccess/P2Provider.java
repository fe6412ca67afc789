package com.privavik.pulse2.client.common.eclipseaccess;

import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The client's p2 agent, created once at {@code <configuration dir>/p2} from the IProvisioningAgentProvider in the
 * OSGi service registry, and its services.
 */
public class P2Provider {

	private static final long SERVICE_WAIT = 10000;

	private static ServiceTracker<IProvisioningAgentProvider, IProvisioningAgentProvider> tracker;
	private static IProvisioningAgent agent;

	/**
	 * A service of the client's p2 agent (IProfileRegistry, IPlanner, IEngine, the repository managers, or the
	 * agent itself for IProvisioningAgent); null when the agent does not offer it.
	 *
	 * @throws IllegalStateException when p2 is not available (not running inside OSGi with p2)
	 */
	public static <T> T service(Class<T> type) {
		IProvisioningAgent current = getAgent();
		return type.isInstance(current) ? type.cast(current) : current.getService(type);
	}

	public static synchronized IProvisioningAgent getAgent() {
		if (agent != null) {
			return agent;
		}
		Bundle bundle = FrameworkUtil.getBundle(P2Provider.class);
		if (bundle == null) {
			throw new IllegalStateException("p2 needs OSGi: the client does not run as a bundle"); //$NON-NLS-1$
		}
		try {
			if (bundle.getBundleContext() == null) {
				bundle.start(Bundle.START_TRANSIENT);
			}
			BundleContext context = bundle.getBundleContext();
			if (tracker == null) {
				tracker = new ServiceTracker<>(context, IProvisioningAgentProvider.class, null);
				tracker.open();
			}
			IProvisioningAgentProvider provider = tracker.waitForService(SERVICE_WAIT);
			if (provider == null) {
				throw new IllegalStateException("No p2 agent provider service (is org.apache.felix.scr started?)"); //$NON-NLS-1$
			}
			File location = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "p2"); //$NON-NLS-1$
			agent = provider.createAgent(location.toURI());
			return agent;
		} catch (BundleException | ProvisionException e) {
			throw new IllegalStateException("Could not start the p2 agent: " + e.getMessage(), e); //$NON-NLS-1$
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for p2", e); //$NON-NLS-1$
		}
	}
}
