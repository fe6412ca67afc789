/*
 * Builds the first state of a new launcher flow.
 */
package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.Map;

public class LauncherFlowFactory {

	/**
	 * Starts a new flow sharing the given context map.
	 */
	@SuppressWarnings("unchecked")
	public static InitialState initialize(Map<?, ?> context, PropertyScope scope) {
		// The unchecked cast shares the caller's map as is rather than copying it; the same scope
		// serves both the flow and its initial state.
		return new InitialState(new LauncherFlow((Map<Object, Object>) context, scope), scope);
	}
}
