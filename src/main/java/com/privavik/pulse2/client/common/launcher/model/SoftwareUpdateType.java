package com.privavik.pulse2.client.common.launcher.model;

/**
 * How a unit of an installed profile changes.
 */
public enum SoftwareUpdateType {
	/** a unit the profile does not have yet */
	ADD,
	/** a newer version of an installed unit */
	UPDATE,
	/** an installed unit the profile no longer requires */
	DELETE
}
