package com.privavik.pulse2.client.launcher.ui.pages;

/**
 * The page hosting the profile lists; the lists tell it when their selection
 * changes.
 */
public interface IBlueprintSelectionPage {

	void updateButtons();
}
