/*
 * Stands in for Maynstall (outside code, not on Maven Central): only the members the Pulse launcher calls.
 */
package org.eclipse.maynstall.client.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide Maynstall services: the client in use and the session values shared by the actions of one run.
 */
public class MaynstallActionServices {

	private static final MaynstallActionServices INSTANCE = new MaynstallActionServices();

	private final Map<String, Object> session = Collections.synchronizedMap(new HashMap<>());
	private volatile IMaynstallClient client;

	public static MaynstallActionServices getInstance() {
		return INSTANCE;
	}

	public void setMaynstallClient(IMaynstallClient client) {
		this.client = client;
	}

	public IMaynstallClient getMaynstallClient() {
		return client;
	}

	/** The values of the current session (null values allowed). */
	public Map<String, Object> getSession() {
		return session;
	}
}
