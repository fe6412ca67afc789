package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.transition.SelectBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartExploreLaunchTransition;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The user chooses a profile: one of the installed profiles or one of their
 * profiles on the server.
 */
public class BlueprintSelectionState extends State {

	private final Set<ClientBlueprint> installed;
	private final Set<ClientBlueprint> onServer;
	private IStatus serverError;

	/** Reads the installed profiles and (unless the launcher started offline) the user's profiles on the server. */
	public BlueprintSelectionState(LauncherFlow flow, PropertyScope scope) {
		super(flow, scope);
		installed = Collections.unmodifiableSet(new LinkedHashSet<ClientBlueprint>(
				ClientBlueprintServices.getInstalledBlueprints()));
		Set<ClientBlueprint> result = new LinkedHashSet<ClientBlueprint>();
		if (!Boolean.TRUE.equals(flow.getContext().get(StartExploreLaunchTransition.OFFLINE))) {
			try {
				result.addAll(ClientBlueprintServices.getServerBlueprints(new NullProgressMonitor()));
			} catch (CoreException e) {
				serverError = e.getStatus();
				Logger.getLogger(BlueprintSelectionState.class.getName()).log(Level.WARNING,
						"Could not list the user's profiles", e); //$NON-NLS-1$
			}
		}
		onServer = Collections.unmodifiableSet(result);
	}

	public Set<ClientBlueprint> getInstalledBlueprints() {
		return installed;
	}

	/** The signed-in user's profiles on the server (none when the launcher started offline). */
	public Set<ClientBlueprint> getServerBlueprints() {
		return onServer;
	}

	/** Why the server's profiles could not be listed, or null. */
	public IStatus getServerError() {
		return serverError;
	}

	public SelectBlueprintTransition viaNext() {
		return new SelectBlueprintTransition(this);
	}
}
