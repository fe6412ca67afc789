package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.state.PerformBackgroundableOperationState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Work on a profile (install, update, launch, uninstall) that runs as a job
 * while a page shows its progress. Pages link their progress monitors to it
 * and listen for details and for the end; the work goes on when a page goes
 * away.
 */
public abstract class BackgroundableOperation {

	private static final String PLUGIN_ID = "com.privavik.pulse2.client.common.provisioning"; //$NON-NLS-1$

	protected PropertyScope scope;

	private final ClientBlueprint blueprint;
	private final String title;
	private final String description;
	private final IBackgroundableAware backgroundableAware;
	private final List<IBackgroundableOperationListener> listeners = new CopyOnWriteArrayList<>();
	private final List<IProgressMonitor> monitors = new CopyOnWriteArrayList<>();
	private volatile boolean detailsAvailable;
	private volatile boolean canceled;
	private volatile IStatus result;
	private Job job;

	// progress so far, replayed to monitors linked late
	private String taskName;
	private int totalWork;
	private double worked;
	private String subTaskName;

	/**
	 * @param backgroundableAware the host that keeps the operation running in
	 *                            the background, or null
	 * @param sourceState         the state the operation was started from
	 *                            (unused: the operation's page has it as its
	 *                            back state)
	 */
	protected BackgroundableOperation(ClientBlueprint blueprint, String title, String description,
			PropertyScope scope, IBackgroundableAware backgroundableAware, State sourceState) {
		this.blueprint = blueprint;
		this.title = title;
		this.description = description;
		this.scope = scope;
		this.backgroundableAware = backgroundableAware;
	}

	/** Does the work; runs in a job. */
	public abstract IStatus run(IProgressMonitor monitor);

	public abstract String getErrorMessage();

	public abstract String getFinishText();

	public abstract String getHideDetailsLabel();

	public abstract String getShowDetailsLabel();

	/**
	 * @param parent the SWT shell to open the details over
	 */
	public abstract IBackgroundOperationDetailsDialog openDetailsDialog(Object parent,
			IBackgroundOperationDetailsDialogCallback callback);

	/** @return the state to show after success, or null to close */
	public abstract State getSuccessState();

	public String getBackgroundableLabel() {
		return PropertyServices.getStringProperty("com.privavik.pulse.launcher.run.in.background.label", scope); //$NON-NLS-1$
	}

	public PropertyScope getScope() {
		return scope;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public IBackgroundableAware getBackgroundableAware() {
		return backgroundableAware;
	}

	protected void setDetailsAvailable(boolean available) {
		if (detailsAvailable == available) {
			return;
		}
		detailsAvailable = available;
		for (IBackgroundableOperationListener listener : listeners) {
			if (available) {
				listener.detailsAvailable();
			} else {
				listener.detailsNotAvailable();
			}
		}
	}

	public void addListener(IBackgroundableOperationListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IBackgroundableOperationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Shows the operation's progress on the monitor from now on, starting with
	 * the progress made so far.
	 *
	 * @return whether details can be shown right now
	 */
	public boolean linkToProgressMonitor(IProgressMonitor monitor) {
		synchronized (this) {
			if (taskName != null) {
				monitor.beginTask(taskName, totalWork);
				if (worked > 0) {
					monitor.internalWorked(worked);
				}
				if (subTaskName != null) {
					monitor.subTask(subTaskName);
				}
			}
			monitors.add(monitor);
		}
		return detailsAvailable;
	}

	public void unlinkFromProgressMonitor(IProgressMonitor monitor) {
		monitors.remove(monitor);
	}

	/**
	 * Called by the page showing the operation; the first call starts the
	 * work.
	 */
	public synchronized void initActiveState(PerformBackgroundableOperationState state) {
		if (job != null) {
			return;
		}
		job = new Job(title == null ? getClass().getSimpleName() : title) {
			@Override
			protected IStatus run(IProgressMonitor jobMonitor) {
				IStatus status;
				try {
					status = BackgroundableOperation.this.run(new LinkedMonitor(jobMonitor));
					if (status == null) {
						status = Status.OK_STATUS;
					}
				} catch (OperationCanceledException e) {
					status = Status.CANCEL_STATUS;
				} catch (RuntimeException | LinkageError e) {
					Logger.getLogger(BackgroundableOperation.class.getName()).log(Level.SEVERE,
							"Operation " + getName() + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
					status = new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e);
				}
				if (canceled && status.isOK()) {
					status = Status.CANCEL_STATUS;
				}
				complete(status);
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	private void complete(IStatus status) {
		result = status;
		setDetailsAvailable(false);
		for (IBackgroundableOperationListener listener : listeners) {
			listener.operationCompleted(status);
		}
	}

	/** @return the outcome, or null while the operation runs */
	public IStatus getResult() {
		return result;
	}

	public synchronized void cancel() {
		canceled = true;
		if (job != null) {
			job.cancel();
		}
	}

	/** Hands the job's progress on to all linked monitors. */
	private class LinkedMonitor implements IProgressMonitor {

		private final IProgressMonitor jobMonitor;

		LinkedMonitor(IProgressMonitor jobMonitor) {
			this.jobMonitor = jobMonitor;
		}

		private void forward(Consumer<IProgressMonitor> call) {
			call.accept(jobMonitor);
			for (IProgressMonitor monitor : monitors) {
				call.accept(monitor);
			}
		}

		@Override
		public void beginTask(String name, int total) {
			synchronized (BackgroundableOperation.this) {
				taskName = name;
				totalWork = total;
				worked = 0;
			}
			forward(monitor -> monitor.beginTask(name, total));
		}

		@Override
		public void done() {
			forward(monitor -> monitor.done());
		}

		@Override
		public void internalWorked(double work) {
			synchronized (BackgroundableOperation.this) {
				worked += work;
			}
			forward(monitor -> monitor.internalWorked(work));
		}

		@Override
		public boolean isCanceled() {
			return canceled || jobMonitor.isCanceled();
		}

		@Override
		public void setCanceled(boolean value) {
			canceled = value;
			jobMonitor.setCanceled(value);
		}

		@Override
		public void setTaskName(String name) {
			synchronized (BackgroundableOperation.this) {
				taskName = name;
			}
			forward(monitor -> monitor.setTaskName(name));
		}

		@Override
		public void subTask(String name) {
			synchronized (BackgroundableOperation.this) {
				subTaskName = name;
			}
			forward(monitor -> monitor.subTask(name));
		}

		@Override
		public void worked(int work) {
			internalWorked(work);
		}
	}
}
