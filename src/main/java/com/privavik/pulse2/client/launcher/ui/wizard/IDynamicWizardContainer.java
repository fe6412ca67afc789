/*
 * Wizard container whose navigation buttons switch on and off together.
 */
package com.privavik.pulse2.client.launcher.ui.wizard;

import org.eclipse.jface.wizard.IWizardContainer;

public interface IDynamicWizardContainer extends IWizardContainer {

	void setButtonsEnabled(boolean enabled);
}
