package com.privavik.pulse2.client.updatesite.metadata;

/**
 * The switch for Pulse's own handling of metadata repositories: off while the launcher updates itself from its
 * plain p2 update site, on for blueprint work.
 */
public class PulseMetadataRepositoryFactory {

	private static volatile boolean enabled = true;

	public static void setEnabled(boolean value) {
		enabled = value;
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
