package com.privavik.pulse2.client.launcher.ui.product;

import com.privavik.pulse2.client.services.IPulseInitializationCallback;
import com.privavik.pulse2.client.services.PulseServices;

import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;

/**
 * Starts the services for the uninstaller: it works only on the installed p2 profiles, so the server is not
 * contacted (no wait for a server that may be gone).
 */
public class UninstallerInitializationCallback implements IPulseInitializationCallback {

	private final IProgressMonitor monitor = new NullProgressMonitor();

	public IProgressMonitor getProgressMonitor() {
		return monitor;
	}

	public boolean beforeConnect(String serverURL) {
		Logger.getLogger(getClass().getName()).info("Uninstalling without contacting " + serverURL); //$NON-NLS-1$
		return false;
	}

	public void initialized(PulseServices services, CoreException failure) {
		// the uninstaller's wizard runs on this thread's display
		Display.getDefault();
	}
}
