package com.privavik.pulse2.client.launcher.ui.wizard;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * A page that a dynamic wizard shows for a state of the flow.
 */
public interface IDynamicWizardPage extends IWizardPage {
}
