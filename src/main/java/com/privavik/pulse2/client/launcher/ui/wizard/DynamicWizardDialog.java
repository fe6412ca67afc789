/*
 * Wizard window in which Back and Next go to the performBack and performNext of the current
 * FlowWizardPage; other pages keep the default behaviour. showPage first adds pages that belong to
 * no wizard yet, so the flow can create pages while it runs. updateButtons puts the flow page's
 * Back state and Finish label on top of the default button states, and close tells an
 * ICloseAwarePage before closing. Location and size can be set before the window opens.
 */
package com.privavik.pulse2.client.launcher.ui.wizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

/**
 * The window of a dynamic wizard: Next, Back and Finish are handed to the
 * flow page shown, and pages the flow creates are added as they are shown.
 */
public class DynamicWizardDialog extends WizardDialog implements IDynamicWizardContainer {

	/**
	 * The buttons switched by setButtonsEnabled, Cancel included.
	 */
	private static final int[] BUTTONS = { IDialogConstants.BACK_ID, IDialogConstants.NEXT_ID,
			IDialogConstants.FINISH_ID, IDialogConstants.CANCEL_ID };

	private Point wizardLocation;
	private Point wizardSize;

	public DynamicWizardDialog(Shell parentShell, IWizard wizard) {
		super(parentShell, wizard);
	}

	@Override
	public Button getButton(int id) {
		// Made public so that code outside the dialog can reach the buttons.
		return super.getButton(id);
	}

	public void setWizardLocation(Point location) {
		this.wizardLocation = location;
	}

	public void setWizardSize(Point size) {
		this.wizardSize = size;
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		// Negative coordinates count as unset, and JFace places the window.
		if (wizardLocation != null && wizardLocation.x >= 0 && wizardLocation.y >= 0) {
			return wizardLocation;
		}
		return super.getInitialLocation(initialSize);
	}

	@Override
	protected Point getInitialSize() {
		// A zero or negative dimension counts as unset.
		if (wizardSize != null && wizardSize.x > 0 && wizardSize.y > 0) {
			return wizardSize;
		}
		return super.getInitialSize();
	}

	public void setButtonsEnabled(boolean enabled) {
		for (int id : BUTTONS) {
			Button button = getButton(id);
			if (button != null && !button.isDisposed()) {
				button.setEnabled(enabled);
			}
		}
		// Re-enabling reapplies the page-driven states, so a button the page keeps disabled is
		// disabled again.
		if (enabled) {
			updateButtons();
		}
	}

	@Override
	public void showPage(IWizardPage page) {
		// addPage sets the page's wizard, so a page is added only once; the cast requires the
		// wizard to be a Wizard.
		if (page != null && page.getWizard() == null) {
			((Wizard) getWizard()).addPage(page);
		}
		super.showPage(page);
	}

	@Override
	protected void nextPressed() {
		if (getCurrentPage() instanceof FlowWizardPage) {
			((FlowWizardPage) getCurrentPage()).performNext();
		} else {
			super.nextPressed();
		}
	}

	@Override
	protected void backPressed() {
		if (getCurrentPage() instanceof FlowWizardPage) {
			((FlowWizardPage) getCurrentPage()).performBack();
		} else {
			super.backPressed();
		}
	}

	@Override
	public void updateButtons() {
		super.updateButtons();
		if (getCurrentPage() instanceof FlowWizardPage) {
			FlowWizardPage page = (FlowWizardPage) getCurrentPage();
			Button back = getButton(IDialogConstants.BACK_ID);
			if (back != null) {
				// Replaces the back state that super set with the flow page's own answer.
				back.setEnabled(page.canFlipToPreviousPage());
			}
			Button finish = getButton(IDialogConstants.FINISH_ID);
			// The text is compared first so that layout runs only when the label actually changes,
			// letting the bar fit a longer label.
			if (finish != null && !finish.getText().equals(page.getFinishButtonText())) {
				finish.setText(page.getFinishButtonText());
				finish.getParent().layout(true);
			}
		}
	}

	@Override
	public boolean close() {
		// The page is told even if super.close then refuses to close.
		if (getCurrentPage() instanceof ICloseAwarePage) {
			((ICloseAwarePage) getCurrentPage()).shellClosing();
		}
		return super.close();
	}
}
