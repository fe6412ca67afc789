package com.privavik.pulse2.client.common.exec;

import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;

import java.net.URI;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Helpers of the client's execution services.
 */
public class CommonExecActivator {

	public static final String PLUGIN_ID = "com.privavik.pulse2.client.common.exec"; //$NON-NLS-1$

	/**
	 * An error status describing a failure: a CoreException's own status, one child per bad site for a
	 * BadUpdateSiteException, else the throwable's message.
	 */
	public static IStatus createErrorStatus(Throwable t) {
		if (t instanceof CoreException) {
			return ((CoreException) t).getStatus();
		}
		String message = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
		if (t instanceof BadUpdateSiteException) {
			MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.ERROR, message, t);
			for (Map.Entry<URI, IStatus> error : ((BadUpdateSiteException) t).getErrors().entrySet()) {
				status.add(new MultiStatus(PLUGIN_ID, IStatus.ERROR, new IStatus[] { error.getValue() },
						error.getKey().toString(), null));
			}
			if (status.getSeverity() == IStatus.ERROR) {
				return status;
			}
		}
		return new Status(IStatus.ERROR, PLUGIN_ID, message, t);
	}
}
