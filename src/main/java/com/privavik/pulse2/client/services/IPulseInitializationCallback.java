package com.privavik.pulse2.client.services;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * What a start of the client contributes to {@link PulseServices#initialize(IPulseInitializationCallback)}: the
 * progress to report, the chance to set up the connection (or not to connect at all) and the outcome.
 */
public interface IPulseInitializationCallback {

	/** The monitor the initialization reports to; never null. */
	IProgressMonitor getProgressMonitor();

	/**
	 * Called before the server is contacted, on the thread that initializes. The callback may change the
	 * connection settings (e.g. proxies) here.
	 *
	 * @return false to start without contacting the server (the services then start offline)
	 */
	boolean beforeConnect(String serverURL);

	/**
	 * Called once the initialization is over.
	 *
	 * @param failure null when the server answered, else why it could not be reached (the services are offline)
	 */
	void initialized(PulseServices services, CoreException failure);
}
