package com.privavik.pulse2.client.common.launcher;

/**
 * Told when the user closes a details window.
 */
public interface IBackgroundOperationDetailsDialogCallback {

	/**
	 * Called after the user has closed the details window.
	 */
	void dialogClosed();
}
