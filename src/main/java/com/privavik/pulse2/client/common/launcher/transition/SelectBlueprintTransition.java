/*
 * Turns the profile picked on the selection page into a resolving state. When the pick is one of
 * the installed blueprints the source lists, a current copy is fetched through
 * ClientBlueprintServices. If that fetch fails with a CoreException, a warning is logged and the
 * installed copy is used instead. setBlueprint must be called first, or transition fails with an
 * error status.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSelectionState;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Next on the profile selection: resolves the chosen profile (one from the
 * installed list as the server has it now, when the server can be reached).
 */
public class SelectBlueprintTransition extends AbstractTransition {

	private ClientBlueprint blueprint;

	public SelectBlueprintTransition(BlueprintSelectionState source) {
		super(source);
	}

	public void setBlueprint(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		// Without a selection there is nothing to resolve, so the page gets an error instead of a
		// next state.
		if (blueprint == null) {
			throw new TransitionFailedException(new Status(IStatus.ERROR,
					"com.privavik.pulse2.client.common.provisioning", "No profile is selected")); //$NON-NLS-1$
		}
		ClientBlueprint chosen = blueprint;
		// Only picks found in the installed list, as compared by contains, are fetched again; any
		// other pick goes on unchanged.
		if (((BlueprintSelectionState) getSource()).getInstalledBlueprints().contains(chosen)) {
			try {
				chosen = ClientBlueprintServices.getBlueprint(chosen, monitor);
			} catch (CoreException e) {
				// A fetch failure is not fatal: chosen still holds the installed blueprint, so
				// resolving goes on with it.
				Logger.getLogger(SelectBlueprintTransition.class.getName()).log(Level.WARNING,
						"Using the installed version of " + chosen.getPrimaryID(), e); //$NON-NLS-1$
			}
		}
		return new BlueprintResolvingState(getSource().getFlow(), chosen);
	}
}
