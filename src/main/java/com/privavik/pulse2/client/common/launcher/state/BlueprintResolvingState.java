package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.transition.AbstractTransition;
import com.privavik.pulse2.client.common.launcher.transition.DeclineBlueprintUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.FatalErrorTransition;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A blueprint is resolved with the p2 planner against its update sites; the
 * result tells whether it is installed, updated or launched.
 */
public class BlueprintResolvingState extends State {

	private final ClientBlueprint blueprint;

	public BlueprintResolvingState(LauncherFlow flow, ClientBlueprint blueprint) {
		super(flow, scopeOf(flow, blueprint));
		this.blueprint = blueprint;
	}

	/** The blueprint's own scope (its texts and settings), else the flow's. */
	static PropertyScope scopeOf(LauncherFlow flow, ClientBlueprint blueprint) {
		PropertyScope scope = blueprint == null ? null : blueprint.getPropertyScope();
		return scope != null ? scope : flow.getScope();
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	/** Resolves; unreadable sites raise a BadUpdateSiteException. */
	public AbstractTransition viaResolveBlueprint() {
		return new ResolveBlueprintTransition(this, false);
	}

	/** Resolves with the readable sites only. */
	public AbstractTransition viaContinueResolveBlueprint() {
		return new ResolveBlueprintTransition(this, true);
	}

	public FatalErrorTransition viaFatalError() {
		return new FatalErrorTransition(this);
	}

	/**
	 * Resolves the blueprint of a resolving state. A profile that is not
	 * installed is installed; an installed one with newer versions on its
	 * sites offers them; one whose blueprint asks for other software shows the
	 * changes, unless the user declined this version of the blueprint; else it
	 * is launched.
	 */
	public static class ResolveBlueprintTransition extends AbstractTransition {

		private final boolean ignoreBadSites;

		public ResolveBlueprintTransition(BlueprintResolvingState source, boolean ignoreBadSites) {
			super(source);
			this.ignoreBadSites = ignoreBadSites;
		}

		@Override
		public State transition(IProgressMonitor monitor)
				throws TransitionFailedException, ProvisioningPlanningException, BadUpdateSiteException {
			LauncherFlow flow = getSource().getFlow();
			ClientBlueprint blueprint = ((BlueprintResolvingState) getSource()).getBlueprint();
			try {
				LauncherProvisioningPlan plan = LauncherProvisioningPlan.resolve(blueprint, null, ignoreBadSites,
						monitor);
				if (!plan.isInstalled()) {
					return new BlueprintLaunchState(flow, blueprint, plan);
				}
				if (!plan.getOfferedUpdates().isEmpty()) {
					return new UpdateSoftwareAcceptanceState(flow, blueprint, plan);
				}
				if (!plan.changesBlueprint()) {
					return new BlueprintLaunchState(flow, blueprint, plan);
				}
				if (DeclineBlueprintUpdatesTransition.isDeclined(blueprint)) {
					// the user asked not to be reminded of this version of the blueprint: launch what is installed
					ClientBlueprint installed = ClientBlueprintServices.getBlueprint(blueprint.getProfile(), monitor);
					if (installed != null) {
						return new BlueprintLaunchState(flow, installed,
								LauncherProvisioningPlan.resolve(installed, null, true, monitor));
					}
				}
				return new UpdateBlueprintAcceptanceState(flow, blueprint, plan);
			} catch (RuntimeException e) {
				// p2 missing, cancelled or failing: the page shows it as an error
				throw TransitionFailedException.wrap(e, BlueprintResolvingState.class, this);
			}
		}
	}
}
