/*
 * Turns the invitee's choice into a profile id for the shared blueprint. Call setAction before
 * transition. The transition loads the blueprint named by the invitation, then either takes the
 * compatible installed profile's id or picks the first unused numbered id. It passes the blueprint
 * to a BlueprintResolvingState.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingState;
import com.privavik.pulse2.client.common.launcher.state.WelcomeAcceptInviteChooseActionState;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitationAction;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;

/**
 * The invitee's choice: the compatible installed profile takes on the shared
 * blueprint (REPLACE), or the shared blueprint is installed as a new profile
 * {@code <blueprint id>-<n>} (NEW_INSTALL). Either way the blueprint is
 * resolved next.
 */
public class AcknowledgeInviteTransition extends AbstractTransition {

	private ClientInvitationAction action;

	public AcknowledgeInviteTransition(WelcomeAcceptInviteChooseActionState source) {
		super(source);
	}

	public void setAction(ClientInvitationAction action) {
		this.action = action;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		// Without a choice, fail with a message the page can show.
		if (action == null) {
			throw new TransitionFailedException(AuthenticateTransition.error("Choose what to do with the shared profile.")); //$NON-NLS-1$
		}
		ClientInvitation invite = ((WelcomeAcceptInviteChooseActionState) getSource()).getInvite();
		ClientBlueprint shared;
		try {
			// A failed fetch is rethrown with the CoreException's own status.
			shared = ClientBlueprintServices.getBlueprint(invite.getBlueprintID(), monitor);
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		if (action == ClientInvitationAction.REPLACE) {
			// A missing compatible id and an id the registry does not know both leave profile
			// null, which ends in the failure below.
			IProfile profile = invite.getCompatibleProfileID() == null ? null
					: registry.getProfile(invite.getCompatibleProfileID());
			ClientBlueprint installed = profile == null ? null : ClientBlueprintServices.getBlueprint(profile, monitor);
			if (installed == null) {
				throw new TransitionFailedException(AuthenticateTransition.error(
						"No installed profile is compatible with the shared profile; install it as a new profile.")); //$NON-NLS-1$
			}
			shared.setProfileID(profile.getProfileId());
			shared.markApplied(installed);
		} else {
			// Numbering starts at 1 and goes up until an id is free. For example, with primary id
			// x and profiles x-1 and x-2 present, the loop stops at n = 3 and gives x-3.
			String base = shared.getPrimaryID() + '-';
			int n = 1;
			while (registry.getProfile(base + n) != null) {
				n++;
			}
			shared.setProfileID(base + n);
			shared.markApplied(shared);
		}
		return new BlueprintResolvingState(getSource().getFlow(), shared);
	}
}
