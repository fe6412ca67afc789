package com.privavik.pulse2.client.common.provisioning.errors;

import com.privavik.pulse2.client.services.PulseServices;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * Sends error reports to the Pulse server (command {@code errorReport}): the kind of failure, a description, the
 * failure's status with its causes and the log lines collected while the failing work ran.
 */
public class ErrorReporterService {

	private static final Logger LOGGER = Logger.getLogger(ErrorReporterService.class.getName());

	/**
	 * Sends a report; a report that cannot be sent is logged, never thrown.
	 *
	 * @return the server's id of the stored report, or null when it could not be sent
	 */
	public static String report(ErrorReportType type, String message, IStatus status, CollectingLogListener log) {
		Properties args = new Properties();
		args.setProperty("type", type.name()); //$NON-NLS-1$
		args.setProperty("message", message == null ? "" : message); //$NON-NLS-1$ //$NON-NLS-2$
		StringWriter text = new StringWriter();
		if (status != null) {
			describe(status, "", new PrintWriter(text, true)); //$NON-NLS-1$
		}
		args.setProperty("status", text.toString()); //$NON-NLS-1$
		args.setProperty("log", log == null ? "" : String.join("\n", log.getLines())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String user = PulseServices.getInstance().getUserID();
		if (user != null) {
			args.setProperty("user", user); //$NON-NLS-1$
		}
		try {
			String id = PulseServices.getInstance().call("errorReport", args).getProperty("id"); //$NON-NLS-1$ //$NON-NLS-2$
			LOGGER.info("Error report " + id + " sent: " + type + " " + message); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return id;
		} catch (CoreException e) {
			LOGGER.log(Level.WARNING, "Could not send the error report " + type + " " + message + ": " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ e.getStatus().getMessage());
			return null;
		}
	}

	private static void describe(IStatus status, String indent, PrintWriter out) {
		out.println(indent + CollectingLogListener.severity(status) + " " + status.getPlugin() + " " //$NON-NLS-1$ //$NON-NLS-2$
				+ status.getCode() + " " + status.getMessage()); //$NON-NLS-1$
		if (status.getException() != null) {
			status.getException().printStackTrace(out);
		}
		for (IStatus child : status.getChildren()) {
			describe(child, indent + "  ", out); //$NON-NLS-1$
		}
	}
}
