/*
 * Base class for wizard pages that each show one State. performTransition runs a Transition in the
 * container's progress runner while the page controls are disabled, then shows the page that
 * FlowStatePageFactory maps the resulting state to, or closes the window when the transition
 * returns null. Failures become a TransitionFailedException that carries a status. Subclasses
 * supply enabling of controls and the Back, Next and Finish behaviour that DynamicWizardDialog
 * hands to them.
 */
package com.privavik.pulse2.client.launcher.ui.wizard;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.launcher.ui.FlowStatePageFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardPage;

/**
 * A wizard page showing one state of the launcher flow. Its buttons run the
 * state's transitions; the page of the resulting state is shown next.
 */
public abstract class FlowWizardPage extends WizardPage implements IDynamicWizardPage {

	/**
	 * Null until initState is called.
	 */
	private State state;

	public FlowWizardPage() {
		// Every flow page uses this same page name.
		super(FlowWizardPage.class.getName());
	}

	public void initState(State state) {
		this.state = state;
	}

	public State getState() {
		return state;
	}

	protected abstract void setControlsEnabled(boolean enabled);

	public abstract boolean canFinish();

	public abstract boolean performBack();

	public abstract boolean performNext();

	public boolean performFinish() {
		return false;
	}

	public String getFinishButtonText() {
		return IDialogConstants.FINISH_LABEL;
	}

	@Override
	public boolean canFlipToNextPage() {
		return isPageComplete();
	}

	public boolean canFlipToPreviousPage() {
		return true;
	}

	/**
	 * Runs the transition with the wizard's progress monitor and shows the page
	 * of the state it leads to.
	 */
	public IStatus performTransition(final Transition transition) throws TransitionFailedException {
		// A one-element array holds the result, because the lambda cannot assign a local variable.
		final State[] next = new State[1];
		setControlsEnabled(false);
		try {
			// Runs forked, off the UI thread, and cannot be cancelled.
			getContainer().run(true, false, monitor -> {
				try {
					next[0] = transition.transition(monitor);
				} catch (Exception e) {
					// Wrapping a checked exception lets it pass through the runnable's signature.
					throw new InvocationTargetException(e);
				}
			});
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			Logger.getLogger(FlowWizardPage.class.getName()).log(Level.SEVERE,
					"Could not transition from " + this, t); //$NON-NLS-1$
			// A planning failure keeps its own status; anything else is wrapped together with the
			// page class and the transition.
			if (t instanceof ProvisioningPlanningException) {
				throw new TransitionFailedException(((ProvisioningPlanningException) t).getStatus());
			}
			throw TransitionFailedException.wrap(t, getClass(), transition);
		} catch (InterruptedException e) {
			// No page is shown after an interruption.
			return Status.CANCEL_STATUS;
		} finally {
			// Controls are re-enabled only while the page's control still exists.
			if (getControl() != null && !getControl().isDisposed()) {
				setControlsEnabled(true);
			}
		}
		if (next[0] == null) {
			// the flow has ended
			getContainer().getShell().close();
		} else {
			activatePage(next[0]);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Shows the page that the state maps to.
	 */
	public void activatePage(State newState) throws TransitionFailedException {
		IDynamicWizardPage page;
		try {
			page = FlowStatePageFactory.getPageForState(newState);
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
		// An unmapped state becomes an error that names the state's class, or null if there is no
		// state.
		if (page == null) {
			throw new TransitionFailedException(new Status(IStatus.ERROR,
					"com.privavik.pulse2.client.launcher.ui", //$NON-NLS-1$
					"Unable to determine page to display for state [" //$NON-NLS-1$
							+ (newState == null ? null : newState.getClass().getSimpleName()) + "]")); //$NON-NLS-1$
		}
		// Inside a DynamicWizardDialog, this also adds a new page to the wizard.
		getContainer().showPage(page);
	}
}
