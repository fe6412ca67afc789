/*
 * A warning MessageDialog that lists each unreadable update site, with its status message indented
 * on the next line, in a resizable scrolling text area. The title, message and Continue label are
 * looked up through DelegatingPropertyService. Continue is button 0 and Cancel is button 1.
 */
package com.privavik.pulse2.client.launcher.ui.dialogs;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

import java.net.URI;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lists the update sites of a profile that cannot be read and why; open()
 * returns 0 when the user continues without them.
 */
public class BadUpdateSitesErrorDialog extends MessageDialog {

	private final Map<URI, IStatus> errors;

	public BadUpdateSitesErrorDialog(Shell parentShell, Map<URI, IStatus> errors) {
		// Default button index 1 is Cancel, so pressing Enter does not continue without the sites.
		super(parentShell, text("com.privavik.pulse.launcher.bad.sites.title"), null, //$NON-NLS-1$
				text("com.privavik.pulse.launcher.bad.sites.message"), MessageDialog.WARNING, 1, //$NON-NLS-1$
				text("com.privavik.pulse.launcher.bad.sites.continue"), IDialogConstants.CANCEL_LABEL); //$NON-NLS-1$
		this.errors = errors;
	}

	private static String text(String key) {
		return DelegatingPropertyService.getInstance().getStringProperty(key, null);
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		// Read-only, so the user can select and copy the text but not edit it.
		Text list = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 100;
		data.widthHint = 420;
		list.setLayoutData(data);
		StringBuilder lines = new StringBuilder();
		// Follows the map's iteration order. Each entry gives its URI on one line and two spaces
		// plus the status message on the next.
		for (Map.Entry<URI, IStatus> error : errors.entrySet()) {
			lines.append(error.getKey()).append('\n').append("  ").append(error.getValue().getMessage()).append('\n'); //$NON-NLS-1$
		}
		list.setText(lines.toString());
		return list;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
}
