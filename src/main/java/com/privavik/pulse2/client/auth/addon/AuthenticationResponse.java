package com.privavik.pulse2.client.auth.addon;

import java.util.Properties;

/**
 * What a login add-on hands back after it authenticated the user itself: the
 * user id and further settings (e.g. {@code language}).
 */
public class AuthenticationResponse {

	private final String userID;
	private final Properties properties;

	public AuthenticationResponse(String userID, Properties properties) {
		this.userID = userID;
		this.properties = properties;
	}

	public String getUserID() {
		return userID;
	}

	public Properties getProperties() {
		return properties;
	}
}
