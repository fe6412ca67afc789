/*
 * Wizard page that lists the pending updates from the state's provisioning plan and lets the user
 * accept them or defer them. createControl builds the table of updates, leaving out removals of
 * units that came from dropins, and wires the view check boxes to updateFilters. It then starts a
 * background sizing job and a delayed column pack. The "remind me later" check box flips the
 * shared upgrade field, which performNext reads to choose between the accept and decline
 * transitions. packColumns uses the packing field so that a call made while it is already running
 * does nothing.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.download.StorageUnit;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdateType;
import com.privavik.pulse2.client.common.launcher.state.UpdateBlueprintAcceptanceState;
import com.privavik.pulse2.client.common.launcher.transition.DeclineBlueprintUpdatesTransition;
import com.privavik.pulse2.client.common.p2.PulseSizing;
import com.privavik.pulse2.client.common.p2.SizingUnknownException;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.errors.CollectingLogListener;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReportType;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReporterService;
import com.privavik.pulse2.client.launcher.ui.BlueprintLabel;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.providers.SoftwareUpdatesContentProvider;
import com.privavik.pulse2.client.launcher.ui.providers.SoftwareUpdatesFilter;
import com.privavik.pulse2.client.launcher.ui.providers.SoftwareUpdatesLabelProvider;
import com.privavik.pulse2.client.launcher.ui.providers.SoftwareUpdatesSorter;
import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.progress.UIJob;

/**
 * The page presented to the user when there are software updates available
 */
public class UpdateBlueprintAcceptancePage extends FlowWizardPage {
	/**
	 * Installable-unit property key in the profile; filterDropinRemovals treats a unit whose value
	 * is exactly the string "true" as having come from dropins.
	 */
	private static final String PROP_FROM_DROPINS = "org.eclipse.equinox.p2.reconciler.dropins";
	private Composite container;
	protected TableViewer viewer;
	private SoftwareUpdatesFilter filter;
	private SoftwareUpdatesLabelProvider labels;
	protected Button detailed;
	protected Button showIDs;
	protected Button showQualifiers;
	protected Button action;
	/**
	 * True means the updates will be accepted. createControl sets it to true, the defer check box
	 * clears it, and performNext reads it to pick the transition.
	 */
	protected boolean upgrade;

	protected Label about;
	/**
	 * Reentrancy guard for packColumns: while a pack is in progress, any nested call, such as one
	 * from the resize listener, returns at once.
	 */
	private boolean packing = false;

	public UpdateBlueprintAcceptancePage() {
	}

	/**
	 * Casts the generic page state, so this page must only be given an
	 * UpdateBlueprintAcceptanceState or the cast throws ClassCastException.
	 */
	public UpdateBlueprintAcceptanceState getUpdateBlueprintAcceptanceState() {
		return (UpdateBlueprintAcceptanceState) getState();
	}

	/*
	 * @see
	 * com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage#canFinish()
	 */
	public boolean canFinish() {
		// Finishing is never offered from this page; the user has to leave it through Back or
		// Next.
		return false;
	}

	/*
	 * @see
	 * com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage#setControlsEnabled
	 * (boolean)
	 */
	protected void setControlsEnabled(boolean b) {
	}

	/*
	 * @see
	 * com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage#performBack()
	 */
	public boolean performBack() {
		try {
			// Returns true only when the back transition's status is OK. On failure the status
			// message is shown on the page and logged, and false keeps the user on this page.
			return performTransition(getUpdateBlueprintAcceptanceState().viaBack()).isOK();
		} catch (TransitionFailedException e) {
			setErrorMessage(e.getStatus().getMessage());
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
			return false;
		}
	}

	/*
	 * @see com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage#
	 * performNext()
	 */
	public boolean performNext() {
		final Transition transition;
		// When the user defers, a decline transition with continue-notifications set is used,
		// which matches the "remind me later" wording; otherwise the updates are accepted.
		if (!upgrade) {
			DeclineBlueprintUpdatesTransition decline = getUpdateBlueprintAcceptanceState().viaDeclineUpdates();
			decline.setContinueNotifications(true);
			transition = decline;
		} else {
			transition = getUpdateBlueprintAcceptanceState().viaAcceptUpdates();
		}
		// The listener is registered before the transition so that log output produced during it
		// can be attached to the error report. The finally block unregisters it whether the
		// transition returns or throws.
		CollectingLogListener collectingLogListener = CollectingLogListener.registerNewListener();
		try {
			return performTransition(transition).isOK();
		} catch (final TransitionFailedException e) {
			// The report message ends with the describeBlueprint text, for example "p1-Tools".
			ErrorReporterService.report(ErrorReportType.RESOLVEFAILED,
					"Update blueprint resolution failed for "  //$NON-NLS-1$
							+ describeBlueprint(getUpdateBlueprintAcceptanceState().getBlueprint()),
					e.getStatus(), collectingLogListener);
			e.printStackTrace();
			// The dialog is queued on the UI thread, so this method logs the status and returns
			// false without waiting for the user to close the dialog.
			Display.getDefault().asyncExec(new Runnable() {

				public void run() {
					Shell shell = getContainer().getShell();
					IStatus status = e.getStatus();
					// The message pattern is filled with the plan's blueprint title as {0} and the
					// portal server label as {1}. A display mask of -1 lets the dialog show child
					// statuses of every severity.
					ErrorDialog dlg = new ErrorDialog(
							shell,
							PropertyServices
									.getStringProperty(
											"com.privavik.pulse.launcher.update.blueprint.error.dialog.title", getState().getScope(), "Profile Contains Errors"), //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
							MessageFormat
									.format(PropertyServices
											.getStringProperty(
													"com.privavik.pulse.explorer.profile.provisioning.update.failure", getState().getScope()), getUpdateBlueprintAcceptanceState().getPlan().getBlueprintBranding().getTitle(), PropertyServices.getStringProperty("com.privavik.pulse.common.portal.server.label", getState().getScope(), null)), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							status, -1);
					dlg.setBlockOnOpen(true);
					dlg.open();
				}
			});
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
			return false;
		} finally {
			CollectingLogListener.unregister(collectingLogListener);
		}
	}

	/**
	 * Joins the primary ID and the branding title with a hyphen: ID "p1" and title "Tools" give
	 * "p1-Tools". The blueprint and its branding must not be null.
	 */
	protected String describeBlueprint(ClientBlueprint blueprint) {
		StringBuilder sb = new StringBuilder();
		sb.append(blueprint.getPrimaryID()).append("-")  //$NON-NLS-1$
				.append(blueprint.getBranding().getTitle());
		return sb.toString();
	}

	public void createControl(Composite parent) {
		PropertyScope scope = getState().getScope();
		// The default title pattern "Update {0}?" is filled with the plan's blueprint branding
		// title.
		setTitle(MessageFormat.format(PropertyServices.getStringProperty("com.privavik.pulse.launcher.update.blueprint.page.title", scope, "Update {0}?"), //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
				getUpdateBlueprintAcceptanceState().getPlan().getBlueprintBranding().getTitle()));
		setDescription(PropertyServices.getStringProperty("com.privavik.pulse.launcher.update.blueprint.page.description", scope, "This profile has been reconfigured, confirm if you would like to update now.")); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
		// The page is complete from the start because accepting is the default choice and needs no
		// further input.
		setPageComplete(true);

		container = new Composite(parent, SWT.NULL);
		setControl(container);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		layout.verticalSpacing = 2;
		container.setLayout(layout);

		BlueprintLabel blueprintLabel = new BlueprintLabel(container);
		blueprintLabel.setBlueprint(getUpdateBlueprintAcceptanceState().getBlueprint());
		blueprintLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true,
				false, 2, 1));

		Composite filters = new Composite(container, SWT.NONE);
		filters.setLayoutData(new GridData(SWT.END, SWT.BOTTOM, false, false,
				2, 1));
		GridLayout filterLayout = new GridLayout(3, false);
		filterLayout.marginHeight = 0;
		filterLayout.marginWidth = 0;
		filterLayout.marginTop = 0;
		filterLayout.marginBottom = 0;
		filterLayout.marginRight = 0;
		filterLayout.marginLeft = 0;
		filterLayout.horizontalSpacing = 5;
		filters.setLayout(filterLayout);

		// Each build of the control starts in the accept state, which matches the defer check box
		// being created unchecked.
		upgrade = true;
		// All three view check boxes start unchecked. Through updateFilters this turns the
		// features-only filter on and turns ID-only labels and qualifiers off.
		detailed = createFilter(filters, PropertyServices.getStringProperty("com.privavik.pulse.launcher.update.show.all.label", scope, "Show All"), false); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
		showIDs = createFilter(filters, PropertyServices.getStringProperty("com.privavik.pulse.launcher.plan.dialog.showids.label", scope, "Show IDs"), false); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
		showQualifiers = createFilter(
				filters, PropertyServices.getStringProperty("com.privavik.pulse.launcher.plan.dialog.showqualifiers.label", scope, "Show Qualifiers"), false); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$

		// Creates one column per entry of COLUMN_NAMES, styled by the COLUMN_STYLE entry at the
		// same index, so the two arrays must be the same length. Column 0 is the one packColumns
		// stretches.
		Table table = new Table(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
		for (int i = 0; i < SoftwareUpdatesLabelProvider.COLUMN_NAMES.length; i++) {
			TableColumn column = new TableColumn(table,
					SoftwareUpdatesLabelProvider.COLUMN_STYLE[i]);
			column.setText(SoftwareUpdatesLabelProvider.COLUMN_NAMES[i]);
		}
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.heightHint = 100;
		table.setLayoutData(gd);
		table.setLinesVisible(true);

		viewer = new TableViewer(table);
		// The label provider and the filter are kept in fields so that updateFilters can change
		// them when a check box is toggled.
		labels = new SoftwareUpdatesLabelProvider(true);
		viewer.setLabelProvider(labels);
		viewer.setContentProvider(new SoftwareUpdatesContentProvider());
		viewer.setSorter(new SoftwareUpdatesSorter());
		filter = new SoftwareUpdatesFilter();
		viewer.addFilter(filter);
		try {
			// The input is the plan's updates minus dropin removals. A CoreException leaves the
			// table empty and shows the error on the page. A ProvisioningPlanningException shows
			// an error dialog, then disposes the shell and stops building the page; if there is no
			// shell, building continues.
			viewer.setInput(filterDropinRemovals(getUpdateBlueprintAcceptanceState().getPlan().getUpdates(), getUpdateBlueprintAcceptanceState().getBlueprint().getProfile()));
		} catch (CoreException e1) {
			e1.printStackTrace();
			setErrorMessage(e1.getStatus().getMessage());
		} catch (ProvisioningPlanningException e) {
			Shell shell = getContainer().getShell();
			MessageDialog.openError(shell, PropertyServices.getStringProperty("com.privavik.pulse.launcher.update.incompatible.software.error.dialog.title", scope, "Incompatible Software"), e.getStatus().getMessage());
			if (shell != null) {
				shell.dispose();
				return;
			}
		}

		// Repacks on every resize so that column 0 keeps filling the remaining width. The disposed
		// check avoids touching the table after it has gone.
		table.addControlListener(new ControlListener() {

			public void controlResized(ControlEvent event) {
				if (!viewer.getTable().isDisposed()) {
					packColumns();
				}
			}

			public void controlMoved(ControlEvent e) {
			}
		});

		action = new Button(container, SWT.CHECK);
		action.setText(PropertyServices.getStringProperty("com.privavik.pulse.launcher.update.later.checkbox.label", scope, "Don't update now; remind me later"));
		// Checking "remind me later" sets upgrade to false and disables the view check boxes, the
		// table and the size label; unchecking it enables them again. The about field is assigned
		// further down, before this listener can first run.
		action.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				upgrade = !action.getSelection();
				detailed.setEnabled(upgrade);
				showIDs.setEnabled(upgrade);
				showQualifiers.setEnabled(upgrade);
				viewer.getTable().setEnabled(upgrade);
				about.setEnabled(upgrade);
			}
		});
		action.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		about = new Label(container, SWT.RIGHT);
		about.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true,
				false));
		about.setText(PropertyServices.getStringProperty("com.privavik.pulse.launcher.update.calculating.download.label", scope, "(calculating download size)"));

		// updateFilters applies the initial check box state and packs the columns. The sizing job
		// later replaces the "calculating" text. Keyboard traversal in the container covers the
		// table, then the filters composite.
		updateFilters();
		scheduleDownloadSizeJob();
		container.setTabList(new Control[] { viewer.getTable(), filters });
		packColumns();
		// Packs once more after 250 ms on the UI thread, when the table may have its laid-out
		// width. An early pack with a client area under 50 px only gives the columns their natural
		// widths.
		UIJob job = new UIJob(Display.getDefault(), "resize columns") { //$NON-NLS-1$
			public IStatus runInUIThread(IProgressMonitor monitor) {
				packColumns();
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule(250);
	}

	/**
	 * A null profile returns the given set unchanged. Otherwise a new set is built that skips
	 * DELETE updates whose old unit has the dropins property equal to "true". For example, a
	 * DELETE of a unit marked "true" is dropped, while an UPDATE of the same unit, or a DELETE
	 * with no old unit, is kept.
	 */
	private Set<SoftwareUpdate> filterDropinRemovals(Set<SoftwareUpdate> updates, IProfile profile) {
		if (profile == null)
			return updates;
		Set<SoftwareUpdate> result = new HashSet<SoftwareUpdate>();
		for (SoftwareUpdate update : updates) {
			if (update.getType() == SoftwareUpdateType.DELETE && update.getOldIU() != null &&
					Boolean.TRUE.toString().equals(profile.getInstallableUnitProperty(update.getOldIU(), PROP_FROM_DROPINS)))
				continue;
			result.add(update);
		}
		return result;
	}

	/**
	 * Pushes the three check box states into the label provider and the filter, then refreshes the
	 * table while it is hidden so intermediate redraws are not seen. Columns after the first are
	 * packed and capped at 90 px before packColumns sizes column 0.
	 */
	protected void updateFilters() {
		labels.setShowOnlyIDs(showIDs.getSelection());
		labels.setShowQualifiers(showQualifiers.getSelection());
		filter.setOnlyFeatures(!detailed.getSelection());
		viewer.getTable().setVisible(false);
		viewer.refresh(true);
		TableColumn[] cols = viewer.getTable().getColumns();
		for (int i = 1; i < cols.length; i++) {
			TableColumn col = cols[i];
			col.pack();
			if (col.getWidth() > 90)
				col.setWidth(90);
		}
		packColumns();
		viewer.getTable().setVisible(true);
	}

	/**
	 * Gives column 0 the width the other columns leave free. Example: a client width of 600 with
	 * border width 1 reserves 1*2+4 = 6, plus 17 for a visible vertical bar, giving 23. Space is
	 * then 577; packing the other columns to 120 and 80 leaves 377, which becomes column 0's
	 * width. If less than 100 would be left, column 0 is packed to its natural width instead.
	 */
	protected void packColumns() {
		if (viewer.getTable().isDisposed() || packing)
			return;
		packing = true;

		try {
			int clientArea = viewer.getTable().getClientArea().width;
			TableColumn[] columns = viewer.getTable().getColumns();
			// A client area under 50 px usually means the table is not laid out yet, so every
			// column just takes its natural width.
			if (clientArea < 50) {
				for (TableColumn column: columns) {
					column.pack();
				}
				return;
			}
			
			// Reserves the border on both sides plus a 4 px margin, and the scroll bar's width
			// only while the bar is visible.
			int verticalBarWidth = viewer.getTable().getBorderWidth() * 2 + 4;
			if(viewer.getTable().getVerticalBar() != null && viewer.getTable().getVerticalBar().isVisible())
				verticalBarWidth += viewer.getTable().getVerticalBar().getSize().x;
			int space = clientArea - verticalBarWidth;
			for (int i = 1; i < columns.length; i++) {
				TableColumn col = columns[i];
				col.pack();
				space -= col.getWidth();
			}

			if (space < 100) {
				columns[0].pack();
				return;
			}
			columns[0].setWidth(space);
		} finally {
			packing = false;
		}
	}

	/**
	 * Every check box made here reruns updateFilters when its selection changes.
	 */
	private Button createFilter(Composite parent, String text,
			boolean initialSelection) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.setSelection(initialSelection);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateFilters();
			}
		});
		button.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		return button;
	}

	/**
	 * Computes the download size off the UI thread and writes the result into the about label. If
	 * the sizing is unknown, the label says it is not available. A CoreException ends the job with
	 * that status and leaves the "calculating" text in place. A planning failure shows an error
	 * dialog on the UI thread and then disposes the shell.
	 */
	private void scheduleDownloadSizeJob() {
		Job job = new Job("Sizing") {  //$NON-NLS-1$

			protected IStatus run(IProgressMonitor monitor) {
				final LauncherProvisioningPlan plan = getUpdateBlueprintAcceptanceState().getPlan();
				PulseSizing finalSizing;
				try {
					finalSizing = plan.getSizing(null);
				} catch (SizingUnknownException e1) {
					finalSizing = null;
				} catch (CoreException e1) {
					return e1.getStatus();
				} catch (ProvisioningPlanningException e) {
					final Shell shell = getContainer().getShell();
					shell.getDisplay().asyncExec(new Runnable() {
						public void run() {
							String title = PropertyServices.getStringProperty("com.privavik.pulse.launcher.update.incompatible.software.error.dialog.title", getUpdateBlueprintAcceptanceState().getScope(), "Incompatible Software"); //$NON-NLS-1$ //$NON-NLS-2$
							MessageDialog.openError(shell, title, e.getStatus().getMessage());
							shell.dispose();
						}
					});
					return e.getStatus();
				}

				final PulseSizing sizing = finalSizing;
				// Label text is only set on the UI thread; syncExec makes the job wait until the
				// label has been updated.
				Display.getDefault().syncExec(new Runnable() {

					public void run() {
						String sizingMessage = null;
						// There are three outcomes: no sizing gives "not available", a disk size
						// of 0 gives "nothing more to download", and any other size is formatted
						// into the {0} slot of the install message.
						if (sizing == null) {
							sizingMessage = PropertyServices
									.getStringProperty("com.privavik.pulse.launcher.update.sizing.not.available.label", getUpdateBlueprintAcceptanceState().getScope(), "Download size is not available");  //$NON-NLS-1$ //$NON-NLS-2$
						} else if (sizing.getDiskSize() == 0) {
							sizingMessage = PropertyServices
									.getStringProperty("com.privavik.pulse.launcher.update.sizing.no.additional.label", getUpdateBlueprintAcceptanceState().getScope(), "No additional software needs to be downloaded to upgrade");  //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							sizingMessage = MessageFormat
									.format(PropertyServices
											.getStringProperty("com.privavik.pulse.launcher.update.sizing.label", getUpdateBlueprintAcceptanceState().getScope(), "Updating will install {0} of software"), format(sizing.getDiskSize())); //$NON-NLS-1$ //$NON-NLS-2$
						}
						about.setText(sizingMessage);
					}

					// Picks a StorageUnit that fits the magnitude of the value, then formats the
					// value in that unit.
					private String format(long diskSpace) {
						StorageUnit storageUnit = StorageUnit.of(diskSpace);
						return storageUnit.format(diskSpace);
					}
				});
				return Status.OK_STATUS;
			}
		};
		// A system job does not show up in the progress views; schedule with no delay starts the
		// sizing as soon as the job manager allows.
		job.setSystem(true);
		job.schedule();
	}


}
