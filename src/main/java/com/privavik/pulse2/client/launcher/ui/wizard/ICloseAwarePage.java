package com.privavik.pulse2.client.launcher.ui.wizard;

/**
 * A page that is told when the wizard's window closes while it is shown.
 */
public interface ICloseAwarePage {

	void shellClosing();
}
