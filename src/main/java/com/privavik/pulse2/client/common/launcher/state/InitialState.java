/*
 * The starting state carries only the flow and the scope. Each of its five via methods returns a
 * new transition of its own kind, typed as AbstractTransition, so the caller runs whichever start
 * applies through the same transition(monitor) call.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.transition.AbstractTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartAcceptInviteTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartDirectInstallLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartExploreLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartUninstallProfileTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartUninstallPulseTransition;
import com.privavik.pulse2.model.properties.PropertyScope;

/**
 * The state a flow starts in; each start of the launcher leaves it by one of
 * its transitions.
 */
public class InitialState extends State {

	public InitialState(LauncherFlow flow, PropertyScope scope) {
		super(flow, scope);
	}

	/**
	 * The declared type hides the concrete class; callers need only getSource and transition.
	 */
	public AbstractTransition viaStartAcceptInvite() {
		return new StartAcceptInviteTransition(this);
	}

	public AbstractTransition viaStartDirectInstallLaunch() {
		return new StartDirectInstallLaunchTransition(this);
	}

	public AbstractTransition viaStartExploreLaunch() {
		return new StartExploreLaunchTransition(this);
	}

	public AbstractTransition viaStartUninstallProfile() {
		return new StartUninstallProfileTransition(this);
	}

	public AbstractTransition viaStartUninstallPulse() {
		return new StartUninstallPulseTransition(this);
	}
}
