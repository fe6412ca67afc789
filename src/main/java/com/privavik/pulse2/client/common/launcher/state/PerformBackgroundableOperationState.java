package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.IBackgroundableAware;
import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.transition.FatalErrorTransition;
import com.privavik.pulse2.model.properties.PropertyScope;

/**
 * An operation (install, update, launch, uninstall) runs while its page shows
 * the progress.
 */
public class PerformBackgroundableOperationState extends State {

	private final BackgroundableOperation operation;
	private final State back;

	/**
	 * @param back the state the operation was started from (offered again
	 *             after a failure), or null
	 */
	public PerformBackgroundableOperationState(LauncherFlow flow, PropertyScope scope,
			BackgroundableOperation operation, State back) {
		super(flow, scope);
		this.operation = operation;
		this.back = back;
	}

	public BackgroundableOperation getOperation() {
		return operation;
	}

	public IBackgroundableAware getBackgroundableAware() {
		return operation.getBackgroundableAware();
	}

	public FatalErrorTransition viaFatalError() {
		return new FatalErrorTransition(this, back);
	}
}
