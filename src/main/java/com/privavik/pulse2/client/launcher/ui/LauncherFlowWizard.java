package com.privavik.pulse2.client.launcher.ui;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizard;

import org.eclipse.core.runtime.CoreException;

/**
 * The launcher's wizard: it opens on the page of the state the flow starts in.
 */
public class LauncherFlowWizard extends DynamicWizard {

	private final State state;
	private boolean finished;

	public LauncherFlowWizard(State state) {
		this.state = state;
	}

	/**
	 * A finished wizard (its operation goes on in the background) closes
	 * without cancelling anything.
	 */
	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	@Override
	public void addPages() {
		try {
			addPage(FlowStatePageFactory.getPageForState(state));
		} catch (CoreException e) {
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
		}
	}

	@Override
	public boolean performCancel() {
		return finished || super.performCancel();
	}
}
