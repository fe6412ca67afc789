/*
 * Turns a launcher flow state into the wizard page that shows it. A chain of instanceof tests on
 * the state picks the page class, and the first test that matches wins. The new FlowWizardPage is
 * then bound to the state through initState before it is returned, so callers receive a page that
 * is ready to build its controls. A state that no test matches yields null, and a CoreException
 * thrown by initState goes to the caller with no page.
 */
package com.privavik.pulse2.client.launcher.ui;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.state.BlueprintLaunchState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingUpdateState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSelectionState;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSoftwareDetailsState;
import com.privavik.pulse2.client.common.launcher.state.ChooseSoftwareFromCatalogState;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorState;
import com.privavik.pulse2.client.common.launcher.state.InstallationSetupState;
import com.privavik.pulse2.client.common.launcher.state.PerformBackgroundableOperationState;
import com.privavik.pulse2.client.common.launcher.state.SuccessLaunchBlueprintState;
import com.privavik.pulse2.client.common.launcher.state.UpdateBlueprintAcceptanceState;
import com.privavik.pulse2.client.common.launcher.state.UpdateSoftwareAcceptanceState;
import com.privavik.pulse2.client.common.launcher.state.WelcomeAcceptInviteChooseActionState;
import com.privavik.pulse2.client.launcher.ui.pages.BlueprintLaunchPage;
import com.privavik.pulse2.client.launcher.ui.pages.BlueprintResolvingPage;
import com.privavik.pulse2.client.launcher.ui.pages.BlueprintResolvingUpdatePage;
import com.privavik.pulse2.client.launcher.ui.pages.BlueprintSelectionPage;
import com.privavik.pulse2.client.launcher.ui.pages.BlueprintSoftwareDetailsPage;
import com.privavik.pulse2.client.launcher.ui.pages.ChooseSoftwareFromCatalogPage;
import com.privavik.pulse2.client.launcher.ui.pages.CredentialsEntryPage;
import com.privavik.pulse2.client.launcher.ui.pages.FatalErrorPage;
import com.privavik.pulse2.client.launcher.ui.pages.InstallationSetupPage;
import com.privavik.pulse2.client.launcher.ui.pages.PerformBackgroundableOperationPage;
import com.privavik.pulse2.client.launcher.ui.pages.SuccessLaunchBlueprintPage;
import com.privavik.pulse2.client.launcher.ui.pages.UpdateBlueprintAcceptancePage;
import com.privavik.pulse2.client.launcher.ui.pages.UpdateSoftwareAcceptancePage;
import com.privavik.pulse2.client.launcher.ui.pages.WelcomeAcceptInviteChooseActionPage;
import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;
import com.privavik.pulse2.client.launcher.ui.wizard.IDynamicWizardPage;

import org.eclipse.core.runtime.CoreException;

/**
 * Maps each state of the launcher flow to the page that shows it.
 */
public class FlowStatePageFactory {

	/**
	 * @return a new page initialized with the state, or null when no page
	 *         shows that state
	 */
	public static IDynamicWizardPage getPageForState(State state) throws CoreException {
		// Declared as the common FlowWizardPage type so that initState is called once, after the
		// chain, for whichever page was chosen.
		FlowWizardPage page;
		// Tests run top to bottom. A state object that passes more than one test gets the page of
		// the first.
		if (state instanceof CredentialsEntryState) {
			page = new CredentialsEntryPage();
		} else if (state instanceof BlueprintSelectionState) {
			page = new BlueprintSelectionPage();
		} else if (state instanceof BlueprintSoftwareDetailsState) {
			page = new BlueprintSoftwareDetailsPage();
		} else if (state instanceof ChooseSoftwareFromCatalogState) {
			page = new ChooseSoftwareFromCatalogPage();
		} else if (state instanceof BlueprintResolvingUpdateState) {
			page = new BlueprintResolvingUpdatePage();
		} else if (state instanceof BlueprintResolvingState) {
			page = new BlueprintResolvingPage();
		} else if (state instanceof BlueprintLaunchState) {
			page = new BlueprintLaunchPage();
		} else if (state instanceof InstallationSetupState) {
			page = new InstallationSetupPage();
		} else if (state instanceof PerformBackgroundableOperationState) {
			page = new PerformBackgroundableOperationPage();
		} else if (state instanceof SuccessLaunchBlueprintState) {
			page = new SuccessLaunchBlueprintPage();
		} else if (state instanceof UpdateSoftwareAcceptanceState) {
			page = new UpdateSoftwareAcceptancePage();
		} else if (state instanceof UpdateBlueprintAcceptanceState) {
			page = new UpdateBlueprintAcceptancePage();
		} else if (state instanceof WelcomeAcceptInviteChooseActionState) {
			page = new WelcomeAcceptInviteChooseActionPage();
		} else if (state instanceof FatalErrorState) {
			page = new FatalErrorPage();
		} else {
			// Any other state, including null (instanceof is false for null), has no page.
			// LauncherFlowWizard passes this result straight to addPage.
			return null;
		}
		// Called only on the freshly created page, before anyone else can see it. If it throws,
		// the page is discarded and the exception propagates.
		page.initState(state);
		return page;
	}
}
