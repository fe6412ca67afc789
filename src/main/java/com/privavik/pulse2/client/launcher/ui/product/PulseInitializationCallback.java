/*
 * Prepares the launcher's network access before the services connect. beforeConnect reads the
 * proxy from network.properties in the configuration directory and may let the user edit and save
 * it in a dialog. It then applies the proxy to the JVM's http and https proxy system properties,
 * reports the server being contacted on the progress monitor, and always returns true. initialized
 * only logs a warning when start-up failed.
 */
package com.privavik.pulse2.client.launcher.ui.product;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.installer.ui.application.PulseApplicationProvisioner.Definition;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.IPulseInitializationCallback;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.common.util.PropertiesFiles;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * Starts the services for the launcher: reports progress in the start-up window, applies the saved network (proxy)
 * settings and, when asked for (--netconfig or Caps Lock), lets the user change them before the server is
 * contacted.
 */
public class PulseInitializationCallback implements IPulseInitializationCallback {

	private static final String NETWORK_FILE = "network.properties"; //$NON-NLS-1$
	/**
	 * The prefixes of the JVM's standard proxy properties, such as http.proxyHost and
	 * https.proxyPort.
	 */
	private static final String[] PROTOCOLS = { "http", "https" }; //$NON-NLS-1$ //$NON-NLS-2$

	private final Definition definition;
	private final boolean showNetConfig;
	private final IProgressMonitor monitor;
	private final PropertyScope scope;

	public PulseInitializationCallback(Definition definition, boolean showNetConfig, IProgressMonitor monitor,
			PropertyScope scope) {
		this.definition = definition;
		this.showNetConfig = showNetConfig;
		this.monitor = monitor;
		this.scope = scope;
	}

	public IProgressMonitor getProgressMonitor() {
		return monitor;
	}

	public boolean beforeConnect(String serverURL) {
		File file = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), NETWORK_FILE);
		Properties network = PropertiesFiles.load(file);
		String proxy = network.getProperty("proxy"); //$NON-NLS-1$
		// The dialog needs a UI thread; Display.getCurrent is null on any other thread, and then
		// the saved value is used unchanged.
		if (showNetConfig && Display.getCurrent() != null) {
			// The validator accepts blank text, or host:port with a colon-free host and one to
			// five digits; anything else shows "host:port" and disables OK.
			InputDialog dialog = new InputDialog(Display.getCurrent().getActiveShell(),
					PropertyServices.getStringProperty("com.privavik.pulse.client.netconfig.title", scope, //$NON-NLS-1$
							"Network Configuration"), //$NON-NLS-1$
					PropertyServices.getStringProperty("com.privavik.pulse.client.netconfig.message", scope, //$NON-NLS-1$
							"Proxy server as host:port (empty for a direct connection):"), //$NON-NLS-1$
					proxy == null ? "" : proxy, text -> text.trim().isEmpty() || text.trim().matches("[^:\\s]+:\\d{1,5}") ? null //$NON-NLS-1$
							: "host:port"); //$NON-NLS-1$
			if (dialog.open() == Window.OK) {
				proxy = dialog.getValue().trim();
				network.setProperty("proxy", proxy); //$NON-NLS-1$
				try {
					// A failed save is only logged; the entered proxy is still applied for this
					// run.
					PropertiesFiles.store(network, file, "Network settings of the Pulse client"); //$NON-NLS-1$
				} catch (IOException e) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING, "Cannot save " + file + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		for (String protocol : proxy == null ? new String[0] : PROTOCOLS) { // unset: keep the JVM's own settings
			// An empty value removes any proxy for both protocols. "proxy.local:8080" sets host
			// "proxy.local" and port "8080", split at the last colon.
			if (proxy.isEmpty()) {
				System.clearProperty(protocol + ".proxyHost"); //$NON-NLS-1$
				System.clearProperty(protocol + ".proxyPort"); //$NON-NLS-1$
			} else {
				System.setProperty(protocol + ".proxyHost", proxy.substring(0, proxy.lastIndexOf(':'))); //$NON-NLS-1$
				System.setProperty(protocol + ".proxyPort", proxy.substring(proxy.lastIndexOf(':') + 1)); //$NON-NLS-1$
			}
		}
		// The progress line shows the server URL as {0} and the product ID as {1}.
		monitor.subTask(MessageFormat.format(PropertyServices.getStringProperty(
				"com.privavik.pulse.client.contacting.server.label", scope, "Contacting {0} for {1}"), //$NON-NLS-1$ //$NON-NLS-2$
				serverURL, definition.getProductID()));
		return true;
	}

	public void initialized(PulseServices services, CoreException failure) {
		if (failure != null) {
			// Nothing else is done on failure; the services passed in are used only for their
			// server URL in the message.
			Logger.getLogger(getClass().getName()).warning(MessageFormat.format(
					"{0} starts offline: {1} ({2})", definition.getProductID(), failure.getMessage(), //$NON-NLS-1$
					services.getServerURL()));
		}
	}
}
