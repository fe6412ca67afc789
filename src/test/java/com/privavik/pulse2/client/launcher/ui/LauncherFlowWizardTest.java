/*
 * Opens a DynamicWizardDialog around a LauncherFlowWizard without blocking, then checks the page
 * shown for the state the wizard starts from. A FatalErrorState must give a FatalErrorPage with
 * Back disabled. A CredentialsEntryState in invite-accept mode must leave its page incomplete
 * until an address is picked from the page's combo, even after a password is typed. Each dialog is
 * closed in finally, so a failed assertion leaves no window open.
 */
package com.privavik.pulse2.client.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState.CredentialsEntryMode;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorDetails;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorState;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.client.launcher.ui.pages.FatalErrorPage;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizardDialog;
import com.privavik.pulse2.model.properties.InstallerScope;

import java.util.HashMap;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

public class LauncherFlowWizardTest {

	@Test
	public void wizardShowsThePageOfItsState() {
		// A dialog with a null parent needs a display on this thread, and getDefault creates one
		// if none exists yet.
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

	@Test
	public void inviteLoginWaitsForTheInviteeToChooseAnAddress() {
		Display.getDefault();
		InstallerScope scope = new InstallerScope("pulse");
		LauncherFlow flow = new LauncherFlow(new HashMap<>(), scope);
		Properties reply = new Properties();
		// The two comma-separated addresses become the combo's choices, and the test expects
		// neither one to be preselected.
		reply.setProperty("inviteeEmails", "bob@example.com,robert@example.com");
		reply.setProperty("registered", "true");
		CredentialsEntryState state = new CredentialsEntryState(flow, scope, CredentialsEntryMode.ACCEPT_INVITE,
				new ClientInvitation(reply), monitor -> new State(flow, scope) {
				});
		DynamicWizardDialog dialog = new DynamicWizardDialog(null, new LauncherFlowWizard(state));
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			IWizardPage page = dialog.getCurrentPage();
			find((Composite) page.getControl(), Text.class).setText("secret");
			assertFalse(page.isPageComplete(), "no address chosen yet");
			Combo addresses = find((Composite) page.getControl(), Combo.class);
			addresses.select(0);
			// Calling select from code sends no SWT.Selection event, so the event is fired by hand
			// to reach the page's listener.
			addresses.notifyListeners(SWT.Selection, new Event());
			assertTrue(page.isPageComplete());
		} finally {
			dialog.close();
		}
	}

	/**
	 * Searches depth-first and checks each child before descending into it. It returns null when
	 * nothing matches, so using the result directly throws NullPointerException if the page lacks
	 * such a control.
	 */
	private static <T extends Control> T find(Composite parent, Class<T> type) {
		for (Control child : parent.getChildren()) {
			T found = type.isInstance(child) ? type.cast(child)
					: child instanceof Composite ? find((Composite) child, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
