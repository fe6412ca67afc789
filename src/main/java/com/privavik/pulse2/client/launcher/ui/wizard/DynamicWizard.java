package com.privavik.pulse2.client.launcher.ui.wizard;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * A wizard whose pages are not known in advance: each page decides, through
 * its state, which page follows. Next, Back and Finish go to the page shown.
 */
public abstract class DynamicWizard extends Wizard {

	private boolean installing;

	public DynamicWizard() {
		setNeedsProgressMonitor(true);
		setForcePreviousAndNextButtons(true);
	}

	/**
	 * While installing, the window refuses to be cancelled so that p2 is not
	 * stopped in the middle of committing a profile.
	 */
	public void setInstalling(boolean installing) {
		this.installing = installing;
	}

	protected FlowWizardPage getCurrentPage() {
		if (getContainer() == null) {
			return null;
		}
		IWizardPage page = getContainer().getCurrentPage();
		return page instanceof FlowWizardPage ? (FlowWizardPage) page : null;
	}

	@Override
	public boolean canFinish() {
		FlowWizardPage page = getCurrentPage();
		return page != null && page.canFinish();
	}

	@Override
	public boolean performFinish() {
		FlowWizardPage page = getCurrentPage();
		return page != null && page.performFinish();
	}

	@Override
	public boolean performCancel() {
		return !installing;
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		return null;
	}

	@Override
	public IWizardPage getPreviousPage(IWizardPage page) {
		return null;
	}
}
