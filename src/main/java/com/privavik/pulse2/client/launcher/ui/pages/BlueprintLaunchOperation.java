/*
 * Runs a blueprint's planned install, update or launch as a background operation and supplies the
 * labels the launcher wizard shows for it. The constructor decides whether a separate launch
 * choice should follow the operation, narrowing the plan's operation if so, and picks the progress
 * label. run registers this object as the download listener, drives launchState.launch under a
 * sub-monitor, reports failures, notifies the completion listener and may ask for a workbench
 * restart. The download callbacks toggle the transfer-details link, and getSuccessState builds the
 * follow-up launch state only when that launch choice is enabled.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse.client.common.ui.RestartWorkbenchDialog;
import com.privavik.pulse2.client.common.download.IPulseDownloadStateListener;
import com.privavik.pulse2.client.common.download.PulseDownloadMonitor;
import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.IBackgroundOperationDetailsDialog;
import com.privavik.pulse2.client.common.launcher.IBackgroundOperationDetailsDialogCallback;
import com.privavik.pulse2.client.common.launcher.IInstallCompleteListener;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintLaunchState;
import com.privavik.pulse2.client.common.launcher.state.SuccessLaunchBlueprintState;
import com.privavik.pulse2.client.common.provisioning.errors.CollectingLogListener;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReportType;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReporterService;
import com.privavik.pulse2.client.launcher.ui.providers.BlueprintLaunchProgressMonitor;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizard;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.dialogs.PulseDownloadMonitorDetailsDialog;
import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.ProgressProvider;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

public class BlueprintLaunchOperation extends BackgroundableOperation
		implements IPulseDownloadStateListener {
	
	/**
	 * Progress label chosen in the constructor from the plan's operation and prefixed to the
	 * blueprint title in run.
	 */
	private String operation;
	private BlueprintLaunchState launchState;
	private String blueprintTitle;
	private DynamicWizard wizard;
	private IInstallCompleteListener installCompleteListener;
	/**
	 * True only when an install or update should end with a separate launch choice instead of
	 * launching automatically; read by getSuccessState.
	 */
	private boolean presentLaunchOption;

	protected BlueprintLaunchOperation(DynamicWizard wizard, 
			BlueprintLaunchState launchState, String blueprintTitle, String operationText, 
			String blueprintText, PropertyScope scope, IInstallCompleteListener installCompleteListener) {
		super(launchState.getBlueprint(), operationText, blueprintText, scope, launchState.getBackgroundableAware(), launchState);
		String flag1 = "com.privavik.pulse.explorer.present.launch.option.after.operation.from.installer"; //$NON-NLS-1$
		boolean presentLaunchAfterInstallFromInstaller = PropertyServices.getProperty(flag1, launchState.getBlueprint().getPropertyScope(), false);
		String flag2 = "com.privavik.pulse.explorer.present.launch.option.after.operation.from.explorer"; //$NON-NLS-1$ 
		boolean presentLaunchAfterInstallFromExplorer = PropertyServices.getProperty(flag2, launchState.getBlueprint().getPropertyScope(), true);
		// Never true while the targetcfg bundle is present. Otherwise the flag matching the host
		// applies: with the explorer bundle active and flag2 unset (default true) the result is
		// true, while under the installer with flag1 unset (default false) it is false.
		presentLaunchOption = !isRunningTargetCfg() && (isRunningExplorer() && presentLaunchAfterInstallFromExplorer || !isRunningExplorer() && presentLaunchAfterInstallFromInstaller);
		switch (launchState.getPlan().getOperation())
		{
		case INSTALL:
		case INSTALL_LAUNCH:
			// Turning INSTALL_LAUNCH into INSTALL stops launchState.launch from starting the
			// blueprint, so the launch is left to the success state. It also makes getFinishText
			// and run see the narrowed operation.
			if( presentLaunchOption ) {
				launchState.getPlan().setOperation(LauncherOperation.INSTALL);
			}
			operation = PropertyServices.getStringProperty("com.privavik.pulse.launcher.installing.label", getScope(), "Installing"); //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case UPDATE:
		case UPDATE_LAUNCH:
			if( presentLaunchOption ) {
				launchState.getPlan().setOperation(LauncherOperation.UPDATE);
			}
			operation = PropertyServices.getStringProperty("com.privavik.pulse.launcher.updating.label", getScope(), "Updating"); //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case LAUNCH:
		case FORCE_UPTODATE_LAUNCH:
		case ORPHAN_LAUNCH:
			// Plans that already launch have nothing left to offer afterwards, so the option is
			// cleared whatever the flags said.
			presentLaunchOption = false;
			operation = PropertyServices.getStringProperty("com.privavik.pulse.launcher.launching.label", getScope(), "Launching"); //$NON-NLS-1$ //$NON-NLS-2$
			break;
		default:
			presentLaunchOption = false;
			operation = PropertyServices.getStringProperty("com.privavik.pulse.launcher.unknown.label", getScope(), "Unknown"); //$NON-NLS-1$ //$NON-NLS-2$
			break;
		}
		this.launchState = launchState;
		this.blueprintTitle = blueprintTitle;
		this.wizard = wizard;
		this.installCompleteListener = installCompleteListener;
	}
	
	/**
	 * Requires the bundle to be installed and ACTIVE, unlike isRunningTargetCfg, which only checks
	 * that its bundle exists.
	 */
	private boolean isRunningExplorer() {
		Bundle bundle = Platform.getBundle("com.privavik.pulse2.tools.explorer.ui"); //$NON-NLS-1$
		if( null != bundle && bundle.getState() == Bundle.ACTIVE ) {
			return true;
		}
		return false;
	}
	
	@Override
	public String getErrorMessage() {
		return PropertyServices.getStringProperty("com.privavik.pulse.launcher.error.description.preparing.blueprint", getScope(),  //$NON-NLS-1$
		        "An unexpected error occurred preparing to install and/or launch the selected profile.");  //$NON-NLS-1$
	}
	
	@Override
	public String getFinishText() {
		// Reads the plan operation after the constructor may have rewritten it, so an
		// INSTALL_LAUNCH plan shows the Install label when the launch choice is enabled.
		switch (launchState.getPlan().getOperation())
		{
		case INSTALL:
		case INSTALL_LAUNCH:
			return PropertyServices.getStringProperty("com.privavik.pulse.launcher.install.button.label", getScope(), "Install"); //$NON-NLS-1$ //$NON-NLS-2$
		case UPDATE:
		case UPDATE_LAUNCH:
			return PropertyServices.getStringProperty("com.privavik.pulse.launcher.update.button.label", getScope(), "Update"); //$NON-NLS-1$ //$NON-NLS-2$
		case LAUNCH:
		case FORCE_UPTODATE_LAUNCH:
		case ORPHAN_LAUNCH:
			return PropertyServices.getStringProperty("com.privavik.pulse.launcher.launch.button.label", getScope(), "Launch"); //$NON-NLS-1$ //$NON-NLS-2$
		case NO_UPDATE_NEEDED:
			return PropertyServices.getStringProperty("com.privavik.pulse.launcher.close.button.label", getScope(), "Close");  //$NON-NLS-1$
		default:
			return "Launch"; //$NON-NLS-1$
		}
	}
	
	public IStatus run(IProgressMonitor monitor) {
		// Lets downloadsStarted and downloadsStopped toggle the details link while the launch is
		// downloading.
		PulseDownloadMonitor.setDownloadStateListener(this);
		try 
		{
			IStatus status;
			// Collects log output during the launch so it can be attached to an error report; the
			// finally block unregisters it even when launch throws.
			CollectingLogListener logListener = CollectingLogListener.registerNewListener();
			try 
			{
				// All 1000 ticks are handed to the single SubProgressMonitor below, so the launch
				// drives the whole bar.
				monitor.beginTask(operation + " " + blueprintTitle, 1000);  //$NON-NLS-1$
				// The wizard may be null. When it is present, its installing flag is set here and
				// cleared in the finally block on every exit path.
				if (wizard != null)
					wizard.setInstalling(true);
				
				try 
				{
					status = launchState.launch(new BlueprintLaunchProgressMonitor(new SubProgressMonitor(monitor, 1000)));
				}
				catch( IllegalStateException ex )
				{
					status = new Status(IStatus.ERROR, "com.privavik.pulse2.client.launcher.ui", PropertyServices.getStringProperty("com.privavik.pulse.launcher.error.launching.label", getScope(), "Illegal state performing launch"), ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				catch( ProvisioningPlanningException ex )
				{
					status = ex.getStatus();
				}
				finally 
				{
					if (wizard != null)
						wizard.setInstalling(false);
				}
			}
			finally 
			{
				CollectingLogListener.unregister(logListener);
			}
			// Any non-OK result is reported, including WARNING, INFO and CANCEL severities, with
			// the blueprint ID and title in the message.
			if (!status.isOK()) {
				ErrorReporterService.report(ErrorReportType.INSTALLFAILED, "Error installing " +  //$NON-NLS-1$
						getBlueprint().getPrimaryID() + "-" + blueprintTitle, status, logListener);
			}
			// The completion listener is told about OK, INFO and WARNING outcomes, but not about
			// errors or cancellation.
			if (status.getSeverity() != IStatus.ERROR && status.getSeverity() != IStatus.CANCEL) {
				if (installCompleteListener != null)
					installCompleteListener.installationComplete(launchState.getBlueprint());
			}
			boolean restartTargetCfg = false;
			// A workbench restart is offered only when a successful UPDATE or UPDATE_LAUNCH ran
			// with the targetcfg bundle present; installs and launches never trigger it.
			if (status.getSeverity() != IStatus.ERROR && status.getSeverity() != IStatus.CANCEL && isRunningTargetCfg()) {
				switch (launchState.getPlan().getOperation())
				{
				case UPDATE:
				case UPDATE_LAUNCH:
	              	restartTargetCfg = true;
	             break;
				}
			}
			if (restartTargetCfg) {
				RestartWorkbenchDialog.showRestartWorkbenchDialog();
			}
			monitor.done();
			return status;
		}
		finally 
		{
			// Whatever happens in run, the global job progress provider is then replaced with one
			// that gives every later job a NullProgressMonitor.
			Job.getJobManager().setProgressProvider(new ProgressProvider() {
				@Override
				public IProgressMonitor createMonitor(Job job) {
					return new NullProgressMonitor();
				}
			});
		}
	}
	
	/**
	 * Presence alone counts here, whatever the bundle's state.
	 */
	private boolean isRunningTargetCfg() {
		if (Platform.getBundle("com.privavik.pulse.client.targetcfg.collab.ui") != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Shows the details link when downloads begin unless the property turns it off; it defaults to
	 * true.
	 */
	public void downloadsStarted() {
		setDetailsAvailable(PropertyServices.getBooleanProperty("com.privavik.pulse.client.installing.show.transfer.details.link", scope, true));
	}

	public void downloadsStopped() {
		setDetailsAvailable(false);
	}
	
	public String getExtraText() {
		// An unset property and an empty string both yield null, so callers only ever receive
		// non-empty text.
		String text = PropertyServices.getStringProperty("com.privavik.pulse.launcher.blueprint.summary.addon.text", getScope(), null);
		if( null != text ) {
			boolean valid = text.length() > 0;
			return valid ? text : null;
		}
		return null;
	}

	@Override
	public String getHideDetailsLabel() {
		return PropertyServices.getStringProperty("com.privavik.pulse.launcher.hide.download.details.label",  //$NON-NLS-1$
				getScope(),"Hide transfer details"); //$NON-NLS-1$
	}
	
	@Override
	public String getShowDetailsLabel() {
		 return PropertyServices.getStringProperty("com.privavik.pulse.launcher.show.download.details.label",  //$NON-NLS-1$
		 		getScope(),"Show transfer details"); //$NON-NLS-1$
	}
	
	@Override
	public IBackgroundOperationDetailsDialog openDetailsDialog(Object parent, IBackgroundOperationDetailsDialogCallback callback) {
		// parent must be an SWT Shell, because the cast throws ClassCastException for anything
		// else.
		return new PulseDownloadMonitorDetailsDialog((Shell)parent, getScope(), callback);
	}
	
	@Override
	public State getSuccessState() {
		// Passes the possibly narrowed operation, for example INSTALL, to the success state so the
		// user can launch from there. Without the launch option, null is returned.
		if( presentLaunchOption ) {
			return new SuccessLaunchBlueprintState(launchState.getFlow(),launchState.getBlueprint(), launchState.getPlan().getOperation() );
		}
		return null;
	}
}
