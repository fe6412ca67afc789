package com.privavik.pulse2.client.common.provisioning.user;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * An invitation to a shared profile, as the Pulse server describes it (reply
 * of its {@code invitation} command).
 */
public class ClientInvitation {

	private final String id;
	private final String inviterDisplayName;
	private final String inviteeName;
	private final Set<String> inviteeEmails;
	private final String blueprintID;
	private final boolean inviteeRegistered;
	private String compatibleProfileID;

	/**
	 * @param reply the server's reply: id, inviter, inviteeName, inviteeEmails
	 *            (comma list), blueprint, registered
	 */
	public ClientInvitation(Properties reply) {
		this.id = reply.getProperty("id"); //$NON-NLS-1$
		this.inviterDisplayName = reply.getProperty("inviter", ""); //$NON-NLS-1$ //$NON-NLS-2$
		this.inviteeName = reply.getProperty("inviteeName", ""); //$NON-NLS-1$ //$NON-NLS-2$
		Set<String> emails = new LinkedHashSet<>();
		for (String email : reply.getProperty("inviteeEmails", "").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (!email.isBlank()) {
				emails.add(email.trim());
			}
		}
		this.inviteeEmails = Collections.unmodifiableSet(emails);
		this.blueprintID = reply.getProperty("blueprint"); //$NON-NLS-1$
		this.inviteeRegistered = Boolean.parseBoolean(reply.getProperty("registered")); //$NON-NLS-1$
	}

	public String getID() {
		return id;
	}

	public String getInviterDisplayName() {
		return inviterDisplayName;
	}

	public String getInviteeName() {
		return inviteeName;
	}

	public Set<String> getInviteeEmails() {
		return inviteeEmails;
	}

	/**
	 * @return true when the user id is one of the invitee's e-mail addresses
	 */
	public boolean isInvitee(String userID) {
		return inviteeEmails.stream().anyMatch(email -> email.equalsIgnoreCase(userID));
	}

	/**
	 * @return the id of the shared blueprint
	 */
	public String getBlueprintID() {
		return blueprintID;
	}

	/**
	 * @return true when one of the invitee's e-mail addresses has an account
	 */
	public boolean isInviteeRegistered() {
		return inviteeRegistered;
	}

	/**
	 * @return the id of the installed p2 profile compatible with the shared
	 *         blueprint (same realm), or null
	 */
	public String getCompatibleProfileID() {
		return compatibleProfileID;
	}

	public void setCompatibleProfileID(String profileID) {
		this.compatibleProfileID = profileID;
	}

	/**
	 * @return true when a compatible profile is installed, which the invitee
	 *         can update with the shared one
	 */
	public boolean offerUpdate() {
		return compatibleProfileID != null;
	}
}
