package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.NextState;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState.CredentialsEntryMode;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.launcher.state.WelcomeAcceptInviteChooseActionState;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitationAction;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The start that accepts an invitation to a shared profile: the invitation is
 * read from the Pulse server, the invitee signs in (or registers), the
 * invitation is accepted on the server, then the invitee chooses what to do
 * with the shared profile.
 */
public class StartAcceptInviteTransition extends AbstractTransition {

	private static final Logger LOGGER = Logger.getLogger(StartAcceptInviteTransition.class.getName());

	private String inviteID;
	private boolean hasShownWelcome;
	private String credentials;
	private String rmbID;

	public StartAcceptInviteTransition(InitialState source) {
		super(source);
	}

	public void setInviteID(String inviteID) {
		this.inviteID = inviteID;
	}

	/**
	 * @param hasShownWelcome true: the invitee has seen the welcome already, so
	 *                        it is skipped when there is nothing to choose (no
	 *                        compatible profile installed)
	 */
	public void setHasShowWelcome(boolean hasShownWelcome) {
		this.hasShownWelcome = hasShownWelcome;
	}

	/**
	 * @param credentials the invitee's sign-in as {@code <e-mail>:<password>}
	 *                    (handed over by the explorer), or null
	 */
	public void setCredentialsString(String credentials) {
		this.credentials = credentials;
	}

	/**
	 * @param rmbID the profile the invitee runs now (realm member blueprint
	 *              id); preferred as the profile to update when compatible
	 */
	public void setRmbID(String rmbID) {
		this.rmbID = rmbID;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		if (inviteID == null || inviteID.trim().isEmpty()) {
			throw new TransitionFailedException(AuthenticateTransition.error("No invitation was given.")); //$NON-NLS-1$
		}
		LauncherFlow flow = getSource().getFlow();
		PropertyScope scope = getSource().getScope();
		Properties args = new Properties();
		args.setProperty("id", inviteID.trim()); //$NON-NLS-1$
		ClientInvitation invite = new ClientInvitation(AuthenticateTransition.call("invitation", args)); //$NON-NLS-1$
		NextState next = nextMonitor -> accept(flow, scope, invite, nextMonitor);
		if (credentials != null && !credentials.trim().isEmpty()) {
			CredentialsEntryState signIn = new CredentialsEntryState(flow, scope, CredentialsEntryMode.ACCEPT_INVITE,
					invite, next);
			try {
				CredentialsString given = CredentialsString.parse(credentials.trim());
				if (invite.isInvitee(given.getEmailAddress())) {
					given.signIn(signIn);
					return next.create(monitor);
				}
				LOGGER.info("The credentials handed over are not those of the invitee"); //$NON-NLS-1$
			} catch (TransitionFailedException e) {
				LOGGER.log(Level.INFO, "The credentials handed over cannot be used: " + e.getStatus().getMessage()); //$NON-NLS-1$
			}
		}
		return CredentialsEntryState.start(flow, scope, CredentialsEntryMode.ACCEPT_INVITE, invite, next, monitor);
	}

	/**
	 * Accepts the invitation for the signed-in user and finds the installed
	 * profile the shared one can go into.
	 */
	private State accept(LauncherFlow flow, PropertyScope scope, ClientInvitation invite, IProgressMonitor monitor)
			throws TransitionFailedException {
		String user = PulseServices.getInstance().getUserID();
		if (user == null) {
			throw new TransitionFailedException(
					AuthenticateTransition.error("Accepting an invitation needs a Pulse account.")); //$NON-NLS-1$
		}
		Properties args = new Properties();
		args.setProperty("id", invite.getID()); //$NON-NLS-1$
		args.setProperty("user", user); //$NON-NLS-1$
		AuthenticateTransition.call("acceptInvitation", args); //$NON-NLS-1$
		ClientBlueprint shared;
		try {
			shared = ClientBlueprintServices.getBlueprint(invite.getBlueprintID(), monitor);
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
		invite.setCompatibleProfileID(findCompatibleProfile(shared));
		WelcomeAcceptInviteChooseActionState welcome = new WelcomeAcceptInviteChooseActionState(flow, scope, invite);
		if (!invite.offerUpdate() && hasShownWelcome) {
			AcknowledgeInviteTransition install = welcome.viaAcknowledgeInvite();
			install.setAction(ClientInvitationAction.NEW_INSTALL);
			return install.transition(monitor);
		}
		return welcome;
	}

	/**
	 * @return the id of an installed profile of the shared blueprint's realm
	 *         (the one the invitee runs now when it qualifies), or null
	 */
	private String findCompatibleProfile(ClientBlueprint shared) {
		String found = null;
		for (ClientBlueprint installed : ClientBlueprintServices.getInstalledBlueprints()) {
			if (installed.getRealmID() != shared.getRealmID()) {
				continue;
			}
			if (rmbID != null && (rmbID.equals(installed.getPrimaryID()) || rmbID.equals(installed.getProfileID()))) {
				return installed.getProfileID();
			}
			if (found == null || installed.getPrimaryID().equals(shared.getPrimaryID())) {
				found = installed.getProfileID();
			}
		}
		return found;
	}
}
