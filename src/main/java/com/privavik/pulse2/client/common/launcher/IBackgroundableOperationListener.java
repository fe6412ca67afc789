package com.privavik.pulse2.client.common.launcher;

import org.eclipse.core.runtime.IStatus;

/**
 * Follows a running {@link BackgroundableOperation}.
 */
public interface IBackgroundableOperationListener {

	/** Details (such as the transfers) can now be shown. */
	void detailsAvailable();

	/** There are no details to show any more. */
	void detailsNotAvailable();

	/**
	 * The operation has ended.
	 *
	 * @return whether the listener took care of the result
	 */
	boolean operationCompleted(IStatus status);
}
