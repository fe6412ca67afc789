/*
 * Builds the page shown when the flow ends in an error. The title, description and message come
 * from the state's FatalErrorDetails. When the details carry a status, it is logged and written,
 * with its children, into a read-only scrolling text. Back asks the state for the transition to
 * the previous step and is offered only when the state says it can go back; Finish just closes.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorDetails;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorState;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.properties.PropertyServices;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Shows an error that ends the flow: its message and the details of its
 * status. Back returns to the step before when there is one; Finish closes.
 */
public class FatalErrorPage extends FinalFlowPage {

	public FatalErrorState getFatalErrorState() {
		return (FatalErrorState) getState();
	}

	@Override
	public void createControl(Composite parent) {
		FatalErrorDetails details = getFatalErrorState().getDetails();
		setTitle(details.getTitle());
		setDescription(details.getDescription());

		Composite container = createContainer(parent);
		createMessage(container, details.getMessage() == null ? "" : details.getMessage()); //$NON-NLS-1$

		IStatus status = details.getStatus();
		if (status != null) {
			// The status is logged each time the control is created, before it is shown.
			LauncherUIActivator.getDefault().getLog().log(status);
			new Label(container, SWT.NONE).setText(PropertyServices.getStringProperty(
					"com.privavik.pulse.launcher.error.details.label", getState().getScope())); //$NON-NLS-1$
			Text text = new Text(container, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
			GridData textData = new GridData(SWT.FILL, SWT.FILL, true, true);
			textData.heightHint = 120;
			text.setLayoutData(textData);
			StringBuilder lines = new StringBuilder();
			describe(status, "", lines); //$NON-NLS-1$
			text.setText(lines.toString());
		}
	}

	/** The status and its children, one indented line each. */
	static void describe(IStatus status, String indent, StringBuilder lines) {
		// Each line is the status message, then the exception message in parentheses when it
		// differs from the status message; children follow two spaces deeper. A status "Install
		// failed" with exception "Disk full" and one child "Artifact missing" gives "Install
		// failed (Disk full)" and then "  Artifact missing".
		lines.append(indent).append(status.getMessage());
		Throwable exception = status.getException();
		if (exception != null && exception.getMessage() != null
				&& !exception.getMessage().equals(status.getMessage())) {
			lines.append(" (").append(exception.getMessage()).append(')'); //$NON-NLS-1$
		}
		lines.append('\n');
		for (IStatus child : status.getChildren()) {
			describe(child, indent + "  ", lines); //$NON-NLS-1$
		}
	}

	@Override
	public boolean canFlipToPreviousPage() {
		return getFatalErrorState().canGoBack();
	}

	@Override
	public boolean performBack() {
		try {
			// Returns true only when the resulting status is OK. A failed transition shows its
			// message on the page, is logged, and leaves the page in place.
			return performTransition(getFatalErrorState().viaBack()).isOK();
		} catch (TransitionFailedException e) {
			setErrorMessage(e.getStatus().getMessage());
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
			return false;
		}
	}

	/** Closes the window. */
	@Override
	public boolean performFinish() {
		return true;
	}

	@Override
	public String getFinishButtonText() {
		return PropertyServices.getStringProperty("com.privavik.pulse.launcher.close.button.label", getState() //$NON-NLS-1$
				.getScope(), "Close"); //$NON-NLS-1$
	}
}
