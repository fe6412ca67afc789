package com.privavik.pulse2.client.launcher.ui.dialogs;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A one-time tip shown before an installed profile is launched as it is
 * (without looking for updates).
 */
public class RunAsIsTipDialog extends MessageDialog {

	public RunAsIsTipDialog(Shell parentShell) {
		super(parentShell,
				DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.launcher.run.as.is.tip.title", null), //$NON-NLS-1$
				null,
				DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.launcher.run.as.is.tip.message", null), //$NON-NLS-1$
				MessageDialog.INFORMATION, 0, IDialogConstants.OK_LABEL);
	}
}
