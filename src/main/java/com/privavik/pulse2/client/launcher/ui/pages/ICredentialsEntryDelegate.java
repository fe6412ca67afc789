package com.privavik.pulse2.client.launcher.ui.pages;

import org.eclipse.swt.widgets.Control;

/**
 * One style of the sign-in page: CredentialsEntryPage hands its controls,
 * buttons and validation to the delegate of its style.
 */
public interface ICredentialsEntryDelegate {

	Control getControl();

	boolean performNext();

	boolean performBack();

	boolean canFlipToPreviousPage();

	void setControlsEnabled(boolean enabled);

	/**
	 * @return whether the entries are complete and valid (marks the invalid
	 *         ones)
	 */
	boolean validatePage();

	void focus();
}
