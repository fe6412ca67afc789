package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.model.properties.PropertyScope;

/**
 * A state of the launcher flow; the wizard shows the page that
 * FlowStatePageFactory maps it to, and its via...() methods offer the
 * transitions that leave it.
 */
public abstract class State {

	private final LauncherFlow flow;
	private final PropertyScope scope;

	protected State(LauncherFlow flow, PropertyScope scope) {
		this.flow = flow;
		this.scope = scope;
	}

	public LauncherFlow getFlow() {
		return flow;
	}

	public PropertyScope getScope() {
		return scope;
	}
}
