/*
 * Lets the user pick a profile from two tabs, installed profiles and server profiles. Each tab is
 * built and tracked by an IBlueprintSelectionDelegate that receives this page. The delegates list
 * follows the folder's tab order, so the selected tab index finds the active delegate. Whether the
 * page is complete follows the active delegate through updateButtons. performNext puts that
 * delegate's selected blueprint on the state's next transition and performs it. Back and Finish
 * are always refused.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSelectionState;
import com.privavik.pulse2.client.common.launcher.transition.SelectBlueprintTransition;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * Lets the user choose a profile: the installed ones and their profiles on
 * the server, one tab each. Next (enabled with a selection) resolves it.
 */
public class BlueprintSelectionPage extends FlowWizardPage implements IBlueprintSelectionPage {

	private TabFolder folder;
	/**
	 * Entry i is the delegate of tab i; addDelegate appends the tab and the delegate together.
	 */
	private final List<IBlueprintSelectionDelegate> delegates = new ArrayList<IBlueprintSelectionDelegate>();

	public BlueprintSelectionState getBlueprintSelectionState() {
		return (BlueprintSelectionState) getState();
	}

	@Override
	public void createControl(Composite parent) {
		PropertyScope scope = getState().getScope();
		BlueprintSelectionState state = getBlueprintSelectionState();
		setTitle(PropertyServices.getStringProperty("com.privavik.pulse.launcher.blueprint.selection.title", scope)); //$NON-NLS-1$
		setDescription(PropertyServices.getStringProperty(
				"com.privavik.pulse.launcher.blueprint.selection.description", scope)); //$NON-NLS-1$

		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		setControl(container);
		folder = new TabFolder(container, SWT.TOP);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Order matters: installed is tab 0 and server is tab 1, which the initial selection below
		// relies on.
		addDelegate(new BlueprintSelectionInstalled(this, state.getInstalledBlueprints()));
		addDelegate(new BlueprintSelectionToShare(this, state.getServerBlueprints()));
		// Opens on the server tab when nothing is installed.
		folder.setSelection(state.getInstalledBlueprints().isEmpty() ? 1 : 0);
		folder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateButtons();
			}
		});
		// A server failure is only a warning: the installed tab still works.
		if (state.getServerError() != null) {
			setMessage(state.getServerError().getMessage(), IMessageProvider.WARNING);
		}
		// Starts incomplete, so Next stays disabled until updateButtons finds the active delegate
		// complete.
		setPageComplete(false);
	}

	private void addDelegate(IBlueprintSelectionDelegate delegate) {
		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(delegate.getName());
		Composite tab = new Composite(folder, SWT.NONE);
		tab.setLayout(new GridLayout(1, false));
		new Label(tab, SWT.NONE).setText(delegate.getTitle());
		delegate.createControl(tab);
		delegate.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		item.setControl(tab);
		delegates.add(delegate);
	}

	private IBlueprintSelectionDelegate getActiveDelegate() {
		// Returns null before createControl has made the folder, or when the index has no
		// delegate.
		int index = folder == null ? -1 : folder.getSelectionIndex();
		return index < 0 || index >= delegates.size() ? null : delegates.get(index);
	}

	public void updateButtons() {
		IBlueprintSelectionDelegate active = getActiveDelegate();
		// Judged by the visible tab alone, so a selection left on the other tab does not enable
		// Next.
		setPageComplete(active != null && active.isPageComplete());
	}

	@Override
	public boolean canFinish() {
		return false;
	}

	@Override
	public boolean canFlipToPreviousPage() {
		return false;
	}

	@Override
	protected void setControlsEnabled(boolean enabled) {
		folder.setEnabled(enabled);
		for (IBlueprintSelectionDelegate delegate : delegates) {
			delegate.setControlsEnabled(enabled);
		}
	}

	@Override
	public boolean performBack() {
		return false;
	}

	@Override
	public boolean performNext() {
		IBlueprintSelectionDelegate active = getActiveDelegate();
		// Returning false keeps the user on this page when there is no tab or no selection.
		if (active == null || active.getSelectedBlueprint() == null) {
			return false;
		}
		SelectBlueprintTransition transition = getBlueprintSelectionState().viaNext();
		transition.setBlueprint(active.getSelectedBlueprint());
		try {
			// The page advances only when the transition's status is OK.
			return performTransition(transition).isOK();
		} catch (TransitionFailedException e) {
			// The failure is shown on the page and written to the plug-in log, and the page stays.
			setErrorMessage(e.getStatus().getMessage());
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
			return false;
		}
	}
}
