/*
 * Shows a wizard page that resolves the chosen blueprint in the background as soon as its controls
 * are built, with a branded slide show on screen and progress reported into an embedded progress
 * monitor. A system job runs the state's resolving transition; on success the next state is mapped
 * to a page on the UI thread. Each failure becomes a fatal-error transition, except that bad
 * update sites first open a dialog, which can either retry through a continue transition or
 * dispose the shell. Back, next and finish always return false, so the user can only leave through
 * a transition. Subclasses swap the blueprint and transitions through the four protected getters
 * at the end.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.BrandingServices;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingState;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorDetails;
import com.privavik.pulse2.client.common.launcher.transition.AbstractTransition;
import com.privavik.pulse2.client.common.launcher.transition.FatalErrorTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.errors.CollectingLogListener;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReportType;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReporterService;
import com.privavik.pulse2.client.launcher.ui.BlueprintLabel;
import com.privavik.pulse2.client.launcher.ui.FlowStatePageFactory;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.dialogs.BadUpdateSitesErrorDialog;
import com.privavik.pulse2.client.launcher.ui.wizard.FlowWizardPage;
import com.privavik.pulse2.client.launcher.ui.wizard.IDynamicWizardContainer;
import com.privavik.pulse2.client.launcher.ui.wizard.IDynamicWizardPage;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class BlueprintResolvingPage extends FlowWizardPage {

	/**
	 * Created in createControl and also used as the modal progress target in performTransition, so
	 * createControl must have run before that method is called.
	 */
	private ProgressMonitorPart progressMonitorPart;

	private Composite container;

	/**
	 * The cast assumes the wizard assigned a BlueprintResolvingState; any other state type throws
	 * ClassCastException from every getter below.
	 */
	private BlueprintResolvingState getBlueprintResolvingState() {
		return (BlueprintResolvingState) getState();
	}

	public boolean canFinish() {
		return false;
	}

	/**
	 * The page has no controls of its own to toggle, but performTransition still calls this before
	 * and after each run.
	 */
	protected void setControlsEnabled(boolean state) {
		return;
	}

	@Override
	public boolean canFlipToNextPage() {
		return false;
	}

	@Override
	public boolean performBack() {
		return false;
	}

	@Override
	public boolean performNext() {
		return false;
	}

	/**
	 * Building the control also starts the work: the job is scheduled at the end, so resolving
	 * begins when the page is first created, not on any user action.
	 */
	public void createControl(Composite parent) {

		PropertyScope scope = getState().getScope();

		String title = PropertyServices.getStringProperty(
				"com.privavik.pulse.launcher.resolve.title", scope,
				"Validating {0}");
		String profileTitle = getBlueprint().getBranding().getTitle();
		// The pattern's {0} takes the branding title, so with the default pattern and a title of
		// "Acme" the page title is "Validating Acme".
		setTitle(MessageFormat.format(title, profileTitle));
		setDescription(PropertyServices.getStringProperty(
				"com.privavik.pulse.launcher.resolve.description", scope,
				"Automatically determining the needs of this software."));

		container = new Composite(parent, SWT.NONE);
		setControl(container);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 6;
		layout.marginWidth = 8;
		layout.verticalSpacing = 6;
		layout.horizontalSpacing = 8;
		container.setLayout(layout);

		// show the selected profile at the top
		if (PropertyServices.getProperty(
				"com.privavik.pulse.launcher.show.blueprint", scope, true)) {
			new BlueprintLabel(container).setBlueprint(getBlueprint());
		}

		SlideShowControl slideShow = new SlideShowControl(container, SWT.NONE);
		GridData slideLayoutData = new GridData(GridData.FILL_BOTH);
		// A missing property yields -1, which is the value of SWT.DEFAULT, so the layout then uses
		// the control's computed width.
		slideLayoutData.widthHint = PropertyServices.getProperty(
				"com.privavik.pulse.launcher.slideshow.width", scope, -1);
		int slideHeight = PropertyServices.getProperty(
				"com.privavik.pulse.launcher.slideshow.height", scope, -1);
		// A configured height gets 20 pixels added, so 300 becomes a hint of 320, while -1 falls
		// back to SWT.DEFAULT.
		slideLayoutData.heightHint = slideHeight == -1 ? SWT.DEFAULT : 20 + slideHeight;
		slideShow.setLayoutData(slideLayoutData);
		slideShow.setIterator(BrandingServices.getDefault()
				.getSlideShowIterator(scope));
		slideShow.setSlideDelay(PropertyServices.getProperty(
				"com.privavik.pulse.launcher.slideshow.delay", scope, -1));

		progressMonitorPart = new ProgressMonitorPart(container, null);
		progressMonitorPart
				.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		final Shell shell = getContainer().getShell();
		// The transition reports into this wrapper rather than the job's own monitor, so progress
		// appears in the page's part. Display.getCurrent() is read here because createControl runs
		// on the UI thread, and it would return null on the job thread.
		final AccumulatingProgressMonitor displayMonitor = new AccumulatingProgressMonitor(
				progressMonitorPart, Display.getCurrent());
		// Runs off the UI thread, so every dialog or page change inside goes through asyncExec or
		// syncExec.
		Job job = new Job("update") {
			public IStatus run(IProgressMonitor monitor) {
				// Collects log output for the whole run; only the planning-failure branch passes
				// it on, to the error reporter.
				CollectingLogListener logListener = CollectingLogListener
						.registerNewListener();
				try {
					AbstractTransition transition = getNormalTransition();
					State newState = transition.transition(displayMonitor);
					// Reached only if the transition returned normally; the page switch itself is
					// posted to the UI thread.
					switchToState(newState);
				} catch (TransitionFailedException e) {
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							IStatus status = e.getStatus();
							String message = MessageFormat
									.format(
											PropertyServices
													.getStringProperty(
															"com.privavik.pulse.launcher.error.resolving.label",
															scope,
															"Error resolving {0}"),
											getBlueprint().getBranding()
													.getTitle());
							String errorTitle = PropertyServices
									.getStringProperty(
											"com.privavik.pulse.launcher.error.resolving.description.label",
											scope,
											"An unexpected error occurred validating the selected profile.");
							// The page's own title becomes the fatal-error title, while the
							// localized label and message carry the detail.
							transitionToFatalError(getTitle(), errorTitle,
									message, status);
						}
					});
				} catch (final ProvisioningPlanningException pe) {
					// Only this branch files an error report, and it names the blueprint as
					// "ID-title" through describeBlueprint rather than by its branding title.
					ErrorReporterService.report(
							ErrorReportType.RESOLVEFAILED,
							MessageFormat
									.format(
											PropertyServices
													.getStringProperty(
															"com.privavik.pulse.launcher.error.resolving.label",
															scope,
															"Error resolving {0}"),
											describeBlueprint(getBlueprint())),
							pe.getStatus(), logListener);

					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							IStatus status = pe.getStatus();
							String pattern = PropertyServices
									.getStringProperty(
											"com.privavik.pulse.explorer.profile.provisioning.planning.failure",
											scope,
											null);
							String portalServerLabel = PropertyServices
									.getProperty(
											"com.privavik.pulse.common.portal.server.label",
											BlueprintResolvingPage.this.getState().getScope(),
											null);
							// The pattern receives the branding title as {0} and the portal server
							// label as {1}.
							String message = MessageFormat.format(pattern,
									getBlueprint().getBranding().getTitle(),
									portalServerLabel);
							String errorTitle = PropertyServices
									.getStringProperty(
											"com.privavik.pulse.explorer.profile.with.error.text",
											scope,
											"Profile Contains Errors");
							transitionToFatalError(getTitle(), errorTitle,
									message, status);
						}
					});
				} catch (final BadUpdateSiteException be) {
					// A one-element array lets the UI runnable hand the user's choice back to the
					// job thread; syncExec blocks until the dialog closes, so the value is set
					// before the check below.
					final boolean[] continueResolve = new boolean[1];
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							BadUpdateSitesErrorDialog dlg = new BadUpdateSitesErrorDialog(
									shell, be.getErrors());
							// A return code of 0 continues resolving; any other answer disposes
							// the shell, and the job then ends without switching state.
							if (dlg.open() == 0) {
								continueResolve[0] = true;
							} else {
								shell.dispose();
							}
						}
					});
					if (continueResolve[0]) {
						try {
							// The retry handles the same three failure types, but a second
							// bad-update-site failure opens no dialog and goes straight to the
							// fatal-error page.
							AbstractTransition continueTransition = getContinueTransition();
							State newState = continueTransition
									.transition(displayMonitor);
							switchToState(newState);
						} catch (TransitionFailedException ex) {
							Display.getDefault().asyncExec(new Runnable() {
								public void run() {
									IStatus status = ex.getStatus();
									String message = MessageFormat
											.format(
													PropertyServices
															.getStringProperty(
																	"com.privavik.pulse.launcher.error.resolving.label",
																	scope,
																	"Error resolving {0}"),
													getBlueprint()
															.getBranding()
															.getTitle());
									String errorTitle = PropertyServices
											.getStringProperty(
													"com.privavik.pulse.launcher.error.resolving.description.label",
													scope,
													"An unexpected error occurred validating the selected profile.");
									transitionToFatalError(getTitle(),
											errorTitle, message, status);
								}
							});
						} catch (final ProvisioningPlanningException pe) {
							Display.getDefault().asyncExec(new Runnable() {
								public void run() {
									IStatus status = pe.getStatus();
									String pattern = PropertyServices
											.getStringProperty(
													"com.privavik.pulse.explorer.profile.provisioning.planning.failure",
													scope,
													null);
									String portalServerLabel = PropertyServices
											.getProperty(
													"com.privavik.pulse.common.portal.server.label",
													BlueprintResolvingPage.this.getState().getScope(),
													null);
									String message = MessageFormat.format(
											pattern, getBlueprint()
													.getBranding().getTitle(),
											portalServerLabel);
									String errorTitle = PropertyServices
											.getStringProperty(
													"com.privavik.pulse.explorer.profile.with.error.text",
													scope,
													"Profile Contains Errors");
									transitionToFatalError(getTitle(),
											errorTitle, message, status);
								}
							});
						} catch (final BadUpdateSiteException buse) {
							Display.getDefault().asyncExec(new Runnable() {
								public void run() {
									// This exception carries no status of its own, so one is built
									// from it.
									IStatus status = CommonExecActivator
											.createErrorStatus(buse);
									String pattern = PropertyServices
											.getStringProperty(
													"com.privavik.pulse.explorer.profile.provisioning.planning.failure",
													scope,
													null);
									String portalServerLabel = PropertyServices
											.getProperty(
													"com.privavik.pulse.common.portal.server.label",
													BlueprintResolvingPage.this.getState().getScope(),
													null);
									String message = MessageFormat.format(
											pattern, getBlueprint()
													.getBranding().getTitle(),
											portalServerLabel);
									String errorTitle = PropertyServices
											.getStringProperty(
													"com.privavik.pulse.explorer.profile.with.error.text",
													scope,
													"Profile Contains Errors");
									transitionToFatalError(getTitle(),
											errorTitle, message, status);
								}
							});
						}
					}
				} finally {
					// Unregistering in finally keeps the listener from outliving the job when a
					// branch throws an unchecked exception.
					CollectingLogListener.unregister(logListener);
				}

				// Failures caught above have already been routed to the UI, so the job itself
				// reports success in those cases too.
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Joins the primary ID and the merged branding requirement's title with a hyphen, e.g. ID "p1"
	 * and title "Acme" give "p1-Acme".
	 */
	protected String describeBlueprint(ClientBlueprint blueprint) {
		return blueprint.getPrimaryID()
				+ "-"
				+ blueprint
						.getMergedRequirement(ClientBlueprintBranding.class)
						.getTitle();
	}

	/**
	 * Posts the page change to the UI thread. It does nothing if the wizard is gone or its shell
	 * was disposed, for example after the user rejected the bad-update-site dialog.
	 */
	protected void switchToState(final State newState) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				// This local shadows the page's container field and refers to the wizard
				// container.
				IWizardContainer container = getContainer();
				if (container == null || container.getShell().isDisposed())
					return;
				try {
					IDynamicWizardPage page = FlowStatePageFactory
							.getPageForState(newState);
					container.showPage(page);
				} catch (CoreException e) {
					// If no page can be created for the state, an error dialog is shown and the
					// wizard stays on this page.
					String pattern = PropertyServices
							.getStringProperty(
									"com.privavik.pulse.launcher.error.resolving.label",
									newState.getScope(),
									"Error resolving {0}");
					ErrorDialog
							.openError(
									getShell(),
									MessageFormat
											.format(
													pattern,
													getBlueprint()
															.getBranding()
															.getTitle()),
									PropertyServices
											.getStringProperty(
													"com.privavik.pulse.launcher.error.resolving.description.label",
													newState.getScope(),
													"An unexpected error occurred validating the selected profile."),
									e.getStatus());
				}
			}
		});
	}

	/**
	 * Runs the fatal-error transition through the superclass's performTransition, bypassing this
	 * class's modal version. A failure is shown as the page's error message and logged instead of
	 * being thrown.
	 */
	protected void transitionToFatalError(String title, String description,
			String message, IStatus status) {
		FatalErrorTransition transition = getFatalErrorTransition();
		// The first FatalErrorDetails argument is passed as null, and the given status supplies
		// the error detail.
		transition.setDetails(new FatalErrorDetails(null, title, description,
				message, status));
		try {
			super.performTransition(transition);
		} catch (TransitionFailedException e) {
			setErrorMessage(e.getStatus().getMessage());
			LauncherUIActivator.getDefault().getLog().log(e.getStatus());
		}
	}

	/**
	 * Runs a transition modally with this page's progress part and then shows the page for the
	 * resulting state, with the wizard buttons disabled for the duration.
	 */
	@Override
	public IStatus performTransition(final Transition transition)
			throws TransitionFailedException {
		((IDynamicWizardContainer) getContainer()).setButtonsEnabled(false);
		setControlsEnabled(false);
		// The finally block re-enables buttons and controls whether the transition succeeds, is
		// cancelled or throws.
		try {
			final Throwable[] exception = new Throwable[1];
			final State[] state = new State[1];
			try {
				// With fork set to true, the transition runs on a separate thread while the UI
				// event loop keeps running. Results and any Throwable come back through the
				// one-element arrays, because the runnable cannot throw them directly.
				ModalContext.run(new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) {
						try {
							state[0] = transition.transition(monitor);
						} catch (Throwable t) {
							exception[0] = t;
						}
					}
				}, true, progressMonitorPart, getShell().getDisplay());
			} catch (InvocationTargetException e) {
				throw TransitionFailedException.wrap(e.getTargetException(),
						getClass(), transition);
			} catch (InterruptedException e) {
				// An interrupted run counts as a cancellation and is reported as a status rather
				// than an exception.
				return Status.CANCEL_STATUS;
			}
			if (exception[0] != null) {
				Logger.getLogger(BlueprintResolvingPage.class.getName()).log(
						Level.SEVERE,
						"Could not transition from " + this, exception[0]);
				// Failures are normalised to TransitionFailedException: one that is already of
				// that type is rethrown as is, a planning failure keeps its status, and anything
				// else is wrapped.
				if (exception[0] instanceof TransitionFailedException) {
					throw (TransitionFailedException) exception[0];
				} else if (exception[0] instanceof ProvisioningPlanningException) {
					throw new TransitionFailedException(
							((ProvisioningPlanningException) exception[0])
									.getStatus());
				} else {
					throw TransitionFailedException.wrap(exception[0],
							getClass(), transition);
				}
			}
			// A null state means the transition chose no next page, and the method still returns
			// OK.
			if (state[0] != null) {
				IDynamicWizardPage targetPage;
				try {
					targetPage = FlowStatePageFactory
							.getPageForState(state[0]);
				} catch (CoreException e) {
					throw new TransitionFailedException(e.getStatus());
				}
				if (targetPage == null) {
					// The message names the unmapped state's simple class name, e.g. "Unable to
					// determine page to display for state [FooState]".
					IStatus errorStatus = new Status(
							IStatus.ERROR,
							"com.privavik.pulse2.client.common.launcher",
							"Unable to determine page to display for state [" //$NON-NLS-1$
									+ state[0].getClass().getSimpleName() + "]"); //$NON-NLS-1$
					throw new TransitionFailedException(errorStatus);
				}
				getContainer().showPage(targetPage);
			}
			return Status.OK_STATUS;
		} finally {
			((IDynamicWizardContainer) getContainer()).setButtonsEnabled(true);
			setControlsEnabled(true);
		}
	}

	public boolean performFinish() {
		return false;
	}

	protected ClientBlueprint getBlueprint() {
		return getBlueprintResolvingState().getBlueprint();
	}

	/**
	 * The job's first attempt uses this; BlueprintResolvingUpdatePage overrides it to resolve an
	 * update instead.
	 */
	protected AbstractTransition getNormalTransition() {
		return getBlueprintResolvingState().viaResolveBlueprint();
	}

	protected AbstractTransition getContinueTransition() {
		return getBlueprintResolvingState().viaContinueResolveBlueprint();
	}

	protected FatalErrorTransition getFatalErrorTransition() {
		return getBlueprintResolvingState().viaFatalError();
	}
}
