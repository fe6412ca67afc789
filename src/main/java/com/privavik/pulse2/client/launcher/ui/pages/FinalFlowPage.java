package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A page that ends the flow: a column of controls with a message; there is no
 * Next, and Finish closes the window.
 */
abstract class FinalFlowPage extends FlowWizardPage {

	private Composite container;

	/** Creates the page's control: an empty column. */
	protected Composite createContainer(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		setControl(container);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		layout.verticalSpacing = 8;
		container.setLayout(layout);
		return container;
	}

	/** Adds a wrapping message line to the column. */
	protected static void createMessage(Composite container, String text) {
		Label message = new Label(container, SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.widthHint = 400;
		message.setLayoutData(data);
		message.setText(text);
	}

	@Override
	protected void setControlsEnabled(boolean enabled) {
		if (container != null && !container.isDisposed()) {
			container.setEnabled(enabled);
		}
	}

	@Override
	public boolean canFinish() {
		return true;
	}

	@Override
	public boolean canFlipToNextPage() {
		return false;
	}

	@Override
	public boolean performNext() {
		return false;
	}
}
