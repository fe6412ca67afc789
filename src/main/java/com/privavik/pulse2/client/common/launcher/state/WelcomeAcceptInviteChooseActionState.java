package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeInviteTransition;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.model.properties.PropertyScope;

/**
 * The invitation was accepted: the invitee chooses whether the shared profile
 * goes into their compatible installed profile or is installed as a new one.
 */
public class WelcomeAcceptInviteChooseActionState extends State {

	private final ClientInvitation invite;

	public WelcomeAcceptInviteChooseActionState(LauncherFlow flow, PropertyScope scope, ClientInvitation invite) {
		super(flow, scope);
		this.invite = invite;
	}

	public ClientInvitation getInvite() {
		return invite;
	}

	public AcknowledgeInviteTransition viaAcknowledgeInvite() {
		return new AcknowledgeInviteTransition(this);
	}
}
