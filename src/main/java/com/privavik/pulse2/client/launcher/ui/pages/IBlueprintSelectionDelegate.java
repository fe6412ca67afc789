package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * One list of profiles on the profile-selection page (one tab).
 */
public interface IBlueprintSelectionDelegate {

	/** The tab's label. */
	String getName();

	/** The line shown above the list. */
	String getTitle();

	void createControl(Composite parent);

	Control getControl();

	/** The selected profile, or null. */
	ClientBlueprint getSelectedBlueprint();

	boolean isPageComplete();

	void setControlsEnabled(boolean enabled);
}
