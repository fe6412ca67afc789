/*
 * Builds a modeless window whose table is filled from PulseDownloadMonitor.getTransfers() and
 * rebuilt by a display timer every REFRESH_MILLIS until the table is disposed. All titles and
 * labels are looked up in the given property scope. Closing the window tells the callback, but
 * only when a real window was closed.
 */
package com.privavik.pulse2.common.ui.dialogs;

import com.privavik.pulse2.client.common.download.PulseDownloadMonitor;
import com.privavik.pulse2.client.common.download.StorageUnit;
import com.privavik.pulse2.client.common.launcher.IBackgroundOperationDetailsDialog;
import com.privavik.pulse2.client.common.launcher.IBackgroundOperationDetailsDialogCallback;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A window beside the install page listing p2's transfers (artifact, size,
 * source, state), refreshed while it is open.
 */
public class PulseDownloadMonitorDetailsDialog extends Dialog implements IBackgroundOperationDetailsDialog {

	private static final int REFRESH_MILLIS = 500;

	private final PropertyScope scope;
	private final IBackgroundOperationDetailsDialogCallback callback;
	private Table table;

	public PulseDownloadMonitorDetailsDialog(Shell parentShell, PropertyScope scope,
			IBackgroundOperationDetailsDialogCallback callback) {
		super(parentShell);
		this.scope = scope;
		this.callback = callback;
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MODELESS);
		// open() returns at once instead of running its own event loop, so the install page stays
		// usable.
		setBlockOnOpen(false);
	}

	/**
	 * Looks the key up in the given scope, which may fall back to broader scopes.
	 */
	private String text(String key) {
		return PropertyServices.getStringProperty(key, scope);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(text("com.privavik.pulse.launcher.transfer.details.title")); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		table = new Table(area, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 560;
		data.heightHint = 180;
		table.setLayoutData(data);
		String[] columns = { "artifact", "size", "source", "state" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		int[] widths = { 180, 70, 220, 90 };
		for (int i = 0; i < columns.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(text("com.privavik.pulse.launcher.transfer." + columns[i] + ".label")); //$NON-NLS-1$ //$NON-NLS-2$
			column.setWidth(widths[i]);
		}
		// This first call starts the timer chain that keeps the table current.
		refresh();
		return area;
	}

	private void refresh() {
		// A timer can still fire after the dialog has closed. Returning here without rescheduling
		// ends the chain.
		if (table == null || table.isDisposed()) {
			return;
		}
		// Rows are rebuilt from scratch on each tick, not updated in place.
		table.removeAll();
		for (PulseDownloadMonitor.Transfer transfer : PulseDownloadMonitor.getTransfers()) {
			IStatus result = transfer.getResult();
			// A null result means the transfer is still running. An OK status shows the "done"
			// text, and a failure shows the status message itself.
			String state = result == null ? text("com.privavik.pulse.launcher.transfer.pending") //$NON-NLS-1$
					: result.isOK() ? text("com.privavik.pulse.launcher.transfer.done") : result.getMessage(); //$NON-NLS-1$
			// A negative size means the size is unknown and is shown as "?". Otherwise the value
			// is formatted in the unit that StorageUnit.of picks for it.
			String size = transfer.getSize() < 0 ? "?" : StorageUnit.of(transfer.getSize()).format(transfer.getSize()); //$NON-NLS-1$
			new TableItem(table, SWT.NONE).setText(new String[] { transfer.getKey().getId() + ' '
					+ transfer.getKey().getVersion(), size, String.valueOf(transfer.getSource()), state });
		}
		// Reschedules itself on the UI thread, so refresh runs every 500 ms while the table lives.
		table.getDisplay().timerExec(REFRESH_MILLIS, this::refresh);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CLOSE_ID) {
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	public boolean close() {
		// Checked before super.close disposes the shell. A close on a dialog that was never
		// opened, or is already closed, then does not notify the callback again.
		boolean wasOpen = getShell() != null && !getShell().isDisposed();
		boolean closed = super.close();
		if (closed && wasOpen && callback != null) {
			callback.dialogClosed();
		}
		return closed;
	}
}
