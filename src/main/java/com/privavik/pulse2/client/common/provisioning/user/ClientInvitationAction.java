package com.privavik.pulse2.client.common.provisioning.user;

/**
 * What the invitee does with the profile shared with them.
 */
public enum ClientInvitationAction {
	/** The compatible installed profile takes on the shared profile. */
	REPLACE,
	/** The shared profile is installed as another profile. */
	NEW_INSTALL
}
