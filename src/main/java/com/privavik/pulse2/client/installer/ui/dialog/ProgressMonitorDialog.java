/*
 * A small SWT window that is also the IProgressMonitor of the work it shows. The monitor methods
 * change the task name, total and worked amount under the object's lock, turn them into a bar
 * position, and hand the widget change to run(), which applies it on the display thread.
 * Cancellation is only a volatile flag: the Cancel button and closing the window set it, and the
 * working code polls it through isCanceled. Updates sent before open has built the widgets are
 * dropped by run's shell check.
 */
package com.privavik.pulse2.client.installer.ui.dialog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * A small window with a label and a progress bar that is itself the progress monitor of the work it shows. It may
 * be called from any thread: widget updates are passed to the display's thread.
 */
public class ProgressMonitorDialog implements IProgressMonitor {

	/**
	 * Bar maximum; progress is mapped onto 0..1000 so that fractional work from internalWorked
	 * still moves the bar.
	 */
	private static final int SCALE = 1000;

	private final Display display;
	private Shell shell;
	private Label taskLabel;
	private Label subTaskLabel;
	private ProgressBar bar;

	/**
	 * Volatile rather than guarded by the lock: the display thread sets it from the button or
	 * Close listener, and the worker thread reads it.
	 */
	private volatile boolean canceled;
	private String taskName = ""; //$NON-NLS-1$
	/**
	 * UNKNOWN is negative, so update shows an empty bar until beginTask gives a positive total.
	 */
	private double total = IProgressMonitor.UNKNOWN;
	private double worked;

	public ProgressMonitorDialog(Display display) {
		this.display = display;
	}

	/** Creates and shows the window; call on the display's thread. */
	public void open(String title, Image[] shellImages, Image image) {
		shell = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.CLOSE);
		shell.setText(title == null ? "" : title); //$NON-NLS-1$
		if (shellImages != null && shellImages.length > 0) {
			shell.setImages(shellImages);
		}
		shell.setLayout(new GridLayout(2, false));
		Label imageLabel = new Label(shell, SWT.NONE);
		imageLabel.setImage(image);
		// Spans three rows, beside the task label, sub-task label and bar in the second column.
		imageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 3));
		taskLabel = new Label(shell, SWT.WRAP);
		taskLabel.setText(title == null ? "" : title); //$NON-NLS-1$
		taskLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		subTaskLabel = new Label(shell, SWT.NONE);
		subTaskLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		bar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.SMOOTH);
		bar.setMaximum(SCALE);
		GridData barData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		barData.widthHint = 400;
		bar.setLayoutData(barData);
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText(IDialogConstants.CANCEL_LABEL);
		cancel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
		cancel.addListener(SWT.Selection, e -> setCanceled(true));
		// The listener does not veto the close, so the window is still disposed; later updates are
		// then skipped by run's shell check.
		shell.addListener(SWT.Close, e -> setCanceled(true));
		shell.pack();
		Rectangle area = display.getPrimaryMonitor().getClientArea();
		Rectangle size = shell.getBounds();
		// Centres on the primary monitor, e.g. an area 1920 wide at x 0 and a window 500 wide
		// gives x 710.
		shell.setLocation(area.x + (area.width - size.width) / 2, area.y + (area.height - size.height) / 2);
		shell.open();
	}

	/** The window, or null before {@link #open}. */
	public Shell getShell() {
		return shell;
	}

	public synchronized void beginTask(String name, int totalWork) {
		total = totalWork;
		worked = 0;
		// A null or empty name keeps the name set earlier, e.g. by setTaskName.
		if (name != null && !name.isEmpty()) {
			taskName = name;
		}
		update();
	}

	public void done() {
		synchronized (this) {
			// Fills the bar when total is positive; with an UNKNOWN total it stays empty.
			worked = total;
		}
		update();
	}

	public synchronized void internalWorked(double work) {
		worked += work;
		update();
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean value) {
		canceled = value;
	}

	public synchronized void setTaskName(String name) {
		// Null clears the field, but update only shows non-empty names, so the label keeps its old
		// text.
		taskName = name == null ? "" : name; //$NON-NLS-1$
		update();
	}

	public void subTask(String name) {
		String text = name == null ? "" : name; //$NON-NLS-1$
		// Needs no lock: the text goes straight to the display thread.
		run(() -> subTaskLabel.setText(text));
	}

	public void worked(int work) {
		internalWorked(work);
	}

	private synchronized void update() {
		// Name and selection are copied under the lock, so the posted runnable shows this call's
		// values even if the fields change before it runs.
		String name = taskName;
		// E.g. total 8 and worked 3 give 3 * 1000 / 8 = 375; work beyond the total is capped at
		// 1000; a total of 0 or UNKNOWN gives 0.
		int selection = total > 0 ? (int) Math.min(SCALE, worked * SCALE / total) : 0;
		run(() -> {
			if (!name.isEmpty()) {
				taskLabel.setText(name);
			}
			bar.setSelection(selection);
		});
	}

	/** Runs a widget update on the display's thread (at once when already there). */
	private void run(Runnable update) {
		// asyncExec on a disposed display throws, so updates after shutdown are dropped.
		if (display.isDisposed()) {
			return;
		}
		Runnable guarded = () -> {
			// Checked when the runnable runs, because the window may be closed, or not yet opened,
			// by then.
			if (shell != null && !shell.isDisposed()) {
				update.run();
			}
		};
		// On the display thread the update runs at once instead of waiting for the event loop.
		if (display.getThread() == Thread.currentThread()) {
			guarded.run();
		} else {
			display.asyncExec(guarded);
		}
	}
}
