package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.Map;

/**
 * The flow that the states of one launcher run share: its default scope and
 * the values that transitions hand on to later states.
 */
public class LauncherFlow {

	private final Map<Object, Object> context;
	private final PropertyScope scope;

	public LauncherFlow(Map<Object, Object> context, PropertyScope scope) {
		this.context = context;
		this.scope = scope;
	}

	public Map<Object, Object> getContext() {
		return context;
	}

	public PropertyScope getScope() {
		return scope;
	}
}
