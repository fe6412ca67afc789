package com.privavik.pulse2.client.common.provisioning.errors;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

/**
 * Collects the log lines written while an operation runs (java.util.logging and the Eclipse log), so that an error
 * report can carry them. Register before the operation, unregister after it.
 */
public class CollectingLogListener extends Handler implements ILogListener {

	/** Lines kept at most; the oldest are dropped beyond that. */
	public static final int MAX_LINES = 500;

	private final List<String> lines = new ArrayList<>();
	private final SimpleFormatter formatter = new SimpleFormatter();

	public static CollectingLogListener registerNewListener() {
		CollectingLogListener listener = new CollectingLogListener();
		Logger.getLogger("").addHandler(listener); //$NON-NLS-1$
		try {
			Platform.addLogListener(listener);
		} catch (RuntimeException e) {
			// no Eclipse runtime log outside OSGi: java.util.logging lines are still collected
		}
		return listener;
	}

	public static void unregister(CollectingLogListener listener) {
		if (listener == null) {
			return;
		}
		Logger.getLogger("").removeHandler(listener); //$NON-NLS-1$
		try {
			Platform.removeLogListener(listener);
		} catch (RuntimeException e) {
			// see registerNewListener
		}
	}

	/** The collected lines, oldest first. */
	public synchronized List<String> getLines() {
		return new ArrayList<>(lines);
	}

	public void publish(LogRecord record) {
		if (isLoggable(record)) {
			add(formatter.format(record).trim());
		}
	}

	public void logging(IStatus status, String plugin) {
		add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + plugin + " " + describe(status, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static String describe(IStatus status, String indent) {
		StringBuilder text = new StringBuilder(indent).append(severity(status)).append(' ').append(status.getMessage());
		for (IStatus child : status.getChildren()) {
			text.append('\n').append(describe(child, indent + "  ")); //$NON-NLS-1$
		}
		return text.toString();
	}

	static String severity(IStatus status) {
		switch (status.getSeverity()) {
		case IStatus.ERROR:
			return "ERROR"; //$NON-NLS-1$
		case IStatus.WARNING:
			return "WARNING"; //$NON-NLS-1$
		case IStatus.CANCEL:
			return "CANCEL"; //$NON-NLS-1$
		case IStatus.INFO:
			return "INFO"; //$NON-NLS-1$
		default:
			return "OK"; //$NON-NLS-1$
		}
	}

	private synchronized void add(String line) {
		lines.add(line);
		if (lines.size() > MAX_LINES) {
			lines.remove(0);
		}
	}

	public void flush() {
		// lines are kept in memory only
	}

	public void close() {
		synchronized (this) {
			lines.clear();
		}
	}
}
