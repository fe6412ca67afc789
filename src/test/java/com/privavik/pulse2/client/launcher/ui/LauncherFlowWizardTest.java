package com.privavik.pulse2.client.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorDetails;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorState;
import com.privavik.pulse2.client.launcher.ui.pages.FatalErrorPage;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizardDialog;
import com.privavik.pulse2.model.properties.InstallerScope;

import java.util.HashMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

public class LauncherFlowWizardTest {

	@Test
	public void wizardShowsThePageOfItsState() {
		Display.getDefault();
		InstallerScope scope = new InstallerScope("pulse");
		FatalErrorState state = new FatalErrorState(new LauncherFlow(new HashMap<>(), scope), scope,
				new FatalErrorDetails(null, "Installing", "Failed", "The install failed.",
						new Status(IStatus.ERROR, "test", "disk full")));
		DynamicWizardDialog dialog = new DynamicWizardDialog(null, new LauncherFlowWizard(state));
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			assertTrue(dialog.getCurrentPage() instanceof FatalErrorPage);
			// no back state: the error page offers no way back
			assertFalse(dialog.getButton(IDialogConstants.BACK_ID).isEnabled());
		} finally {
			dialog.close();
		}
	}
}
