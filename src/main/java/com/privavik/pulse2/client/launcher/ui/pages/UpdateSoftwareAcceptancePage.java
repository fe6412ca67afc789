/*
 * Shows a wizard page that lists available software updates in a checkbox table and lets the user
 * pick which to install or decline them all. createControl fills the table from the state's update
 * set, marks IDs with certain prefixes as grayed and checks every row; the filter checkboxes
 * change how rows are labelled and filtered. On Next, performNext builds either an accept
 * transition carrying the checked and grayed updates or a decline transition, and runs it. A
 * failure is reported along with the log lines collected during the transition, written to the
 * plug-in log and shown in an error dialog. Column widths are recomputed on resize, on filter
 * changes and once by a delayed UI job; the `packing` flag stops these from nesting.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.launcher.state.UpdateSoftwareAcceptanceState;
import com.privavik.pulse2.client.common.launcher.transition.AcceptSoftwareUpdatesTransition;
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

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.progress.UIJob;

public class UpdateSoftwareAcceptancePage extends FlowWizardPage {
    private Composite container;
    protected CheckboxTableViewer viewer;
    private SoftwareUpdatesFilter filter;
    private SoftwareUpdatesLabelProvider labels;
    protected Button detailed;
    protected Button showIDs;
    protected Button showQualifiers;
    protected Button action;

    /**
     * True means Next accepts the chosen updates; the "don't install" checkbox sets it to the
     * opposite of its own selection.
     */
    protected boolean upgrade = true;
    /**
     * Set when the table is empty under the default filter, so "Show All" stays disabled and
     * selected even when the decline checkbox is toggled.
     */
    protected boolean forceShowAll;
    /**
     * Re-entry guard for packColumns: resizing columns can raise resize events that would call
     * packColumns again while it is still running.
     */
    private boolean packing = false;

    public UpdateSoftwareAcceptancePage() {
    }

    /**
     * Precondition: the state given to this page is an UpdateSoftwareAcceptanceState, or this cast
     * throws.
     */
    public UpdateSoftwareAcceptanceState getUpdateSoftwareAcceptanceState() {
        return (UpdateSoftwareAcceptanceState) getState();
    }

    public boolean canFinish() {
        return false;
    }

    protected void setControlsEnabled(boolean enabled) {
    }

    /**
     * Runs the state's back transition; on failure it shows the status message on the page, logs
     * it and returns false so the wizard stays here.
     */
    public boolean performBack() {
        try {
            return performTransition(getUpdateSoftwareAcceptanceState().viaBack()).isOK();
        } catch (TransitionFailedException e) {
            setErrorMessage(e.getStatus().getMessage());
            LauncherUIActivator.getDefault().getLog().log(e.getStatus());
            return false;
        }
    }

    public boolean performNext() {
        Transition next;
        if (upgrade) {
            AcceptSoftwareUpdatesTransition accept = getUpdateSoftwareAcceptanceState().viaAcceptUpdates();
            Set<SoftwareUpdate> toInstallSet = new HashSet<SoftwareUpdate>();
            // Checked and grayed rows are merged into one set, so grayed updates are installed
            // even if unchecked, and a row in both lists is counted once.
            for (Object obj: viewer.getCheckedElements())
                toInstallSet.add((SoftwareUpdate) obj);
            for (Object obj: viewer.getGrayedElements())
                toInstallSet.add((SoftwareUpdate) obj);
            accept.setAcceptedUpdates(toInstallSet);
            next = accept;
        } else {
            next = getUpdateSoftwareAcceptanceState().viaDeclineUpdates();
        }
        
        // Registered before the transition so the log entries it produces are collected for the
        // error report; the finally block unregisters it on success and failure alike.
        CollectingLogListener activityLogCollector = CollectingLogListener.registerNewListener();
        try {
            return performTransition(next).isOK();
        } catch (TransitionFailedException e) {
            // The report label is built by describeBlueprint, e.g. "p1-Demo" for primary ID "p1"
            // and branding title "Demo".
            ErrorReporterService.report(ErrorReportType.RESOLVEFAILED, "Update software resolution failed for " + describeBlueprint(getUpdateSoftwareAcceptanceState().getBlueprint()), e.getStatus(), activityLogCollector); 
            
            e.printStackTrace();
            // The dialog is queued on the UI thread and opened later, so performNext returns false
            // without waiting for the user to close it.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    Shell shell = getContainer().getShell();
                    IStatus status = e.getStatus();         
                    PropertyScope scope = getUpdateSoftwareAcceptanceState().getScope();
                    // Each text can be overridden by a property in the state's scope; in the
                    // failure text {0} is the blueprint title and {1} the server label, which
                    // defaults to empty.
                    String failureMessage = PropertyServices.getStringProperty(
                        "com.privavik.pulse.explorer.profile.provisioning.resolution.failure",
                        scope,
                        "Pulse has been unable to resolve {0}.  Please check the details below to diagnose the issue.  If problems persist, contact Pulse support via the forums at {1}.");
                    String serverTitle = PropertyServices.getStringProperty(
                        "com.privavik.pulse.common.portal.server.label",
                        scope,
                        "");
                    String title = PropertyServices.getStringProperty(
                        "com.privavik.pulse.launcher.resolve.failed.dialog.title",
                        scope,
                        "Profile Contains Errors");
                    ErrorDialog errorDialog = new ErrorDialog(
                        shell,
                        title,
                        MessageFormat.format(failureMessage, getUpdateSoftwareAcceptanceState().getClientBlueprintTitle(), serverTitle),
                        status,
                        -1);
                    errorDialog.setBlockOnOpen(true);
                    errorDialog.open();
                }
            });
            
            LauncherUIActivator.getDefault().getLog().log(e.getStatus());
            return false;
        } finally {
            CollectingLogListener.unregister(activityLogCollector);
        }
    }

    /**
     * Joins the blueprint's primary ID and branding title with a hyphen; used only to label
     * failure reports.
     */
    protected String describeBlueprint(ClientBlueprint blueprint) {
        return new StringBuilder()
            .append(blueprint.getPrimaryID())
            .append('-')
            .append(blueprint.getBranding().getTitle())
            .toString();
    }

    public void createControl(Composite parent) {
        PropertyScope scope = getUpdateSoftwareAcceptanceState().getScope();
        
        setTitle(PropertyServices.getStringProperty("com.privavik.pulse.launcher.software.update.wizard.title", scope, "Software Updates are Available"));
        setDescription(PropertyServices.getStringProperty("com.privavik.pulse.launcher.software.update.wizard.description", scope, "Choose which of these updates you would like to install."));
        // Starts incomplete, but is set complete further down once every row has been checked.
        setPageComplete(false);
        container = new Composite(parent, SWT.NULL);
        setControl(container);
        // Two-column grid in which the blueprint label, the filter row and the table each span
        // both columns.
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 8;
        layout.marginWidth = 8;
        layout.verticalSpacing = 2;
        container.setLayout(layout);

        BlueprintLabel blueprintLabel = new BlueprintLabel(container);
        blueprintLabel.setBlueprint(getUpdateSoftwareAcceptanceState().getBlueprint());
        blueprintLabel.setLayoutData(new GridData(SWT.FILL,
                SWT.BOTTOM,
                true,
                false,
                2,
                1));

        Composite filterComposite = new Composite(container, SWT.NONE);
        filterComposite.setLayoutData(new GridData(SWT.END,
                SWT.BOTTOM,
                false,
                false,
                2,
                1));
        layout = new GridLayout(3, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.marginTop = 0;
        layout.marginBottom = 0;
        layout.marginRight = 0;
        layout.marginLeft = 0;
        layout.horizontalSpacing = 5;
        filterComposite.setLayout(layout);

        detailed = createFilter(filterComposite, PropertyServices.getStringProperty("com.privavik.pulse.launcher.update.show.all.label", scope, "Show All"), false);
        showIDs = createFilter(filterComposite, PropertyServices.getStringProperty("com.privavik.pulse.launcher.plan.dialog.showids.label", scope, "Show IDs"), false);
        showQualifiers = createFilter(filterComposite, PropertyServices.getStringProperty("com.privavik.pulse.launcher.plan.dialog.showqualifiers.label", scope, "Show Qualifiers"), false);

        // SWT.CHECK gives each row the checkbox that CheckboxTableViewer reads and writes.
        Table table = new Table(container, SWT.CHECK | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
        // Columns come from the label provider's arrays, so COLUMN_STYLE needs at least as many
        // entries as COLUMN_NAMES.
        for (int i = 0; i < SoftwareUpdatesLabelProvider.COLUMN_NAMES.length; i++) {
            TableColumn col = new TableColumn(table, SoftwareUpdatesLabelProvider.COLUMN_STYLE[i]);
            col.setText(SoftwareUpdatesLabelProvider.COLUMN_NAMES[i]);
        }
        GridData data = new GridData(SWT.FILL,
                SWT.FILL,
                true,
                true,
                2,
                1);
        data.heightHint = 100;
        table.setLayoutData(data);
        table.setLinesVisible(true);
        viewer = new CheckboxTableViewer(table);
        labels = new SoftwareUpdatesLabelProvider(true);
        viewer.setLabelProvider(labels);
        viewer.setContentProvider(new SoftwareUpdatesContentProvider());
        viewer.setSorter(new SoftwareUpdatesSorter());
        filter = new SoftwareUpdatesFilter();
        viewer.addFilter(filter);
        viewer
                .setInput(getUpdateSoftwareAcceptanceState().getSoftwareUpdates());
        // Page completion follows whether at least one row is checked at the time the selection
        // changes.
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                setPageComplete(viewer.getCheckedElements().length > 0);
            }
        });

        // Updates whose IDs match the prefixes in findPulseComponents are shown grayed and are
        // always included by performNext.
        Object[] pulseUpdates = findPulseComponents(getUpdateSoftwareAcceptanceState().getSoftwareUpdates());
	    	viewer.setGrayedElements(pulseUpdates);

        /* check all elements
         * 
         */
        viewer.setCheckedElements(getUpdateSoftwareAcceptanceState()
                .getSoftwareUpdates().toArray());
        // Checks every row now in the table on top of the state's full set, and the page is then
        // marked complete directly.
        viewer.setAllChecked(true);
        setPageComplete(true);

        // Every resize repacks the columns so the first column keeps filling the spare width.
        table.addControlListener(new ControlListener() {
            public void controlMoved(ControlEvent event) {
            }
            public void controlResized(ControlEvent event) {
                if (!viewer.getTable().isDisposed())
                    packColumns();
            }
        });

        action = new Button(container, SWT.CHECK);
        action.setText(PropertyServices.getStringProperty("com.privavik.pulse.launcher.dont.install.software.updates.message", scope, "Don't install any software updates at this time"));
        action.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                upgrade = !action.getSelection();
                // Once forceShowAll is set, "Show All" stays disabled whatever the decline
                // checkbox says.
                if (!forceShowAll)
                    detailed.setEnabled(upgrade);
                showIDs.setEnabled(upgrade);
                showQualifiers.setEnabled(upgrade);
                viewer.getTable().setEnabled(upgrade);
                // Declining needs no checked rows; switching back requires at least one checked
                // row again.
                if (!upgrade)
                    setPageComplete(true);
                else
                    setPageComplete(viewer.getCheckedElements().length > 0);
            }
        });
        action
                .setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        
        // Applies the initial filter state; if no rows pass the default filter, it switches to
        // showing everything and locks that choice.
        updateFilters();
        if (viewer.getTable().getItemCount() == 0) {
            detailed.setEnabled(false);
            detailed.setSelection(true);
            updateFilters();
            forceShowAll = true;
        }
        
        // Tab order moves from the table to the filter row.
        container.setTabList(new Control[] {viewer.getTable(), filterComposite});
        
        // A system UI job repacks once, 100 ms later, by which time the table usually has its real
        // size.
        UIJob job = new UIJob(Display.getDefault(), "Resize Columns") {
            public IStatus runInUIThread(IProgressMonitor monitor) {
                packColumns();
                return Status.OK_STATUS;
            }
            
        };
        job.setSystem(true);
        job.schedule(100);
    }

    /**
     * Collects updates whose ID starts with any of the three prefixes; the set means each update
     * is added at most once.
     */
    private Object[] findPulseComponents(Set<SoftwareUpdate> updates) {
    	Set<SoftwareUpdate> foundUpdates = new HashSet<SoftwareUpdate>();
    	
    	for (SoftwareUpdate update : updates) {
    		if (update.getId().startsWith("org.eclipse.maynstall."))
    			foundUpdates.add(update);
    		if (update.getId().startsWith("com.privavik.pulse."))
    			foundUpdates.add(update);
    		if (update.getId().startsWith("com.privavik.pulse2."))
    			foundUpdates.add(update);
    	}

    	return foundUpdates.toArray();
	}

	/**
	 * Pushes the three filter checkboxes into the label provider and filter, then refreshes labels
	 * and repacks.
	 */
	protected void updateFilters() {
        labels.setShowOnlyIDs(showIDs.getSelection());
        labels.setShowQualifiers(showQualifiers.getSelection());
        filter.setOnlyFeatures(!detailed.getSelection());
        // The table is hidden while it refreshes and its columns are resized, then shown again at
        // the end.
        viewer.getTable().setVisible(false);
        viewer.refresh(true);
        TableColumn[] cols = viewer.getTable().getColumns();
        // Every column after the first is fitted to its content and capped at 90 px; packColumns
        // then gives the first column the remaining width.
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
     * Makes column 0 take whatever width the other columns, borders and a visible vertical
     * scrollbar leave over.
     */
    protected void packColumns() {
        if (viewer.getTable().isDisposed() || packing)
            return;
        packing = true;

        try {
            int totalWidth = viewer.getTable().getClientArea().width;
            TableColumn[] columns = viewer.getTable().getColumns();

            if (totalWidth < 50) {
                // weird initialization stage, return, we'll be invoked later by a notification
                for (TableColumn column : columns)
                    column.pack();
                return;
            }

            // figure out the size taken by scrollbars and borders
            int space = viewer.getTable().getBorderWidth() * 2 + 4;
            if (viewer.getTable().getVerticalBar() != null && viewer.getTable().getVerticalBar().isVisible())
                space += viewer.getTable().getVerticalBar().getSize().x;
            totalWidth -= space;

            // Each other column is packed and its width taken off the total.
            for (int c = 1; c < columns.length; c++) {
                TableColumn column = columns[c];
                column.pack();
                totalWidth -= column.getWidth();
            }

            // Example: client width 500 and border 1 give space 6 and 494; columns of 90 and 80
            // leave 324 for column 0. Under 100, column 0 just fits its content.
            if (totalWidth < 100) {
                // too small?
                columns[0].pack();
            } else {
                columns[0].setWidth(totalWidth);
            }
        } finally {
            packing = false;
        }
    }

    /**
     * Each filter checkbox reapplies the filters and repacks the columns whenever it is toggled.
     */
    private Button createFilter(Composite parent, String label, boolean checked) {
        Button button = new Button(parent, SWT.CHECK);
        button.setText(label);
        button.setSelection(checked);
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateFilters();
                packColumns();
            }
        });
        button.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        return button;
    }

}
