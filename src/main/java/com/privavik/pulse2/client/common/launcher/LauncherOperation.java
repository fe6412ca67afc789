package com.privavik.pulse2.client.common.launcher;

/**
 * What carrying out a profile's plan does: install or update its software
 * (and then start it), only start it, or nothing.
 */
public enum LauncherOperation {
	INSTALL,
	INSTALL_LAUNCH,
	UPDATE,
	UPDATE_LAUNCH,
	LAUNCH,
	/** launch after the user declined the offered updates */
	FORCE_UPTODATE_LAUNCH,
	/** launch of an installed profile that the server no longer has */
	ORPHAN_LAUNCH,
	NO_UPDATE_NEEDED;

	/** @return whether the profile's program is started */
	public boolean launches() {
		return this == INSTALL_LAUNCH || this == UPDATE_LAUNCH || this == LAUNCH || this == FORCE_UPTODATE_LAUNCH
				|| this == ORPHAN_LAUNCH;
	}
}
