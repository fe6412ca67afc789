/*
 * Starts the normal launcher run. It records in the flow context whether the launcher is offline,
 * then hands over to credentials entry in standard mode. It passes a NextState that decides where
 * the run goes after sign-in. Without a profile id the next state is profile selection; with one,
 * that blueprint is fetched through ClientBlueprintServices and its software details are shown.
 * Both setters should be called before transition, which reads their values.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.NextState;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSelectionState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSoftwareDetailsState;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The normal start: sign in, then choose a profile, or (with a profile id, as
 * for -edit) show that profile's software.
 */
public class StartExploreLaunchTransition extends AbstractTransition {

	/** Flow context key: Boolean, whether the launcher started offline. */
	public static final String OFFLINE = "offline"; //$NON-NLS-1$

	private boolean offline;
	private String profileID;

	public StartExploreLaunchTransition(InitialState source) {
		super(source);
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public void setProfileID(String profileID) {
		this.profileID = profileID;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		final LauncherFlow flow = getSource().getFlow();
		final PropertyScope scope = getSource().getScope();
		// The id is copied into a final local, so the anonymous NextState keeps the value from
		// this moment even if setProfileID is called again later.
		final String id = profileID;
		// Stored before sign-in starts, so later states can read it from the context under
		// OFFLINE.
		flow.getContext().put(OFFLINE, Boolean.valueOf(offline));
		NextState next = new NextState() {
			@Override
			public State create(IProgressMonitor nextMonitor) throws TransitionFailedException {
				// Only a null id leads to selection; an empty string is not checked here and goes
				// to getBlueprint as it is.
				if (id == null) {
					return new BlueprintSelectionState(flow, scope);
				}
				try {
					return new BlueprintSoftwareDetailsState(flow, ClientBlueprintServices.getBlueprint(id, nextMonitor));
				} catch (CoreException e) {
					// A failed fetch becomes a transition failure carrying the same status.
					throw new TransitionFailedException(e.getStatus());
				}
			}
		};
		return CredentialsEntryState.start(flow, scope, CredentialsEntryState.CredentialsEntryMode.STANDARD, null,
				next, monitor);
	}
}
