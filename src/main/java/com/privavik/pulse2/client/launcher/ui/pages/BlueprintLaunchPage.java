/*
 * Builds and drives the last launcher wizard page, which shows what the pending plan will do
 * (install, update, launch or nothing) and starts it on Finish. createControl reads the plan's
 * operation from the shared BlueprintLaunchState and uses it to choose the title, the button set
 * and which sizing, location and free-space rows to show. Free space is checked against the plan's
 * sizing, and the page is marked incomplete when space runs short or sizing fails. Back, Configure
 * and Finish each run a state transition through performTransition. When the page is built for an
 * install or update, a background PrecacheDNSJob loads the plan's artifact repositories and asks
 * any repository holding a needed artifact for its mirrors.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse2.client.common.download.StorageUnit;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadRepository;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintLaunchState;
import com.privavik.pulse2.client.common.launcher.transition.BackgroundableOperationTransition;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.p2.PulseSizing;
import com.privavik.pulse2.client.common.p2.SizingUnknownException;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.launcher.ui.BlueprintLabel;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.dialogs.RunAsIsTipDialog;
import com.privavik.pulse2.client.launcher.ui.providers.ShowProvisioningPlanListener;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizard;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizardDialog;
import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.progress.UIJob;

/**
 * Labels are laid out in two-column label/value pairs, and their values share one lazily built
 * bold font that this page owns and frees in dispose.
 */
public class BlueprintLaunchPage extends FlowWizardPage {

    /**
     * Root control of the page, handed to setControl in createControl.
     */
    private Composite container;
    /**
     * Bold font shared by the value widgets of showLabel, showHyperlink and the notice label of
     * showNotice; built from the first widget that needs it and disposed with the page.
     */
    private Font boldFont;
    /**
     * Exists only when the plan installs (INSTALL or INSTALL_LAUNCH), so other code must allow for
     * null.
     */
    private Button configure;
    /**
     * Summary panel inside the stack; it is the stack's top control, holding the add-on text, the
     * details grid and the location grid.
     */
    private Composite preLaunch;
    /**
     * Holds preLaunch under a StackLayout, so only the top control is visible at a time.
     */
    private Composite stack;

    public BlueprintLaunchPage() {
    }

    /**
     * The wizard state shared by the pages is cast here; this page expects to run only with a
     * BlueprintLaunchState.
     */
    public BlueprintLaunchState getBlueprintLaunchState() {
        return (BlueprintLaunchState) getState();
    }
    
    /**
     * Returns true on the first key the repository contains and stops looking; an empty key array
     * gives false.
     */
    public boolean artifactRepositoryContainsAny(IArtifactRepository aRepository, IArtifactKey[] aKeys) {
    	boolean contains = false;
    	for (IArtifactKey key : aKeys) { 
    		if (aRepository.contains(key)) {
    			contains = true;
    			break;
    		}
    	}
    	
    	return contains;
    }
    
    /**
     * Falls back to "-" when there is no blueprint or no branding requirement; if several branding
     * entries are merged in, the last one read gives the title.
     */
    protected String getClientBlueprintTitle() {
		String title = "-";
		ClientBlueprint blueprint = getBlueprintLaunchState().getBlueprint();
    	if (blueprint != null) {
			for (Object o: blueprint.getMergedRequirements(false)) {
				if (o instanceof ClientBlueprintBranding) {
					ClientBlueprintBranding cbb = (ClientBlueprintBranding) o;
					title = cbb.getTitle();
				}
			}
			
			return title;
		} else {
			return title;
		}
    }

    @Override
    public boolean canFinish() {
        if (isPageComplete()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void setControlsEnabled(boolean aEnabled) {
        if (configure != null && !configure.isDisposed())
            configure.setEnabled(aEnabled);
    }

    @Override
    public boolean canFlipToNextPage() {
        return false;
    }

    @Override
    public boolean canFlipToPreviousPage() {
        return false;
    }

    @Override
    public boolean performBack() {
        // On a failed transition the status message is shown on the page and logged, and false
        // keeps the wizard where it is.
        try {
            return performTransition(getBlueprintLaunchState().viaBack()).isOK();
        } catch (TransitionFailedException e) {
            setErrorMessage(e.getStatus().getMessage());
            LauncherUIActivator.getDefault().getLog().log(e.getStatus());
            return false;
        }
    }

    /**
     * Called from the Configure button; moves to the installation setup step with the same failure
     * handling as performBack.
     */
    public boolean performConfigure() {
        try {
            return performTransition(getBlueprintLaunchState().viaSetupInstallation()).isOK();
        } catch (TransitionFailedException e) {
            setErrorMessage(e.getStatus().getMessage());
            LauncherUIActivator.getDefault().getLog().log(e.getStatus());
            return false;
        }
    }

    @Override
    public boolean performNext() {
        return false;
    }

    /**
     * Builds the page in a fixed order: title and description, the optional blueprint label, the
     * stack with the preLaunch panel, the sizing details, the location area, and finally either
     * the auto-launch job or the background job.
     */
    public void createControl(Composite aParent) {
        PropertyScope scope = getState().getScope();

        String title = "<error> No Title";
        String description = "<error> No description";

		// Computed once and reused by each title pattern below.
		String clientBlueprintTitle = getClientBlueprintTitle();

		// Set for install and update operations; only then is the background repository job
		// started at the end of createControl.
		boolean installing = false;
        // Each title is a MessageFormat pattern whose {0} takes the blueprint title, e.g. the
        // default "Install {0}" with the title "Foo" gives "Install Foo". NO_UPDATE_NEEDED uses
        // the bare blueprint title. An operation not listed keeps the "<error>" texts set above.
        switch (getBlueprintLaunchState().getPlan().getOperation()) {
        case INSTALL:
        case INSTALL_LAUNCH:
            title = MessageFormat.format(
                    PropertyServices.getStringProperty("com.privavik.pulse.launcher.launch.install.title", scope, "Install {0}"),
                    clientBlueprintTitle); //$NON-NLS-1$
            description = PropertyServices.getStringProperty(
                    "com.privavik.pulse.explorer.profile.install.description", getState().getScope()); //$NON-NLS-1$
            installing = true;
            break;
        case UPDATE:
        case UPDATE_LAUNCH:
            title = MessageFormat.format(
                    PropertyServices.getStringProperty("com.privavik.pulse.launcher.launch.update.title", scope, "Update {0}"),
                    clientBlueprintTitle);
            description = PropertyServices.getStringProperty(
                    "com.privavik.pulse.explorer.profile.update.description", getState().getScope());
            installing = true;
            break;
        case LAUNCH:
        case FORCE_UPTODATE_LAUNCH:
        case ORPHAN_LAUNCH:
            title = MessageFormat.format(
                    PropertyServices.getStringProperty("com.privavik.pulse.launcher.launch.launch.title", scope, "Launch {0}"),
                    clientBlueprintTitle);
            description = PropertyServices.getStringProperty(
                    "com.privavik.pulse.explorer.profile.launch.description", getState().getScope());
            break;
        case NO_UPDATE_NEEDED:
            title = clientBlueprintTitle;
            description = PropertyServices.getStringProperty(
                    "com.privavik.pulse.launcher.launch.no.update.description", getState().getScope(),
                    "No update is needed for this software at this time.");
            break;
        }

        setTitle(title);
        setDescription(description);

        // The page's own widget tree starts here, so it must come after the title and description
        // are set and before any child is added.
        container = new Composite(aParent, SWT.NONE);
        setControl(container);

        GridLayout containerLayout = new GridLayout(1, false);
        containerLayout.marginHeight = 8;
        containerLayout.marginWidth = 8;
        containerLayout.verticalSpacing = 8;
        container.setLayout(containerLayout);

        // The blueprint label is on by default; the property can turn it off.
        if (PropertyServices.getProperty("com.privavik.pulse.launcher.show.blueprint", scope, true)) //$NON-NLS-1$
            new BlueprintLabel(container).setBlueprint(getBlueprintLaunchState().getBlueprint());

        // create a stack composite for adding support for separate control for
        // adding a branding area
        stack = new Composite(container, SWT.NONE);
        // Only preLaunch is ever added to the stack, and it is set as the top control below.
        stack.setLayout(new StackLayout());
        stack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        String addonArea = PropertyServices.getStringProperty("com.privavik.pulse.launcher.blueprint.summary.addon.text", //$NON-NLS-1$
                scope, null);
        // A null or empty add-on text counts as absent; when present, preLaunch gets two columns
        // so the text sits left of the details grid.
        boolean addonFound = addonArea != null && addonArea.length() > 0;

        preLaunch = new Composite(stack, SWT.NONE);
        GridLayout preLaunchLayout;
        // With two columns the location row below must span both, which is why the location layout
        // data also checks addonFound.
        if (addonFound) {
            preLaunchLayout = new GridLayout(2, false);
            preLaunchLayout.horizontalSpacing = 10;
        } else
            preLaunchLayout = new GridLayout(1, false);
        preLaunchLayout.marginHeight = 0;
        preLaunchLayout.marginWidth = 0;
        preLaunchLayout.marginTop = 6;
        preLaunchLayout.verticalSpacing = 0;
        preLaunch.setLayout(preLaunchLayout);

        ((StackLayout) stack.getLayout()).topControl = preLaunch;

        if (addonFound) {
            Label label = new Label(preLaunch, SWT.WRAP | SWT.LEFT);
            GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            // A small width hint lets the wrapping label grow only through the fill and grab
            // settings, instead of widening the page to fit the whole text on one line.
            gd.widthHint = 100;
            label.setLayoutData(gd);
            label.setText(addonArea);
        }

        // Only a fresh install can be configured; updates and launches keep the existing location,
        // so they get no Configure button.
        boolean canConfigure = false;
        switch (getBlueprintLaunchState().getPlan().getOperation()) {
        case INSTALL:
        case INSTALL_LAUNCH:
            canConfigure = true;
        }

        // FORCE_UPTODATE_LAUNCH is not in this list, so it still gets the sizing rows like
        // installs and updates.
        boolean nothingToInstall = false;
        switch (getBlueprintLaunchState().getPlan().getOperation()) {
        case LAUNCH:
        case ORPHAN_LAUNCH:
        case NO_UPDATE_NEEDED:
            nothingToInstall = true;
        }

        // Two-column grid of label/value pairs filled by showLabel and showHyperlink,
        // right-aligned in its preLaunch cell.
        Composite details = new Composite(preLaunch, SWT.NONE);
        details.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));

        GridLayout detailsLayout = new GridLayout(2, false);
        detailsLayout.marginWidth = 0;
        detailsLayout.marginHeight = 0;
        detailsLayout.verticalSpacing = 2;
        detailsLayout.horizontalSpacing = 4;
        details.setLayout(detailsLayout);

        // All three summary rows are shown by default; properties can hide the download size, the
        // Details link or the common folder row.
        boolean showDownloadSize = PropertyServices.getBooleanProperty(
                "com.privavik.pulse.client.install.summary.show.download.size", getState().getScope(), true);
        boolean showDetailsLink = PropertyServices.getBooleanProperty(
                "com.privavik.pulse.client.install.summary.show.details.link", getState().getScope(), true);
        boolean showCommonFolder = PropertyServices.getBooleanProperty(
                "com.privavik.pulse.client.install.summary.show.common.folder", getState().getScope(), true);

        LauncherProvisioningPlan plan = getBlueprintLaunchState().getPlan();
        // Sizing is skipped when there is nothing to install; the details grid then stays empty.
        if (plan != null && !nothingToInstall)
            try {
                // Sizing is measured against the cache directory; the catch blocks below handle an
                // unknown size, a CoreException and a planning failure each in their own way.
                PulseSizing sizing = plan.getSizing(getBlueprintLaunchState().getCacheDir());
                if (sizing != null) {
                    showLabel(
                            details,
                            PropertyServices.getStringProperty("com.privavik.pulse.launcher.additional.disk.space.label", scope,
                                    "Approximate additional storage space:"), format(sizing.getDiskSize()), SWT.RIGHT); //$NON-NLS-1$
                    if (showDownloadSize)
                        showLabel(details, PropertyServices.getStringProperty("com.privavik.pulse.launcher.download.size.label",
                                scope, "Download size of additional software:"), format(sizing.getDlSize()), SWT.RIGHT);
                    // Free space is read for the cache directory, the same place the sizing was
                    // measured against, so the two numbers are compared like with like.
                    long diskspace = PlatformServices.getInstance().calculateDiskspace(getBlueprintLaunchState().getCacheDir())
                            .getBytesAvailable();
                    showLabel(details, PropertyServices.getStringProperty("com.privavik.pulse.launcher.hd.size.label", scope,
                            "Free space on target device:"), format(diskspace), SWT.RIGHT); //$NON-NLS-1$
                    // The check runs only when both numbers are positive, so an unknown or zero
                    // size, or a zero free-space reading, never blocks the page.
                    if (diskspace > 0 && sizing.getDiskSize() > 0) {
                        if (needsMoreDiskSpace(sizing, diskspace)) {
                            // The skip property defaults to false; when set, a shortfall is still
                            // visible from the numbers but neither blocks Finish nor shows an
                            // error.
                            if (!PropertyServices.getProperty("com.privavik.pulse.client.skip.diskspace.check", scope, false)) {
                                setPageComplete(false);
                                setErrorMessage(PropertyServices.getStringProperty(
                                        "com.privavik.pulse.launcher.hd.error.size.label", scope, //$NON-NLS-1$
                                        "You do not have enough free space to install to this location."));
                            }
                        }
                    }
                    // The Details link needs a plan with updates and the link property on; it
                    // opens the planned actions in a separate listener bound to this page's shell.
                    if (plan.hasUpdates() && showDetailsLink) {
                        Hyperlink link = showHyperlink(
                                details,
                                PropertyServices.getStringProperty("com.privavik.pulse.launcher.planned.actions.label", scope,
                                        "Planned list of installation actions:"),
                                PropertyServices.getStringProperty("com.privavik.pulse.launcher.details.label", scope, "Details"),
                                SWT.RIGHT); //$NON-NLS-1$
                        link.addHyperlinkListener(new ShowProvisioningPlanListener(getShell(), plan, getState().getScope()));
                    }
                }
            } catch (SizingUnknownException e) {
                // For an unknown size the size rows read "Not Available" but the page stays
                // complete, so the user can still go on.
                showLabel(details, PropertyServices.getStringProperty("com.privavik.pulse.launcher.additional.disk.space.label",
                        scope, "Approximate additional storage space:"), PropertyServices.getStringProperty(
                        "com.privavik.pulse.launcher.not.available.label", scope, "Not Available"), SWT.RIGHT); //$NON-NLS-1$
                if (showDownloadSize)
                    showLabel(details, PropertyServices.getStringProperty("com.privavik.pulse.launcher.download.size.label",
                            scope, "Download size of additional software:"), PropertyServices.getStringProperty(
                            "com.privavik.pulse.launcher.not.available.label", scope, "Not Available"),
                            SWT.RIGHT);
                showLabel(details, PropertyServices.getStringProperty("com.privavik.pulse.launcher.hd.size.label", scope,
                        "Free space on target device:"), format(PlatformServices.getInstance()
                        .calculateDiskspace(getBlueprintLaunchState().getCacheDir()).getBytesAvailable()), SWT.RIGHT); //$NON-NLS-1$
                // hasUpdates can throw the same checked exceptions as sizing; here they are
                // swallowed so a missing link does not hide the rest of the summary.
                try {
                    if (plan.hasUpdates() && showDetailsLink) {
                        Hyperlink link = showHyperlink(
                                details,
                                PropertyServices.getStringProperty("com.privavik.pulse.launcher.planned.actions.label", scope,
                                        "Planned list of installation actions:"),
                                PropertyServices.getStringProperty("com.privavik.pulse.launcher.details.label", scope, "Details"),
                                SWT.RIGHT); //$NON-NLS-1$
                        link.addHyperlinkListener(new ShowProvisioningPlanListener(getShell(), plan, getState().getScope()));
                    }
                } catch (CoreException e1) {
                    // ignore
                } catch (ProvisioningPlanningException e1) {
                    // ignore
                }
            } catch (CoreException e) {
                // A CoreException while sizing shows "Unknown" sizes, then clears completion and
                // shows the exception message, which blocks Finish.
                showLabel(details, PropertyServices.getStringProperty("com.privavik.pulse.launcher.additional.disk.space.label",
                        scope, "Approximate additional storage space:"), PropertyServices.getStringProperty(
                        "com.privavik.pulse.launcher.unknown.label", scope, "Unknown"), SWT.RIGHT); //$NON-NLS-1$
                if (showDownloadSize)
                    showLabel(details, PropertyServices.getStringProperty("com.privavik.pulse.launcher.download.size.label",
                            scope, "Download size of additional software:"), PropertyServices.getStringProperty(
                            "com.privavik.pulse.launcher.unknown.label", scope, "Unknown"), SWT.RIGHT);
                showLabel(details, PropertyServices.getStringProperty("com.privavik.pulse.launcher.hd.size.label", scope,
                        "Free space on target device:"), format(PlatformServices.getInstance()
                        .calculateDiskspace(getBlueprintLaunchState().getCacheDir()).getBytesAvailable()), SWT.RIGHT); //$NON-NLS-1$
                setPageComplete(false);
                setErrorMessage(e.getMessage());
            } catch (ProvisioningPlanningException e) {
            	// An incompatible plan ends the wizard: the error dialog is shown on the
            	// container's shell, that shell is disposed, and the method returns before the
            	// location area or the jobs are set up.
            	final Shell shell = getContainer().getShell();
            	MessageDialog.openError(shell, PropertyServices.getStringProperty("com.privavik.pulse.launcher.uncompatible.software.label", scope, "Incompatible Software"), e.getStatus().getMessage());
            	shell.dispose();
            	return;
            }

        // Grid for the install location, the optional Configure button and the common folder row,
        // pinned to the bottom of preLaunch.
        Composite location = new Composite(preLaunch, SWT.NONE);
        GridData layoutData;
        if (addonFound)
            layoutData = new GridData(SWT.FILL, SWT.BOTTOM, true, true, 2, 1);
        else
            layoutData = new GridData(SWT.FILL, SWT.BOTTOM, true, true);
        location.setLayoutData(layoutData);

        // A third column makes room for the Configure button next to the location value.
        GridLayout locationLayout = new GridLayout(canConfigure ? 3 : 2, false);
        locationLayout.marginWidth = 0;
        locationLayout.marginHeight = 0;
        locationLayout.verticalSpacing = 2;
        locationLayout.horizontalSpacing = 4;
        location.setLayout(locationLayout);

        // With nothing to update, only a notice is shown instead of the location rows.
        if (getBlueprintLaunchState().getPlan().getOperation() == LauncherOperation.NO_UPDATE_NEEDED) {
            showNotice(
                    location,
                    PropertyServices.getStringProperty("com.privavik.pulse.launcher.notice.label", scope, "Notice:"),
                    PropertyServices.getStringProperty("com.privavik.pulse.launcher.no.updates.label", scope,
                            "No software updates are available at this time"), SWT.LEFT); //$NON-NLS-1$			
        } else {
            // On macOS a profile inside a bundle is shown as the bundle folder without its suffix,
            // e.g. /Applications/Foo.app/Contents/Profile becomes /Applications/Foo.app after the
            // two parent steps and then /Applications/Foo after dropping the last four characters.
            File loc = getBlueprintLaunchState().getInstallDir();

            // adjust for macosx and .app location
            if ("macosx".equals(Platform.getOS())) { //$NON-NLS-1$
                if (loc.getAbsolutePath().endsWith(".app/Contents/Profile"))
                    loc = loc.getParentFile().getParentFile();
            }

            String path = loc.getAbsolutePath();

            // adjust for macosx and .app location
            if ("macosx".equals(Platform.getOS())) { //$NON-NLS-1$
                if (path.endsWith(".app"))
                    path = path.substring(0, path.length() - 4);
            }

            showLabel(location, PropertyServices.getStringProperty("com.privavik.pulse.launcher.install.location.label", scope,
                    "Install Location:"), path, SWT.LEFT); //$NON-NLS-1$
            
            if (canConfigure) {
                configure = new Button(location, SWT.NONE);
                configure.setText(PropertyServices
                        .getStringProperty("com.privavik.pulse.launcher.configure.label", scope, "Configure"));

                // When the common folder row is shown, the button spans both rows so it stays
                // centred beside the location and folder values.
                configure
                        .setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, showCommonFolder ? 2 : 1));
                // Pressing the button runs the setup-installation transition; failures are
                // reported on this page by performConfigure.
                configure.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent aE) {
                        performConfigure();
                    }
                });
            }

            if (showCommonFolder)
                showLabel(
                        location,
                        PropertyServices.getStringProperty("com.privavik.pulse.launcher.common.software.label", scope, //$NON-NLS-1$
                                "Common Software:"), getBlueprintLaunchState().getCacheDir().getAbsolutePath(), SWT.LEFT); //$NON-NLS-1$
        }

        // With the bypass property on and the page complete, the launch runs by itself; canFinish
        // being false, e.g. after a failed disk-space check, leaves the page waiting for the user.
        if (PropertyServices.getBooleanProperty("com.privavik.pulse.client.bypass.launch.prompt", scope, false) && canFinish()) {
            // Clearing completion first makes canFinish false while the scheduled launch is
            // pending.
            setPageComplete(false);

            // Runs about 100 ms later on the UI thread, after this method has returned and the
            // page is built; the dialog is closed only when performFinish returns true, which in
            // the code shown happens only for NO_UPDATE_NEEDED.
            UIJob lj = new UIJob(aParent.getDisplay(), "launch") {
            	public IStatus runInUIThread(IProgressMonitor monitor) {
            		if (performFinish()) {
            			DynamicWizardDialog dlg = (DynamicWizardDialog)getContainer();
            			dlg.close();
            		}
            		return Status.OK_STATUS;
            	}
            };
            lj.schedule(100);
        } else {
            // The repository job runs as a system job, so it stays out of the user's progress
            // views, and it is only started when the page was not bypassed.
            if (installing) {
				Job job = new PrecacheDNSJob("precache-dns");
				job.setSystem(true);
				job.setUser(false);
				job.schedule();
            }
        }
    }

	/**
	 * Worked examples: a disk size of 40,000,000 adds 20,000,000 for a need of 60,000,000; a disk
	 * size of 200,000,000 would add 100,000,000 but is capped at 50,000,000, for a need of
	 * 250,000,000. More than the free space returns true.
	 */
	private boolean needsMoreDiskSpace(PulseSizing sizing, long diskspace) {
        // space required is the install size plus half of it again, the extra capped at 50 MB
        long toadd = sizing.getDiskSize() / 2;
        long mb50 = 50000000;
        long extra = Math.min(toadd, mb50);
        long res = extra + sizing.getDiskSize();
        if (res > diskspace) {
            return true; //needs more disk space!
        } else {
            return false;
        }
    }
    
    @Override
    public void dispose() {
        super.dispose();
        if (boldFont != null)
            boldFont.dispose();
    }

    /**
     * Sizes of -1 and 0 are treated as unknown and none, with texts that can be overridden by
     * properties; any other value is formatted in the unit StorageUnit picks for it.
     */
    private String format(long aSize) {
        if (aSize == -1)
            return PropertyServices.getStringProperty("com.privavik.pulse.launcher.download.size.unknown", getState().getScope(), //$NON-NLS-1$
                    "Unknown");
        if (aSize == 0)
            return PropertyServices.getStringProperty("com.privavik.pulse.launcher.download.size.none", getState().getScope(), //$NON-NLS-1$
                    "None");
        return StorageUnit.of(aSize).format(aSize);
    }

    /**
     * Adds a label and a value to a two-column parent, so each call fills one row; the value gets
     * the shared bold font and is returned to the caller.
     */
    private Label showLabel(Composite aParent, String aLabel, String aValue, int aStyle) {
        Label label = new Label(aParent, SWT.NONE);
        label.setText(aLabel);
        label.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        Label value = new Label(aParent, aStyle);
        value.setText(aValue);
        value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        // The bold font is copied from the first value widget's font with the bold bit added to
        // each FontData entry; later calls reuse it as is.
        if (boldFont == null) {
            Font font = value.getFont();
            FontData fontData[] = font.getFontData();
            for (int i = 0; i < fontData.length; i++) {
                FontData fd = fontData[i];
                fontData[i] = new FontData(fd.getName(), fd.getHeight(), fd.getStyle() | SWT.BOLD);
            }
            boldFont = new Font(font.getDevice(), fontData);
        }
        value.setFont(boldFont);
        return value;
    }

    /**
     * Same row shape as showLabel, but here the caption is bold and the value keeps its normal
     * font.
     */
    private Label showNotice(Composite aParent, String aLabel, String aValue, int aStyle) {
        Label label = new Label(aParent, SWT.NONE);
        label.setText(aLabel);
        label.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

        if (boldFont == null) {
            Font font = label.getFont();
            FontData fontData[] = font.getFontData();
            for (int i = 0; i < fontData.length; i++) {
                FontData fd = fontData[i];
                fontData[i] = new FontData(fd.getName(), fd.getHeight(), fd.getStyle() | SWT.BOLD);
            }
            boldFont = new Font(font.getDevice(), fontData);
        }
        label.setFont(boldFont);

        Label value = new Label(aParent, aStyle);
        value.setText(aValue);
        value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        return value;
    }

    /**
     * Like showLabel, but the value is an underlined hyperlink in the shared bold font; the caller
     * attaches the listener.
     */
    private Hyperlink showHyperlink(Composite aParent, String aValue, String aLinkVal, int aStyle) {
        Label label = new Label(aParent, SWT.NONE);
        label.setText(aValue);
        label.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

        Hyperlink link = new Hyperlink(aParent, aStyle);
        link.setText(aLinkVal);
        link.setUnderlined(true);
        link.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

        if (boldFont == null) {
            Font font = label.getFont();
            FontData fontData[] = font.getFontData();
            for (int i = 0; i < fontData.length; i++) {
                FontData fd = fontData[i];
                fontData[i] = new FontData(fd.getName(), fd.getHeight(), fd.getStyle() | SWT.BOLD);
            }
            boldFont = new Font(font.getDevice(), fontData);
        }
        link.setFont(boldFont);
        return link;
    }

    @Override
    public boolean performFinish() {
        if (getBlueprintLaunchState().getPlan().getOperation() == LauncherOperation.NO_UPDATE_NEEDED) {
            return true;
        }

        // For launch operations the tip dialog opens only when the property allows it and the
        // preference flag is still false; the flag is then set, so it shows at most once per
        // preference store.
        switch (getBlueprintLaunchState().getPlan().getOperation()) {
        case LAUNCH:
        case FORCE_UPTODATE_LAUNCH:
        case ORPHAN_LAUNCH:
        	final IPreferenceStore preferenceStore = LauncherUIActivator.getDefault().getPreferenceStore();
        	if (shouldShowRunAsIsTipDialog() && !preferenceStore.getBoolean("shown_dyk_runasis")) {
        		final Shell shell = getControl().getShell();
        		final RunAsIsTipDialog runAsIsTip = new RunAsIsTipDialog(shell);
        		runAsIsTip.open();
        		preferenceStore.setValue("shown_dyk_runasis", true);
        	}
        }

        // The in-progress title and description default to the page's current ones when no
        // property overrides them.
        String title = PropertyServices.getStringProperty("com.privavik.pulse.client.installing.title", getState()
                .getScope(), getTitle());
        String description = PropertyServices.getStringProperty("com.privavik.pulse.client.installing.description",
                getState().getScope(), getDescription());
        // The wizard is passed as null when it is not a DynamicWizard, so the operation must cope
        // without it.
        DynamicWizard wizard = null;
        if (getWizard() instanceof DynamicWizard)
            wizard = (DynamicWizard) getWizard();
        final BlueprintLaunchOperation op = new BlueprintLaunchOperation(wizard, getBlueprintLaunchState(),
    		getClientBlueprintTitle(), title, description, getState().getScope(), getBlueprintLaunchState().getInstallCompleteListener());
        try {
            // The operation must be set on the transition before performTransition runs it; a
            // failed transition is shown and logged, and the page stays open.
            BackgroundableOperationTransition bot = getBlueprintLaunchState().viaBackgroundableOperation();
            bot.setOperation(op);
            performTransition(bot).isOK();
        } catch (TransitionFailedException e) {
            setErrorMessage(e.getStatus().getMessage());
            LauncherUIActivator.getDefault().getLog().log(e.getStatus());
        }

        return false;
    }

	/**
	 * Off unless the property turns it on.
	 */
	private boolean shouldShowRunAsIsTipDialog() {
		return PropertyServices.getBooleanProperty("com.privavik.pulse.client.show.run.as.is.tip.dialog", this.getState()
				.getScope(), false);
	}

	@Override
    public String getFinishButtonText() {
        // Button text follows the same operation groups as the page title; any operation not
        // listed falls back to a fixed "Launch" that no property can change.
        switch (getBlueprintLaunchState().getPlan().getOperation()) {
        case INSTALL:
        case INSTALL_LAUNCH:
            return PropertyServices.getStringProperty("com.privavik.pulse.launcher.install.button.label", getState()
                    .getScope(), "Install");
        case UPDATE:
        case UPDATE_LAUNCH:
            return PropertyServices.getStringProperty("com.privavik.pulse.launcher.update.button.label", getState()
                    .getScope(), "Update");
        case LAUNCH:
        case FORCE_UPTODATE_LAUNCH:
        case ORPHAN_LAUNCH:
            return PropertyServices.getStringProperty("com.privavik.pulse.launcher.launch.button.label", getState()
                    .getScope(), "Launch");
        case NO_UPDATE_NEEDED:
            return PropertyServices.getStringProperty("com.privavik.pulse.launcher.close.button.label", getState()
                    .getScope(), "Close");
        default:
            return "Launch";
        }
    }
	
	/**
	 * Loads the artifact repositories of the blueprint's provisioning context and, for each
	 * distinct repository that holds an artifact the plan will install, asks a
	 * PulseDownloadRepository for its mirrors. Every failure is swallowed and the job always
	 * reports OK, so it never interrupts the launcher.
	 */
	protected final class PrecacheDNSJob extends Job {
		protected PrecacheDNSJob(String name) {
			super(name);
		}

		@SuppressWarnings("unchecked")
		protected IStatus run(IProgressMonitor monitor) {
			try {
	            URI artifactRepositories[] = P2Accessor.ProvisioningContext_getArtifactRepositories(P2Bridge.getProvisioningContext(null, getBlueprintLaunchState().getBlueprint(), monitor));
	            // No repositories means there is nothing to contact, so the plan details are not
	            // even computed.
	            if (artifactRepositories == null || artifactRepositories.length == 0)
							return Status.OK_STATUS;			
	            
				// Artifact keys are collected from each operand's second unit; operands whose
				// second unit is null are skipped, and the set removes keys shared by several
				// units.
				IProvisioningPlan ip = getBlueprintLaunchState().getPlan().getDetails(monitor);
	            Set<IArtifactKey> artifacts = new HashSet();
	            Operand[] operands = P2Accessor.ProvisioningPlan_getOperands(ip);
	    		for (Operand op : operands) {
	    			if (op instanceof InstallableUnitOperand) {
	    				InstallableUnitOperand operand = ((InstallableUnitOperand) op);
	    				if (operand.second() != null) {
	    					Collection<IArtifactKey> artifacts2 = operand.second().getArtifacts();
	    					for (IArtifactKey key : artifacts2) {
	    						artifacts.add(key);
	    					}
	    				}
	    			}
	    		}

	            IArtifactRepositoryManager mgr = P2Provider.service(IArtifactRepositoryManager.class);
	            IArtifactKey[] keys = artifacts.toArray( new IArtifactKey[artifacts.size()]);
	            
	            // The same repository may be listed more than once; the seen set makes each one
	            // load at most once.
	            Set<URI> seen = new HashSet();
	            for (URI uri: artifactRepositories) {
	            	// A failure on one repository is caught here so the loop goes on to the next
	            	// one.
	            	try {
						if (!seen.contains(uri)) { // don't do duplicates...
							seen.add(uri);

		            		IArtifactRepository ar = mgr.loadRepository(uri, monitor);
							// Only repositories holding at least one needed artifact have their
							// mirrors fetched; the result is not kept here.
							if (artifactRepositoryContainsAny(ar, keys)) {
								PulseDownloadRepository pdr = new PulseDownloadRepository(ar);
								pdr.getMirrors();
							}
		            	}
					} catch (Exception e) {
						// ignore
					}
	            }
			} catch (Exception e) {				
			}
			// Reached on success and after any swallowed exception alike, so the job's result
			// never reflects a failure.
			return Status.OK_STATUS;
		}
		
	}

}
