package com.privavik.pulse2.client.launcher.ui.pages;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.jface.util.Throttler;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * A progress monitor that any thread may use: it collects work and sub-task
 * names and hands them to the wrapped monitor (such as a ProgressMonitorPart)
 * on the UI thread, in as few runnables as possible (like JFace's
 * package-private class of the same name).
 */
public class AccumulatingProgressMonitor extends ProgressMonitorWrapper {

	private final Display display;
	private Collector collector;

	/** Work and sub-task collected since the last hand-over. */
	private class Collector implements Runnable {
		private String subTask;
		private double worked;

		Collector(String subTask, double worked) {
			this.subTask = subTask;
			this.worked = worked;
		}

		@Override
		public void run() {
			String name;
			double work;
			synchronized (AccumulatingProgressMonitor.this) {
				if (collector == this) {
					collector = null;
				}
				name = subTask;
				work = worked;
			}
			if (usable()) {
				if (name != null) {
					getWrappedProgressMonitor().subTask(name);
				}
				if (work > 0) {
					getWrappedProgressMonitor().internalWorked(work);
				}
			}
		}
	}

	/** Call on the UI thread. */
	public AccumulatingProgressMonitor(IProgressMonitor monitor, Display display) {
		super(monitor);
		this.display = display;
		ensureLabelThrottler(monitor, display);
	}

	/**
	 * A ProgressMonitorPart subclass that lays out its own widgets (overriding
	 * initialize without calling it, as the install page's part does) lacks the
	 * throttler JFace 3.35 creates there, and every task name then fails with
	 * a NullPointerException: give it one that updates the label like JFace's.
	 */
	private static void ensureLabelThrottler(final IProgressMonitor monitor, Display display) {
		if (!(monitor instanceof ProgressMonitorPart)) {
			return;
		}
		try {
			Field throttler = ProgressMonitorPart.class.getDeclaredField("throttledUpdate"); //$NON-NLS-1$
			throttler.setAccessible(true);
			if (throttler.get(monitor) != null) {
				return;
			}
			final Method updateLabel = ProgressMonitorPart.class.getDeclaredMethod("updateLabel"); //$NON-NLS-1$
			updateLabel.setAccessible(true);
			throttler.set(monitor, new Throttler(display, Duration.ofMillis(100), () -> {
				if (!((Control) monitor).isDisposed()) {
					try {
						updateLabel.invoke(monitor);
					} catch (ReflectiveOperationException e) {
						Logger.getLogger(AccumulatingProgressMonitor.class.getName()).log(Level.FINE, "No progress label", e); //$NON-NLS-1$
					}
				}
			}));
		} catch (ReflectiveOperationException | RuntimeException e) {
			Logger.getLogger(AccumulatingProgressMonitor.class.getName()).log(Level.WARNING,
					"Progress labels may not show: JFace's ProgressMonitorPart has changed", e); //$NON-NLS-1$
		}
	}

	private boolean usable() {
		IProgressMonitor wrapped = getWrappedProgressMonitor();
		return !(wrapped instanceof Control && ((Control) wrapped).isDisposed());
	}

	private void post(Runnable runnable) {
		if (!display.isDisposed()) {
			display.asyncExec(runnable);
		}
	}

	/** Hands a call on as it is; work and sub-task collected later go in a new runnable. */
	private void postCall(Consumer<IProgressMonitor> call) {
		synchronized (this) {
			collector = null;
		}
		post(() -> {
			if (usable()) {
				call.accept(getWrappedProgressMonitor());
			}
		});
	}

	@Override
	public void beginTask(String name, int totalWork) {
		postCall(monitor -> monitor.beginTask(name, totalWork));
	}

	@Override
	public void done() {
		postCall(monitor -> monitor.done());
	}

	@Override
	public synchronized void internalWorked(double work) {
		if (collector == null) {
			collector = new Collector(null, work);
			post(collector);
		} else {
			collector.worked += work;
		}
	}

	@Override
	public void setTaskName(String name) {
		postCall(monitor -> monitor.setTaskName(name));
	}

	@Override
	public synchronized void subTask(String name) {
		if (collector == null) {
			collector = new Collector(name, 0);
			post(collector);
		} else {
			collector.subTask = name;
		}
	}

	@Override
	public void worked(int work) {
		internalWorked(work);
	}
}
