/*
 * Builds a wizard page that shows a blueprint's software in a two-column tree, with Add, Modify
 * and Remove buttons that each run a transition taken from the page's
 * BlueprintSoftwareDetailsState. Back and the Apply (finish) button also run transitions, through
 * performTransitionNow, which reports failures in the page's error area and the plug-in log.
 * createControl builds the tree, the buttons and an optional sync warning banner, then sets page
 * completeness from install states and pending changes. Selection changes feed
 * updateButtonEnablement, which asks canAdd, canModify and canRemove; these read the catalog and
 * which requirement scopes the blueprint lets the user modify. The label column width is
 * recomputed by resizeLabelColumn on every tree resize and once more by a delayed UI job.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSoftwareDetailsState;
import com.privavik.pulse2.client.common.launcher.transition.AddSoftwareToBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.ChangeRelatedSoftwareTransition;
import com.privavik.pulse2.client.common.launcher.transition.RemoveSoftwareFromBlueprintTransition;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffs;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.providers.BlueprintSoftwareContentProvider;
import com.privavik.pulse2.client.launcher.ui.providers.BlueprintSoftwareLabelProvider;
import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.progress.UIJob;
import org.osgi.framework.Bundle;

/**
 * All page state comes from the superclass's getState(), which is cast to
 * BlueprintSoftwareDetailsState, so this page must be given state of that type.
 */
public class BlueprintSoftwareDetailsPage extends FlowWizardPage {

	private Composite container;
	/**
	 * Created in createControl, so every method that touches the viewer or the buttons needs
	 * createControl to have run first.
	 */
	protected TreeViewer viewer;
	private Button add;
	/**
	 * Enabled or disabled only through updateButtonEnablement, from the current tree selection.
	 */
	protected Button modify, remove;
	/**
	 * The label column takes whatever width remains after the installed column is packed to its
	 * content.
	 */
	private TreeColumn labelColumn;
	private TreeColumn installedColumn;

	/**
	 * Throws ClassCastException if the page was given some other kind of state.
	 */
	public BlueprintSoftwareDetailsState getBlueprintSoftwareDetailsState() {
		return (BlueprintSoftwareDetailsState) getState();
	}

	/**
	 * Finish is enabled exactly when the page is complete, which createControl decides from
	 * uninstalled requirements and pending changes.
	 */
	@Override
	public boolean canFinish() {
		return isPageComplete();
	}

	/**
	 * Left empty, so requests to enable or disable controls have no effect on this page.
	 */
	@Override
	protected void setControlsEnabled(boolean enabled) {
	}

	/**
	 * Next is never enabled; changes are applied through the Apply button, whose performFinish
	 * calls performNext.
	 */
	@Override
	public boolean canFlipToNextPage() {
		return false;
	}

	/**
	 * Returns false when the back transition throws or its status is not OK.
	 */
	@Override
	public boolean performBack() {
		return performTransitionNow(getBlueprintSoftwareDetailsState()
				.viaBack());
	}

	@Override
	public boolean performNext() {
		return performTransitionNow(getBlueprintSoftwareDetailsState()
				.viaApplySoftwareChanges());
	}

	/**
	 * Returns true only for an OK status; a TransitionFailedException puts its status message in
	 * the page's error area, logs the status through the UI activator, and gives false.
	 */
	boolean performTransitionNow(final Transition toTransition) {
		try {
			return performTransition(toTransition).isOK();
		} catch (TransitionFailedException e) {
			setErrorMessage(e.getStatus().getMessage());
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
			return false;
		}
	}

	@Override
	public void createControl(Composite parent) {
		// The scope selects which property value supplies the page description, with the fixed
		// English text passed as the default.
		PropertyScope scope = getState().getScope();

		setTitle(getBlueprintSoftwareDetailsState().getBlueprint()
				.getBranding().getTitle());
		setDescription(PropertyServices
				.getStringProperty(
						"com.privavik.pulse.launcher.blueprint.details.description",
						scope, "Add additional or remove installed software."));

		container = new Composite(parent, SWT.NONE);
		setControl(container);
		// Two columns: the tree on the left and the button column on the right; the warning banner
		// spans both.
		GridLayout containerLayout = new GridLayout(2, false);
		containerLayout.marginHeight = 4;
		containerLayout.marginWidth = 4;
		containerLayout.verticalSpacing = 4;
		containerLayout.horizontalSpacing = 4;
		container.setLayout(containerLayout);

		// SWT.SINGLE allows one selected item, which is why the handlers and checks read only the
		// first element of the selection.
		viewer = new TreeViewer(container, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.BORDER);
		GridData viewerLayoutData = new GridData(GridData.FILL,
				GridData.FILL, true, true, 1, 1);
		viewerLayoutData.heightHint = 200;
		viewer.getTree().setLayoutData(viewerLayoutData);
		labelColumn = new TreeColumn(viewer.getTree(), SWT.LEFT);
		installedColumn = new TreeColumn(viewer.getTree(), SWT.RIGHT);

		// Computed once and shared by the content provider and the page-completeness check near
		// the end of this method.
		final ClientBlueprintDiffs unappliedChanges = getBlueprintSoftwareDetailsState()
				.getBlueprint().determineUnappliedChanges();

		// If the catalog lookup or provider setup throws, the stack is printed and the message
		// shown, and the page is still built around an empty tree.
		try {
			final ClientCatalog clientCatalog = ClientCatalogServices.getCatalogForBlueprint(getBlueprintSoftwareDetailsState().getBlueprint());
			BlueprintSoftwareContentProvider contentProvider = new BlueprintSoftwareContentProvider(
					clientCatalog, getBlueprintSoftwareDetailsState()
							.getBlueprint(), unappliedChanges);
			viewer.setContentProvider(contentProvider);

			// The label provider gets a bold copy of the tree font and a mid-grey colour (128,
			// 128, 128) on the same device.
			Font boldLabelFont = createBoldFont(viewer.getTree().getFont());
			viewer.setLabelProvider(new BlueprintSoftwareLabelProvider(
					viewer, boldLabelFont, new Color(boldLabelFont.getDevice(),
							128, 128, 128), clientCatalog,getBlueprintSoftwareDetailsState()
							.getBlueprint()));
			viewer.setInput(getBlueprintSoftwareDetailsState().getBlueprint());
			viewer.setSorter(new PulseSorter());
			// Run after the input and sorter are set, so the whole sorted tree is shown expanded.
			viewer.expandAll();
		} catch (final Throwable t) {
			t.printStackTrace();
			setErrorMessage(t.getMessage());
		}

		// Width 100 holds only until resizeLabelColumn runs; the installed column is packed to its
		// content first so its width is known.
		labelColumn.setWidth(100);
		installedColumn.pack();

		// Each tree resize recomputes the label width so the two columns together fill the tree.
		viewer.getTree().addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {
			}

			public void controlResized(ControlEvent e) {
				resizeLabelColumn();
			}
		});

		Composite buttonComposite = new Composite(container, SWT.NONE);
		GridLayout buttonLayout = new GridLayout(1, false);
		buttonLayout.marginRight = 0;
		buttonLayout.marginLeft = 0;
		buttonLayout.marginTop = 0;
		buttonLayout.marginBottom = 0;
		buttonLayout.marginWidth = 0;
		buttonLayout.marginHeight = 0;
		buttonLayout.verticalSpacing = 4;
		buttonComposite.setLayout(buttonLayout);
		// verticalSpan 2 lets the button column reach down beside the warning banner row when one
		// exists.
		GridData layoutData = new GridData(SWT.RIGHT, SWT.FILL, false, true, 1,
				2);
		buttonComposite.setLayoutData(layoutData);

		add = createButton(buttonComposite, "Add");
		// Add needs no selection; the transition from the state is run as is.
		add.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				AddSoftwareToBlueprintTransition addSoftwareTransition = getBlueprintSoftwareDetailsState()
						.viaAddSoftwareToBlueprint();
				performTransitionNow(addSoftwareTransition);
			}
		});
		add.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		modify = createButton(buttonComposite, "Modify");
		modify.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				StructuredSelection selection = (StructuredSelection) viewer
						.getSelection();
				// Rechecked here because the button can be pressed before enablement catches up;
				// the check also proves the cast below holds.
				if (!canModify(selection)) {
					return;
				}

				final ChangeRelatedSoftwareTransition modifySoftwareTransition = getBlueprintSoftwareDetailsState()
						.viaChangeRelatedSoftware();
				modifySoftwareTransition
						.setParentSoftware((ClientBlueprintRequiredSoftware) selection
								.getFirstElement());
				performTransitionNow(modifySoftwareTransition);
			}
		});
		modify.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		remove = createButton(buttonComposite, "Remove");
		remove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				final StructuredSelection selection = (StructuredSelection) viewer
						.getSelection();
				// canRemove confirms the element is a ClientBlueprintRequirement before the cast
				// below.
				if (!canRemove(selection)) {
					return;
				}

				final RemoveSoftwareFromBlueprintTransition removeSoftwareTransition = getBlueprintSoftwareDetailsState()
						.viaRemoveSoftwareFromBlueprint();
				final ClientBlueprintRequirement selectedSoftware = (ClientBlueprintRequirement) selection
						.getFirstElement();
				removeSoftwareTransition.setSoftwareToRemove(selectedSoftware);
				// The removal carries both the requirement and the scope found for it, since the
				// same requirement object may be listed under any scope.
				removeSoftwareTransition.setSoftwareScope(findScope(getBlueprintSoftwareDetailsState().getBlueprint(), selectedSoftware));
				performTransitionNow(removeSoftwareTransition);
			}
		});
		remove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection selection = (StructuredSelection) viewer
						.getSelection();
				// Every selection change refreshes all three buttons.
				updateButtonEnablement(selection);
			}
		});

		Composite spacer = new Composite(buttonComposite, SWT.NONE);
		// Grabs the remaining vertical space at the bottom of the button column.
		spacer.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, false, true));
		RowLayout spacerLayout = new RowLayout(SWT.VERTICAL);
		spacerLayout.marginRight = 0;
		spacerLayout.marginLeft = 0;
		spacerLayout.marginHeight = 0;
		spacerLayout.marginBottom = 0;
		spacerLayout.spacing = 4;
		spacerLayout.fill = true;
		spacer.setLayout(spacerLayout);

		// Null means the blueprint has no sync problem to report, and no banner is built.
		SyncWarning syncWarning = determineSyncWarning();
		if (syncWarning != null) {
			// The composite, label and link all use white so the banner reads as one bordered box.
			Color white = new Color(getShell().getDisplay(), 0xff, 0xff, 0xff);
			Composite errorComposite = new Composite(container,
					SWT.BORDER);
			errorComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
					true, false, 2, 1));
			errorComposite.setBackground(white);
			GridLayout errorCompositeLayout = new GridLayout(2, false);
			errorComposite.setLayout(errorCompositeLayout);
			Label warningLabel = new Label(errorComposite, SWT.WRAP);
			warningLabel
					.setLayoutData(new GridData(GridData.BEGINNING,
							SWT.CENTER, true, false));
			warningLabel.setBackground(white);

			Hyperlink link = new Hyperlink(errorComposite, SWT.NONE);
			link.setLayoutData(new GridData(SWT.END, SWT.CENTER,
					false, false));
			link.setUnderlined(true);
			link.setBackground(white);

			switch (syncWarning) {
			case SyncFailure:
				warningLabel
						.setText("WARNING: Local changes could not be persisted to the server");
				link.setText("Details");
				link.addHyperlinkListener(new HyperlinkAdapter() {
					public void linkActivated(HyperlinkEvent e) {
						// Lists queued changes grouped by scope, skipping scopes with a null or
						// empty set; a scope named PERSONAL, for example, gives the heading
						// "Queued personal changes:".
						StringBuffer buffer = new StringBuffer();
						buffer.append("This profile has locally queued changes that could not be persisted to the ");
						buffer.append("server due to a synchronization failure.  This can occur when the changes ");
						buffer.append("you have made locally can not be persisted due to a conflict with changes ");
						buffer.append("made on another system.\n");
						final ClientBlueprintDiffs queuedDifferences = getBlueprintSoftwareDetailsState()
								.getBlueprint().getQueuedChanges();

						for (final ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope
								.values()) {
							final Set<ClientBlueprintDiffEntry> scopeDiffs = queuedDifferences
									.getDifferencesForScope(scope);
							if (scopeDiffs == null || scopeDiffs.isEmpty()) {
								continue;
							}

							buffer.append("\nQueued "
									+ scope.name().toLowerCase() + " changes:\n");
							for (final ClientBlueprintDiffEntry diff : scopeDiffs) {
								// An operation other than ADDITION or REMOVAL gets no prefix, only
								// the requirement text.
								switch (diff.getOperaton()) {
								case ADDITION:
									buffer.append("Addition of ");
									break;
								case REMOVAL:
									buffer.append("Removal of ");
									break;
								}
								buffer.append(diff.getRequirement()
										.toPrettyString());
								buffer.append('\n');
							}
						}

						buffer.append("\nUsing Reinstall then Run in the Explorer will reset the configuration ");
						buffer.append("back to being in sync with the server.  Doing the reset will cause any ");
						buffer.append("pending local changes to be lost.\n\n");
						// Appends whatever hadSyncFailure returns, converted to text by string
						// concatenation.
						buffer.append("Failure: "
								+ getBlueprintSoftwareDetailsState()
										.getBlueprint().hadSyncFailure());
						MessageDialog.openWarning(getShell(),
								"About Out-Of-Sync Profiles", buffer.toString());
					}
				});
				break;
			case OrphanedBlueprint:
				warningLabel
						.setText("WARNING: This profile is orphaned from the server");
				link.setText("Learn More");
				link.addHyperlinkListener(new HyperlinkAdapter() {
					public void linkActivated(HyperlinkEvent e) {
						StringBuffer buffer = new StringBuffer();
						buffer.append("This profile is orphaned from the server.  A profile can become orphaned ");
						buffer.append("when the profile is deleted from another system or if a profile is no ");
						buffer.append("longer shared with you.  You can continue to make modifications locally ");
						buffer.append("to the profile but those changes will not be saved to the server nor available ");
						buffer.append("from other systems.");
						MessageDialog.openWarning(getShell(),
								"About Orphaned Profiles", buffer.toString());
					}
				});
				break;
			case ServerUnavailable:
				warningLabel
						.setText("Server is not currently available; changes queued locally");
				link.setText("Learn More");
				link.addHyperlinkListener(new HyperlinkAdapter() {
					public void linkActivated(HyperlinkEvent e) {
						StringBuffer buffer = new StringBuffer();
						buffer.append("When the server is not available, you can make changes to software ");
						buffer.append("locally including adding software from update sites for sites that ");
						buffer.append("are available.  On the next opportunity the server is available, ");
						buffer.append("any locally queued changes will be persisted to the server and at that ");
						buffer.append("point available on other systems.");
						MessageDialog.openInformation(getShell(),
								"About Queued Changes", buffer.toString());
					}
				});
				break;
			}
		}

		// Starts true and drops to false at the first requirement whose install state is set and
		// is neither INSTALLED nor NOTAPPLICABLE; a null state does not block.
		boolean readyToLaunch = true;
		final ClientBlueprint blueprint = getBlueprintSoftwareDetailsState()
				.getBlueprint();
		final IProfile profile = blueprint.getProfile();
		for (final ClientBlueprintRequirement req : blueprint
				.getMergedRequirements(false)) {
			final ClientBlueprintRequirement.RequirementInstallState installState = req.isInstalled(
					blueprint, profile);
			if (installState != null
					&& installState != ClientBlueprintRequirement.RequirementInstallState.INSTALLED
					&& installState != ClientBlueprintRequirement.RequirementInstallState.NOTAPPLICABLE) {
				readyToLaunch = false;
				break;
			}
		}

		// With an empty selection Modify and Remove are disabled, and Add depends only on whether
		// the PERSONAL scope is modifiable.
		updateButtonEnablement(new StructuredSelection());
		// The page is complete, and Apply enabled, when there is work to apply: an uninstalled
		// requirement, queued or unpersisted changes, or unapplied differences; a fully installed,
		// unchanged blueprint leaves Apply disabled.
		setPageComplete(!readyToLaunch || blueprint.hasQueuedChanges()
				|| blueprint.hasUnpersistedChanges() || unappliedChanges.hasDifferences());

		// Scheduled 100 ms later so the label column is sized again once the tree has been laid
		// out; as a system job it is kept out of the progress views.
		final UIJob packJob = new UIJob(Display.getDefault(), "Resize Columns") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				resizeLabelColumn();
				return Status.OK_STATUS;
			}
		};
		packJob.setSystem(true);
		packJob.schedule(100);
	}

	protected void updateButtonEnablement(StructuredSelection selection) {
		add.setEnabled(canAdd());
		modify.setEnabled(canModify(selection));
		remove.setEnabled(canRemove(selection));
	}

	/**
	 * Adding is tied to the PERSONAL scope only.
	 */
	protected boolean canAdd() {
		return getBlueprintSoftwareDetailsState().getBlueprint()
				.isScopeModifiable(ClientBlueprintRequirementScope.PERSONAL);
	}

	/**
	 * Order matters: an orphaned blueprint wins over queued changes; queued changes with a
	 * non-null hadSyncFailure give SyncFailure, otherwise ServerUnavailable; no queued changes
	 * give null.
	 */
	private SyncWarning determineSyncWarning() {
		final ClientBlueprint blueprint = getBlueprintSoftwareDetailsState()
				.getBlueprint();
		if (blueprint.isOrphanedFromServer()) {
			return SyncWarning.OrphanedBlueprint;
		}

		if (blueprint.hasQueuedChanges()) {
			if (blueprint.hadSyncFailure() != null) {
				return SyncWarning.SyncFailure;
			}

			return SyncWarning.ServerUnavailable;
		}

		return null;
	}

	/**
	 * Stops a call that arrives while a resize is still in progress from running the width
	 * calculation again.
	 */
	private boolean resizing = false;
	protected void resizeLabelColumn() {
		// The delayed job or a late resize event can arrive after the page's widgets are disposed,
		// so it returns without touching them.
		if (installedColumn.isDisposed() || labelColumn.isDisposed() || viewer.getTree().isDisposed()) {
			return;
		}
		if (resizing) {
			return;
		}

		resizing = true;
		try {
			// A client area under 50 pixels wide, as before the first layout, leaves the columns
			// as they are.
			if (viewer.getTree().getClientArea().width < 50) {
				return;
			}
			// SWT 3.5 on Mac OS X needs room reserved for the vertical scroll bar
			boolean cocoaVsAdjustment = false;
			// The adjustment is turned on only on macosx and only when the SWT bundle's version
			// header starts with "3.5.".
			if ("macosx".equals(Platform.getOS())) {
				final Bundle swtBundle = Platform.getBundle("org.eclipse.swt");
				if (swtBundle != null && swtBundle.getHeaders() != null) {
					final String swtVersion = swtBundle.getHeaders().get("Bundle-Version");
					if (swtVersion.startsWith("3.5.")) {
						cocoaVsAdjustment = true;
					}
				}
			}

			// Example: border width 1 and a visible 15-pixel bar give 2 + 4 + 15 = 21; when the
			// adjustment applies and the bar reports no width, 16 is reserved instead.
			int borderAllowance = (viewer.getTree().getBorderWidth() * 2) + 4;
			final ScrollBar verticalBar = viewer.getTree().getVerticalBar();
			if (verticalBar != null && verticalBar.isVisible())
				borderAllowance += cocoaVsAdjustment && verticalBar.getSize().x <= 0 ? 16 : verticalBar.getSize().x;
			else if (cocoaVsAdjustment)
				borderAllowance += verticalBar != null && verticalBar.getSize().x > 0 ? verticalBar.getSize().x : 16;

			installedColumn.pack();
			// Example: client width 400, installed column packed to 80, allowance 21 gives a label
			// column of 299 pixels.
			labelColumn.setWidth(viewer.getTree().getClientArea().width - installedColumn.getWidth() - borderAllowance);
		} finally {
			resizing = false;
		}
	}

	/**
	 * True only for a ClientBlueprintRequiredSoftware whose catalog entry exists and offers
	 * optional software; the catalog is fetched on each call, and a CoreException is shown, logged
	 * and treated as false.
	 */
	protected boolean canModify(final StructuredSelection selection) {
		if (selection == null || selection.isEmpty())
			return false;
		final Object element = selection.getFirstElement();
		if (!(element instanceof ClientBlueprintRequiredSoftware))
			return false;
		final ClientBlueprintRequiredSoftware softwareTla = (ClientBlueprintRequiredSoftware) element;
		final ClientCatalog clientCatalog;
		try {
			clientCatalog = ClientCatalogServices.getCatalogForBlueprint(getBlueprintSoftwareDetailsState().getBlueprint());
		} catch (CoreException e) {
			setErrorMessage(e.getStatus()
					.getMessage());
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
			return false;
		}

		final ClientCatalogSoftware catalogSoftware = clientCatalog
				.getSoftwareByID(softwareTla.getCatalogSoftwareID());
		if (catalogSoftware == null)
			return false;
		return catalogSoftware.hasOptionalSoftware();
	}

	/**
	 * True for any ClientBlueprintRequirement not in the REMOVED or NOTAPPLICABLE state whose
	 * scope the blueprint lets the user modify; a null install state goes on to the scope check.
	 */
	protected boolean canRemove(final StructuredSelection selection) {
		if (selection == null || selection.isEmpty())
			return false;
		final Object element = selection.getFirstElement();
		if (!(element instanceof ClientBlueprintRequirement))
			return false;
		final ClientBlueprintRequirement selectedSoftware = (ClientBlueprintRequirement) element;

		final ClientBlueprintRequirement.RequirementInstallState installState = selectedSoftware
				.isInstalled(
						getBlueprintSoftwareDetailsState().getBlueprint(),
						getBlueprintSoftwareDetailsState().getBlueprint()
								.getProfile());
		if (installState == ClientBlueprintRequirement.RequirementInstallState.REMOVED
				|| installState == ClientBlueprintRequirement.RequirementInstallState.NOTAPPLICABLE)
			return false;

		final ClientBlueprint blueprint = getBlueprintSoftwareDetailsState()
				.getBlueprint();
		final ClientBlueprintRequirementScope scope = findScope(blueprint, selectedSoftware);
		return blueprint.isScopeModifiable(scope);
	}

	/**
	 * A scope already known to the requirement is used first; otherwise the first scope, in enum
	 * order, whose requirement set contains it; BASE when none does.
	 */
	protected ClientBlueprintRequirementScope findScope(
			ClientBlueprint blueprint, final ClientBlueprintRequirement selectedSoftware) {
		if (selectedSoftware.getScopeIfKnown() != null)
			return selectedSoftware.getScopeIfKnown();
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope
				.values()) {
			if (blueprint.getRequirementsByScope(scope).contains(selectedSoftware)) {
				return scope;
			}
		}
		return ClientBlueprintRequirementScope.BASE;
	}

	/**
	 * Relabels the finish button, which runs the apply transition.
	 */
	@Override
	public String getFinishButtonText() {
		return "Apply";
	}

	private Button createButton(Composite parent, String label) {
		Button result = new Button(parent, SWT.PUSH);
		result.setText(label);
		return result;
	}

	/**
	 * Runs the apply transition through performNext, ignores its result, and always returns false.
	 */
	@Override
	public boolean performFinish() {
		performNext();
		return false;
	}

	/**
	 * Sets SWT.BOLD on each FontData entry, keeping the other style bits, and builds a new Font on
	 * the same device; the caller holds the returned font.
	 */
	private Font createBoldFont(Font font) {
		FontData[] fontData = font.getFontData();
		for (int i = 0; i < fontData.length; i++) {
			fontData[i].setStyle(fontData[i].getStyle() | SWT.BOLD);
		}
		return new Font(font.getDevice(), fontData);
	}

	@Override
	public void dispose() {
		// The tree is disposed before the superclass disposes the page.
		viewer.getTree().dispose();
		super.dispose();
	}

	/**
	 * The three kinds of warning banner, chosen by determineSyncWarning and turned into banner
	 * text and dialogs in createControl.
	 */
	private enum SyncWarning {
		SyncFailure, OrphanedBlueprint, ServerUnavailable
	}
}
