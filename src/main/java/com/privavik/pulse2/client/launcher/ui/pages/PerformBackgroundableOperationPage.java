/*
 * Shows a wizard page that watches a long-running operation: a slide show, a progress bar, a link
 * to send the operation to the background and a link that toggles a details dialog. createControl
 * builds the widgets, registers the page as a listener on the operation and links a relabelling
 * monitor to it, and that monitor forwards progress to the progress part. When the operation
 * reports completion, operationCompleted moves the wizard on the UI thread to the success state,
 * closes the dialog, or runs the fatal-error transition. Closing the shell unlinks the monitor
 * and, unless the user chose to background the operation, cancels it.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.IBackgroundOperationDetailsDialog;
import com.privavik.pulse2.client.common.launcher.IBackgroundOperationDetailsDialogCallback;
import com.privavik.pulse2.client.common.launcher.IBackgroundableOperationListener;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.BrandingServices;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorDetails;
import com.privavik.pulse2.client.common.launcher.state.PerformBackgroundableOperationState;
import com.privavik.pulse2.client.common.launcher.transition.FatalErrorTransition;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.launcher.ui.BlueprintLabel;
import com.privavik.pulse2.client.launcher.ui.LauncherFlowWizard;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizard;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizardDialog;
import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;
import com.privavik.pulse2.client.launcher.ui.wizard.ICloseAwarePage;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class PerformBackgroundableOperationPage extends FlowWizardPage implements
		IBackgroundableOperationListener, ICloseAwarePage {

	/**
	 * Created in createControl, so it is still null if the control was never built; shellClosing
	 * checks for that before cancelling.
	 */
	protected ProgressMonitorWithWarningPart progressMonitorPart;
	protected Composite container;
	protected Composite duringLaunch;
	protected Hyperlink detailsLink;
	protected IBackgroundOperationDetailsDialog detailsDialog;
	/**
	 * Tracks whether the details dialog is open, so the details link toggles between its show and
	 * hide labels.
	 */
	protected boolean progressDone = false;
	protected boolean showingDetails = false;
	/**
	 * Non-null only while the page is linked to the operation; shellClosing sets it back to null,
	 * after which operationCompleted ignores results.
	 */
	private IProgressMonitor monitor;
	private Hyperlink backgroundLink;
	/**
	 * Set on the UI thread by the background link and read when completion is reported, which is
	 * why it is volatile. When true, closing the shell leaves the operation running.
	 */
	protected volatile boolean backgrounding = false;

	public PerformBackgroundableOperationPage() {
	}

	public PerformBackgroundableOperationState getPerformBackgroundableOperationState() {
		return (PerformBackgroundableOperationState) getState();
	}

	public BackgroundableOperation getOperation() {
		return getPerformBackgroundableOperationState().getOperation();
	}

	/**
	 * Returns the title of the last branding requirement found in the merged requirements, because
	 * later matches overwrite earlier ones, or "-" when there is no blueprint or no branding
	 * requirement.
	 */
	protected String getClientBlueprintTitle() {
		String result = "-";
		ClientBlueprint blueprint = getOperation().getBlueprint();
		if (blueprint != null) {
			for (Object requirement : blueprint.getMergedRequirements(false)) {
				if (requirement instanceof ClientBlueprintBranding) {
					result = ((ClientBlueprintBranding) requirement).getTitle();
				}
			}
		}

		return result;
	}

	/**
	 * Back, Next and Finish are all disabled while the operation runs; the page leaves only
	 * through its links, shell closing or completion.
	 */
	@Override
	public boolean canFinish() {
		return false;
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
		return false;
	}

	public boolean performConfigure() {
		return false;
	}

	@Override
	public boolean performNext() {
		return false;
	}

	/**
	 * Unlinks the monitor only if shellClosing has not already done so, and removes the listener
	 * that createControl registered.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if (monitor != null) {
			getOperation().unlinkFromProgressMonitor(monitor);
		}
		getOperation().removeListener(this);
	}

	@Override
	protected void setControlsEnabled(boolean enabled) {
		// ignored while the operation runs
	}

	public void createControl(Composite parent) {
		setTitle(getOperation().getTitle());
		setDescription(getOperation().getDescription());

		container = new Composite(parent, SWT.NONE);
		setControl(container);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		layout.verticalSpacing = 8;
		container.setLayout(layout);

		// The blueprint label is shown unless the property is set to false for the operation's
		// scope.
		boolean showBlueprint = PropertyServices
				.getProperty(
						"com.privavik.pulse.launcher.show.blueprint", getOperation().getScope(), true);

		if (showBlueprint) {
			BlueprintLabel blueprintLabel = new BlueprintLabel(container);
			blueprintLabel.setBlueprint(getOperation().getBlueprint());
		}

		// during launch
		duringLaunch = new Composite(container, SWT.NONE);
		GridLayout duringLayout = new GridLayout(2, false);
		duringLayout.marginHeight = 0;
		duringLayout.marginWidth = 0;
		duringLayout.marginTop = 4;
		duringLayout.verticalSpacing = 4;
		duringLaunch.setLayout(duringLayout);
		duringLaunch.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		SlideShowControl slideShow = new SlideShowControl(duringLaunch,
				SWT.NONE);
		GridData slideData = new GridData(SWT.FILL, SWT.FILL, true, true);

		// use specific slide show size properties
		// if defined
		int slideWidth = PropertyServices
				.getProperty("com.privavik.pulse.launcher.slideshow.width", getOperation().getScope(), -1);
		int slideHeight = PropertyServices
				.getProperty("com.privavik.pulse.launcher.slideshow.height", getOperation().getScope(), -1);

		// the height hint must account for the slide title
		// label above the image
		slideData.widthHint = slideWidth;
		// For example, a configured height of 300 gives a hint of 320, leaving room for the title
		// label, while -1 leaves the height to the layout.
		slideData.heightHint = slideHeight == -1 ? SWT.DEFAULT : slideHeight + 20;

		slideData.horizontalSpan = 2;
		slideShow.setLayoutData(slideData);
		slideShow.setIterator(BrandingServices.getDefault()
				.getSlideShowIterator(getOperation().getScope()));
		slideShow.setSlideDelay(PropertyServices.getProperty(
				"com.privavik.pulse.launcher.slideshow.delay", getOperation().getScope(), -1));

		progressMonitorPart = new ProgressMonitorWithWarningPart(duringLaunch,
				null);
		progressMonitorPart.setLayoutData(new GridData(SWT.FILL, SWT.TOP,
				true, false, 2, 1));

		backgroundLink = new Hyperlink(duringLaunch, SWT.NONE);
		GridData backgroundData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		backgroundLink.setLayoutData(backgroundData);
		backgroundLink.setText(getOperation().getBackgroundableLabel());
		backgroundLink.setUnderlined(true);
		backgroundLink
				.setVisible(getPerformBackgroundableOperationState()
						.getBackgroundableAware() != null);
		// Marks the operation as backgrounded before closing, so that shellClosing skips
		// cancelling it and operationCompleted ignores the eventual result.
		backgroundLink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				backgrounding = true;

				IWizard wizard = getWizard();
				if (wizard instanceof DynamicWizard) {
					((LauncherFlowWizard) wizard).setFinished(true);
				}

				// close the dialog
				((DynamicWizardDialog) getContainer()).close();
			}
		});

		detailsLink = new Hyperlink(duringLaunch, SWT.NONE);
		GridData detailsData = new GridData(SWT.END, SWT.CENTER, false, false);
		detailsLink.setLayoutData(detailsData);
		detailsLink.setText(getOperation().getShowDetailsLabel());
		detailsLink.setUnderlined(true);
		// The dialog is created lazily and kept for reuse while it is shown. Hiding it closes and
		// discards it, so the next click creates a fresh one.
		detailsLink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				if (!showingDetails) {
					if (detailsDialog == null) {
						// Runs when the dialog closes itself; it resets the toggle and the link
						// label, skipping the label when the page is already disposed.
						IBackgroundOperationDetailsDialogCallback callback = new IBackgroundOperationDetailsDialogCallback() {
							public void dialogClosed() {
								showingDetails = false;
								if (detailsLink.isDisposed()) {
									return;
								}
								detailsLink.setText(getOperation()
										.getShowDetailsLabel());
							}
						};
						detailsDialog = getOperation().openDetailsDialog(
								detailsLink.getShell(), callback);
					}
					if (detailsDialog != null) {
						detailsDialog.open();
						showingDetails = true;
						detailsLink.setText(getOperation()
								.getHideDetailsLabel());
					} else {
						Logger
								.getLogger(PerformBackgroundableOperationPage.class.getName())
								.log(
										Level.WARNING,
										"Unable to show details for operation; null dialog returned from backgraoundable operation");
					}
				} else {
					showingDetails = false;
					detailsLink.setText(getOperation().getShowDetailsLabel());
					detailsDialog.close();
					detailsDialog = null;
				}
			}
		});

		// The listener is registered before the monitor is linked, so that availability and
		// completion callbacks fired during linking reach this page.
		getOperation().addListener(this);

		// Wraps an accumulating monitor that drives progressMonitorPart on the link's display, and
		// rewrites task names into labels configurable per scope.
		monitor = new IProgressMonitor() {
			final IProgressMonitor delegate = new AccumulatingProgressMonitor(
					progressMonitorPart, detailsLink.getDisplay());

			final String downloadName;
			final String installName;
			final String configureName;
			final String unconfigureName;
			final String uninstallName;
			final String preparingOperation;
			final String committingOperation;
			{
				// When the offline installer is enabled, "Downloading" is shown with the copying
				// label instead.
				if (OfflineInstallerBundleService.getInstance().isEnabled()) {
					downloadName = PropertyServices
							.getStringProperty(
									"com.privavik.pulse.launcher.copying.label", getOperation().getScope(), "Copying");
				} else {
					downloadName = PropertyServices
							.getStringProperty(
									"com.privavik.pulse.launcher.downloading.label", getOperation().getScope(), "Downloading");
				}
				installName = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.launcher.installing.label", getOperation().getScope(), "Installing");
				configureName = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.launcher.configure.label", getOperation().getScope(), "Configuring");
				unconfigureName = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.launcher.unconfiguring.label", getOperation().getScope(), "Unconfiguring");
				uninstallName = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.launcher.uninstalling.label", getOperation().getScope(), "Uninstalling");
				preparingOperation = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.launcher.preparing.commit.provisioning.operation.label", getOperation().getScope(), "Preparing to commit the provisioning operation");
				committingOperation = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.launcher.committing.provisioning.operation.label", getOperation().getScope(), "Committing the provisioning operation");
			}

			public void beginTask(String name, int totalWork) {
				delegate.beginTask(replaceName(name), totalWork);
			}

			public void done() {
				delegate.done();
			}

			public void internalWorked(double work) {
				delegate.internalWorked(work);
			}

			public boolean isCanceled() {
				return delegate.isCanceled();
			}

			public void setCanceled(boolean value) {
				delegate.setCanceled(value);
			}

			public void setTaskName(String name) {
				delegate.setTaskName(replaceName(name));
			}

			public void subTask(String name) {
				delegate.subTask(replaceName(name));
			}

			public void worked(int work) {
				delegate.worked(work);
			}

			// Replacements run in sequence, so a configured label that contains a later search
			// phrase is rewritten again. The replacement for "Configuring" does not touch
			// "Unconfiguring", since that word holds a lower-case "configuring". For example,
			// "Downloading plugin" becomes "Copying plugin" when the offline installer is on and
			// the labels are defaults. Null names pass through unchanged.
			protected String replaceName(String name) {
				if (name == null) {
					return name;
				}
				return name.replace("Downloading", downloadName)
						.replace("Installing", installName).replace(
								"Configuring", configureName).replace(
								"Unconfiguring", unconfigureName).replace(
								"Uninstalling", uninstallName).replace(
								"Preparing to commit the provisioning operation",
								preparingOperation).replace(
								"Committing the provisioning operation",
								committingOperation);
			}

		};

		// The details link is shown only if the operation accepted the monitor; the availability
		// callbacks can change this later.
		boolean success = getOperation().linkToProgressMonitor(monitor);
		detailsLink.setVisible(success);

		// Done after linking so that the operation starts its active state with the monitor and
		// listener already in place.
		getOperation().initActiveState(getPerformBackgroundableOperationState());

		// If the operation already has a result, completion is posted to run after control
		// creation returns, rather than waiting for a callback that has already happened.
		if (getOperation().getResult() != null) {
			Display.getCurrent().asyncExec(new Runnable() {
				public void run() {
					operationCompleted(getOperation().getResult());
				}
			});
		}
	}

	/**
	 * May be called off the UI thread, so the update is posted to the display. The runnable checks
	 * for disposal again because the page can close before it runs.
	 */
	public void detailsAvailable() {
		if (!getControl().isDisposed()) {
			getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (detailsLink.isDisposed()) {
						return;
					}
					detailsLink.setVisible(true);
				}
			});
		}
	}

	/**
	 * Hides the link, restores the show label and closes any open details dialog, so a later
	 * detailsAvailable starts from the hidden state.
	 */
	public void detailsNotAvailable() {
		if (!getControl().isDisposed()) {
			getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (detailsLink.isDisposed()) {
						return;
					}
					detailsLink.setVisible(false);
					detailsLink.setText(getOperation().getShowDetailsLabel());
					showingDetails = false;
					if (detailsDialog != null) {
						detailsDialog.close();
						detailsDialog = null;
					}
				}
			});
		}
	}

	/**
	 * Cancels before closing, so the operation is already stopping when shellClosing runs as the
	 * dialog closes; the true result reports that finishing was handled.
	 */
	@Override
	public boolean performFinish() {
		// cancel the operation first
		getOperation().cancel();

		// close the dialog
		((DynamicWizardDialog) getContainer()).close();

		return true;
	}

	@Override
	public String getFinishButtonText() {
		return getOperation().getFinishText();
	}

	/**
	 * Unlinks first so that no further progress reaches widgets being closed, and clears the
	 * monitor so that a late completion is ignored. Cancelling is skipped when backgrounding, and
	 * when the controls were never created.
	 */
	public void shellClosing() {
		if (monitor != null) {
			getOperation().unlinkFromProgressMonitor(monitor);
			monitor = null;
		}
		if (!backgrounding) {
			if (progressMonitorPart != null) {
				getOperation().cancel();
				progressMonitorPart.setCanceled(true);
			}
		}
	}

	/**
	 * Returns false without acting if the operation was backgrounded or the page has already been
	 * unlinked, and true once handling has been posted. Any severity other than ERROR, including
	 * CANCEL and WARNING, takes the success path.
	 */
	public boolean operationCompleted(final IStatus status) {
		if (backgrounding || monitor == null) {
			return false;
		}
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (status.getSeverity() != IStatus.ERROR) {
					// transition to success page or close it
					if (getOperation().getSuccessState() != null) {
						try {
							activatePage(getOperation().getSuccessState());
						} catch (final TransitionFailedException e) {
							// A failed transition leaves the user on this page with the failure
							// message and logs the status.
							setErrorMessage(e.getStatus().getMessage());
							LauncherUIActivator.getDefault().getLog().log(
									e.getStatus());
						}
					} else {
						// nothing to do, just close the dialog
						if (getContainer() != null)
							((DynamicWizardDialog) getContainer()).close();
					}
				} else {
					// error, show error
					FatalErrorTransition transition = getPerformBackgroundableOperationState()
							.viaFatalError();
					// The fatal-error details carry the transition's back state and the
					// operation's title, description, error message and final status for the error
					// page.
					transition.setDetails(new FatalErrorDetails(transition
							.getBackState(), getOperation().getTitle(),
							getOperation().getDescription(), getOperation()
									.getErrorMessage(), status));
					try {
						performTransition(transition);
					} catch (final TransitionFailedException e) {
						setErrorMessage(e.getStatus().getMessage());
						LauncherUIActivator.getDefault().getLog().log(
								e.getStatus());
					}
				}
			}
		});
		return true;
	}

	/**
	 * Extends the standard progress part with a network-issues label, and ignores every update
	 * once it is canceled or disposed, because updates can still arrive after the shell closes.
	 */
	private class ProgressMonitorWithWarningPart extends ProgressMonitorPart {

		private CLabel warningLabel;

		public ProgressMonitorWithWarningPart(Composite parent, Layout layout) {
			super(parent, layout);
		}

		/**
		 * Runs from the ProgressMonitorPart constructor, before this class's own fields are
		 * initialised; warningLabel has no initializer, so the value assigned here is kept. It
		 * builds the standard label and indicator itself, with a default two-column layout when
		 * none is given.
		 */
		protected void initialize(Layout layout, int progressIndicatorHeight) {
			if (layout == null) {
				GridLayout compositeLayout = new GridLayout();
				compositeLayout.marginWidth = 0;
				compositeLayout.marginHeight = 0;
				compositeLayout.numColumns = 2;
				layout = compositeLayout;
			}
			setLayout(layout);

			fLabel = new Label(this, SWT.LEFT);
			GC gc = new GC(fLabel);
			FontMetrics fontMetrics = gc.getFontMetrics();
			gc.dispose();
			// The label height is at least 16 pixels; a font height of 13 gives 16, and a height
			// of 18 gives 18.
			fLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			((GridData) fLabel.getLayoutData()).heightHint = Math.max(
					fontMetrics.getHeight(), 16);

			// add the warning label
			warningLabel = new CLabel(this, SWT.LEFT);
			warningLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			((GridData) warningLabel.getLayoutData()).heightHint = Math.max(
					fontMetrics.getHeight(), 16);
			warningLabel
					.setText(PropertyServices
							.getStringProperty(
									"com.privavik.pulse.launcher.network.issues.label",
									getState().getScope(), "Network Issues"));
			warningLabel
					.setToolTipText(PropertyServices
							.getStringProperty(
									"com.privavik.pulse.launcher.network.issues.description",
									getState().getScope(),
									"Your network appears to be experiencing connectivity\nfailures. "
											+ "Pulse will attempt to use alternate mirrors\nwhen possible. "
											+ "If problems persist, please check with\nyour network provider."));

			// The scope chooses the warning image for the branded look.
			State state = getState();
			PropertyScope scope = state == null ? getState().getScope() : state.getScope();

			warningLabel
					.setImage(LauncherUIActivator
							.getImage(
									scope,
									"com.privavik.pulse.explorer.image.warning"));

			// With the default height, the indicator is as tall as one line of text.
			if (progressIndicatorHeight == SWT.DEFAULT) {
				progressIndicatorHeight = fontMetrics.getHeight();
			}
			fProgressIndicator = new ProgressIndicator(this);
			GridData data = new GridData();
			data.horizontalAlignment = GridData.FILL;
			data.grabExcessHorizontalSpace = true;
			data.verticalAlignment = GridData.CENTER;
			data.heightHint = progressIndicatorHeight;
			data.horizontalSpan = 2;
			fProgressIndicator.setLayoutData(data);

			((GridData) fLabel.getLayoutData()).horizontalSpan = 2;

			((GridData) warningLabel.getLayoutData()).exclude = true;

			// Excluded from the layout and hidden, the warning takes no space until it is shown
			// and included again.
			warningLabel.setVisible(false);
		}

		public void beginTask(String name, int totalWork) {
			if (isCanceled() || isDisposed()) {
				return;
			}
			super.beginTask(name, totalWork);
		}

		public void done() {
			if (isCanceled() || isDisposed()) {
				return;
			}
			super.done();
		}

		public void internalWorked(double work) {
			if (isCanceled() || isDisposed()) {
				return;
			}
			super.internalWorked(work);
		}

		/**
		 * Once canceled, later setCanceled calls, including setCanceled(false), have no effect, so
		 * cancellation cannot be undone here.
		 */
		public void setCanceled(boolean b) {
			if (isCanceled() || isDisposed()) {
				return;
			}
			super.setCanceled(b);
		}

		public void setTaskName(String name) {
			if (isCanceled() || isDisposed()) {
				return;
			}
			super.setTaskName(name);
		}

		public void subTask(String name) {
			if (isCanceled() || isDisposed()) {
				return;
			}
			super.subTask(name);
		}

		public void worked(int work) {
			if (isCanceled() || isDisposed()) {
				return;
			}
			super.worked(work);
		}
	}
}
