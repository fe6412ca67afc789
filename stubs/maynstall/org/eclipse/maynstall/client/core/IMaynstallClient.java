/*
 * Stands in for Maynstall (outside code, not on Maven Central): only the members the Pulse launcher calls.
 */
package org.eclipse.maynstall.client.core;

import java.util.Map;

/**
 * A client that Maynstall's action services work through; it contributes what it provides (for example a local
 * repository) to each new session.
 */
public interface IMaynstallClient {

	void initializeSession(Map<String, Object> session);
}
