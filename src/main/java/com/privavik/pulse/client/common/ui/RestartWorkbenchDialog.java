package com.privavik.pulse.client.common.ui;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * After software the running program uses was updated: offers to restart the
 * workbench (when one runs), else tells the user to restart.
 */
public class RestartWorkbenchDialog {

	/** May be called from any thread. */
	public static void showRestartWorkbenchDialog() {
		final Display display = Display.getDefault();
		display.syncExec(new Runnable() {
			public void run() {
				DelegatingPropertyService properties = DelegatingPropertyService.getInstance();
				String title = properties.getStringProperty("com.privavik.pulse.client.restart.title", null); //$NON-NLS-1$
				Shell shell = display.getActiveShell();
				if (PlatformUI.isWorkbenchRunning()) {
					if (MessageDialog.openQuestion(shell, title,
							properties.getStringProperty("com.privavik.pulse.client.restart.question", null))) { //$NON-NLS-1$
						PlatformUI.getWorkbench().restart();
					}
				} else {
					MessageDialog.openInformation(shell, title,
							properties.getStringProperty("com.privavik.pulse.client.restart.message", null)); //$NON-NLS-1$
				}
			}
		});
	}
}
