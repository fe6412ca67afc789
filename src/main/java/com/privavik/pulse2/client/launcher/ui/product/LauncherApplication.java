/*
 * Runs the launcher as an Equinox application and takes it from startup to the wizard the user
 * sees. The start method writes a liveness marker, configures services for an installer scope, and
 * reads the command line. It either branches into one of the two uninstall flows or initializes
 * Pulse services, with an optional update run. It then checks memory, loads properties on
 * background jobs while the UI thread pumps events, and picks a start state. That state is
 * explore, direct install, accept invite or open from file, and it feeds a blocking wizard dialog.
 * The launcher location, size and invite data file fields carry values from the invite flow into
 * that dialog.
 */
package com.privavik.pulse2.client.launcher.ui.product;

import com.privavik.pulse2.client.auth.addon.AuthenticationResponse;
import com.privavik.pulse2.client.auth.addon.service.ILauncherLogin;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseBuild;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.exec.InvalidPreAuthConfigurationException;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.BrandingServices;
import com.privavik.pulse2.client.common.launcher.model.LauncherFlowFactory;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.launcher.transition.StartAcceptInviteTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartDirectInstallLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartExploreLaunchTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartUninstallProfileTransition;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.p2.LauncherShortcutFactory;
import com.privavik.pulse2.client.common.p2.ValidateRegisteredProfiles;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.internal.InitializeMaynstallSession;
import com.privavik.pulse2.client.installer.ui.application.PulseApplicationProvisioner;
import com.privavik.pulse2.client.installer.ui.dialog.ProgressMonitorDialog;
import com.privavik.pulse2.client.launcher.ui.LauncherFlowWizard;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizardDialog;
import com.privavik.pulse2.client.properties.BinaryCache;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.client.updatesite.artifact.PulseArtifactRepositoryFactory;
import com.privavik.pulse2.client.updatesite.metadata.PulseMetadataRepositoryFactory;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.model.properties.InstallerScope;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmBlueprintScope;
import com.privavik.pulse2.model.properties.RealmMemberBlueprintScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.internal.p2.core.helpers.URLUtil;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.common.util.DeploymentDefaults;
import org.eclipse.maynstall.common.util.FileUtils;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

@SuppressWarnings({ "rawtypes", "unchecked", "unused" })
public class LauncherApplication implements IApplication {
	
	// Assigned at the start of each run, so static helpers reuse the same class-named logger.
	private static Logger logger;
	
    // Wizard position and size, reset to null on each start and set only from an invite data file;
    // null values reach the wizard dialog unchanged.
    private Point launcherLocation;
    private Point launcherSize;
    // Invite data file that getInviteInstallState loads. The wizard shell's activation listener
    // deletes it and then clears this field, so the deletion happens at most once.
    protected File inviteDataFile;
    
	// Every exit path returns EXIT_OK except the uninstall branches (also EXIT_OK) and a failed
	// update, which returns the provisioner's own result. Startup uses the progress dialog as a
	// 100-tick monitor: ten or twenty ticks for service initialization and sixty for the update.
	// After initialization the remaining work is reset to 100 for the memory check (55), property
	// loading (40), profile scan (1) and the final steps (3 and 2).
	public Object start(IApplicationContext context) throws Exception {
		logger = Logger.getLogger(getClass().getName());
		if (logger==null) {
			logger = Logger.getLogger("com.privavik.pulse2.client.launcher.ui.productLauncherApplication");
		}
		// Reset the per-run state so values from an earlier start of the same instance do not
		// carry into this launch.
		launcherLocation = null;
		launcherSize = null;
		inviteDataFile = null;
		
		// write .alive file
		Location configuration = Platform.getConfigurationLocation();
		if (configuration==null) {
			logger.log(Level.WARNING, "Unable to determine configuration location; unable to write .alive marker file");
		} else {
			// The marker is rewritten on every start with the current time, which gives a recent
			// 'alive at' line for whatever inspects the configuration directory; a write failure
			// is only logged.
			File configurationDir = URLUtil.toFile(FileLocator.toFileURL(configuration.getURL()));
			final File aliveFile = new File(configurationDir, ".alive"); //$NON-NLS-1$
			try {
				FileWriter writer = new FileWriter(aliveFile);
				try {
					String time = new Date().toString();
					writer.write("alive at " + time); //$NON-NLS-1$
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				logger.log(Level.WARNING, "Unable to write .alive marker file", e); 
			}
		}
		
		// start authentication addon
		Bundle loginbundle = Platform.getBundle("com.privavik.pulse2.client.auth.addon");
		// The authentication add-on is optional; when present it is started transiently, so its
		// started state is not persisted across restarts.
		if (loginbundle!=null) {
			loginbundle.start(Bundle.START_TRANSIENT);
		}
			
		final List applicationArguments=Arrays.asList((String[]) context.getArguments()
				.get("application.args")); //$NON-NLS-1$
		
		String artifactsProperty = PulseClientProperties.getProperty(
				"com.privavik.pulse.installer.extra.artifacts", "false"); //$NON-NLS-1$
		// Only the exact string "true" enables extra artifacts, and the lookup defaults to
		// "false".
		boolean extraArtifacts = artifactsProperty == null ? false : "true"
				.equals(artifactsProperty);
		OfflineInstallerBundleService.getInstance().setExtraArtifacts(
				extraArtifacts);
		
		// When the offline installer bundle service is not enabled, property lookups are cut off
		// from the server. When it is enabled, an OfflineInstallerPulseClient is installed as the
		// Maynstall client instead.
		if (!OfflineInstallerBundleService.getInstance().isEnabled()) {
			PropertyServices.disableServerAccess();
		} else {
			// the offline installer supplies its own client
			MaynstallActionServices.getInstance().setMaynstallClient(new OfflineInstallerPulseClient());
		}
		
		// One installer scope keyed by the product id is shared by branding, the display name and
		// the delegating property service, and serves as the default scope for the rest of
		// startup.
		InstallerScope defaultScope=new InstallerScope(BrandingServices.getProductId());
		
		/* initialize the services */
		BrandingServices.setScope(defaultScope);
		
		Display.setAppName(PropertyServices.getStringProperty(
				"com.privavik.pulse.common.application.title",
				defaultScope));
		DelegatingPropertyService.getInstance().setScope(defaultScope);

		/* clean up temporary files */
		registerTemporaryFileCleanup();
		
		// support temporarily disabling the update check
		/*
		 * It is also disabled if the last recorded update was less than a
		 * few seconds ago.
		 */
		boolean updateCheck = applicationArguments.indexOf("-noPulseUpdate") == -1 ; //$NON-NLS-1$
		// A lastupdate.flag touched less than six seconds ago also suppresses the check, even
		// without -noPulseUpdate.
		if (updateCheck && isTooRecentSinceLastUpdate()) {
			updateCheck = false;
		}

		int editIndex = applicationArguments.indexOf("-edit");
		boolean edit = editIndex != -1;
		String filename = null;
		if (edit) {
			// The file name is taken from the argument that follows -edit.
			filename = (String) applicationArguments.get(editIndex + 1);
		}
		
		//Accepting an invitation
		boolean acceptInvite = false;
		String inviteID = null;
		String inviteFile = null;
		String inviteIDProperty = System.getProperty("com.privavik.pulse.client.accept.invite.id");
		// An invite id from the system property takes precedence over the command line. In that
		// case -inviteFile is never read, so the flow goes through the plain accept-invite
		// transition rather than the file-based one.
		if (inviteIDProperty != null) {
			acceptInvite = true;
			inviteID = inviteIDProperty;
			logger.log(Level.INFO, MessageFormat.format("Found invite id to accept:{0}", inviteID));
		} else {
			int inviteIndex = applicationArguments.indexOf("-inviteID");
			if (inviteIndex != -1) {
				acceptInvite = true;
				inviteID = (String)applicationArguments.get(inviteIndex + 1);
				int inviteFileIndex = applicationArguments.indexOf("-inviteFile");
				if (inviteFileIndex != -1) {
					inviteFile = (String)applicationArguments.get(inviteFileIndex + 1);
				}
			}
		}
		
		String buildInfo = PulseBuild.getVersion(new String[] {"com.privavik.pulse2.launcher", "com.privavik.pulse2.launcher.lite", "com.privavik.pulse2.base.launcher", "com.privavik.pulse2.client.launcher.ui", "com.privavik.pulse2.client.common.exec", "com.privavik.pulse2.tools.explorer.ui"}).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		logger.log(Level.INFO, "Pulse Build Identifier : " + buildInfo); //$NON-NLS-1$
		int index = applicationArguments.indexOf("-uninstallProfile"); //$NON-NLS-1$
		// Both uninstall modes return before the provisioner, session and property loading below
		// are set up; each initializes services on its own.
		if (index!=-1) {
			return uninstallProfile((String)applicationArguments.get(index+1), context, defaultScope);
		} else if (applicationArguments.indexOf("-uninstallPulse")!=-1) { //$NON-NLS-1$
			return uninstallPulse(context, defaultScope);
		}

		/* inform that an application is being created */
		final PulseApplicationProvisioner app = new PulseApplicationProvisioner();
		// The shared provisioner instance is registered before anything else that may look it up;
		// it also provides the progress dialog and the definition used by the initialization
		// callback.
		app.initialize(context);
		PulseApplicationProvisioner.setSharedInstance(app);
		final Display d = Display.getDefault();

		InitializeMaynstallSession.initialize();
		
		// When an extension overrides login, a null response or a response without a user id ends
		// the launcher quietly. A returned "language" property switches both property services
		// before anything else is localized.
		if (LauncherUIActivator.getDefault().isLoginOverrided(defaultScope)) {
			logger.log(Level.INFO, "Preparing to delegate authentication to extension"); //$NON-NLS-1$
			ILauncherLogin provider = LauncherUIActivator.getDefault().getLauncherLogin();
			AuthenticationResponse res = provider.getInstance().doAuthentication();
			if (res==null || res.getUserID()==null) {
				return EXIT_OK;
			}
			provider.setAuthenticationResponse(res);
			if (res.getProperties()!=null) {
				String lang = res.getProperties().getProperty("language");
				if (lang!=null) {
					logger.log(Level.FINE, "Setting language to: " + lang); //$NON-NLS-1$
					PropertyServices.setLanguage(lang);
					PulseClientProperties.setLanguage(lang);
				}
			}
			logger.log(Level.INFO, "Authentication provider returned user ID: " + res.getUserID());
		}
		
		LauncherImageSupplier supplier = new LauncherImageSupplier(defaultScope);
		final PropertyScope fDefaultScope = defaultScope;
		
		IProfile launcherProfile = null; 
		final ProgressMonitorDialog dialog;

		// The bypass property chooses between two startup paths. The bypass path only initializes
		// services, with ten ticks and no network configuration. The normal path offers proxy
		// setup, reports progress, and may run the update.
		boolean bypassConnectionMessages = "true".equals(System.getProperty("com.privavik.pulse.client.bypass.connection.validation", "false"));
		if (bypassConnectionMessages) {
			app.showDialog(PropertyServices.getStringProperty(
					"com.privavik.pulse.common.init.pulse.services.progress.label", 
					defaultScope, 
					"Initializing Pulse Services"), supplier);
			dialog = app.getDialog();
		} else {
			app.showDialog(PropertyServices.getStringProperty(
					"com.privavik.pulse.client.check.for.updates.title", 
					defaultScope), 
					supplier);
			dialog = app.getDialog();
		}
		
		SubMonitor monitor = SubMonitor.convert(dialog, 100); 
		final String finalizingInitializationLabel = PropertyServices.getStringProperty(
				"com.privavik.pulse.launcher.finalizing.initialization.label", 
				defaultScope, 
				"Finalizing initialization...");

		// Pulse repository factories stay disabled while services initialize and the update runs;
		// they are switched back on only after the in-memory repositories are reset below.
		PulseMetadataRepositoryFactory.setEnabled(false);
		PulseArtifactRepositoryFactory.setEnabled(false);
		
		if (bypassConnectionMessages) {
			// With the bypass path, services that are already initialized are only logged and left
			// as they are.
			if (PulseServices.isInitialized()) {
				logger.log(Level.SEVERE, "Error: PulseServices has been already initialized"); //$NON-NLS-1$
			} else {
				boolean netconfig = false;
				PulseInitializationCallback callback = new PulseInitializationCallback(
						app.getDefinition(), netconfig, monitor.newChild(10), defaultScope);
				PulseServices.initialize(callback);
			}
		} else {
			boolean showNetConfig = false;
			boolean capsLockOn = false;
			// Any failure reading the Caps Lock state through AWT leaves capsLockOn false, so the
			// prompt is simply not offered.
			try {
				capsLockOn = Toolkit.getDefaultToolkit()
			                     .getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
			} catch( Throwable t ) {
			    // ignore
			}
			
			showNetConfig = hasNetConfArg(context);
			
			// Caps Lock held at launch without --netconfig lets the user ask for the network proxy
			// setup before services initialize.
			if (!showNetConfig && capsLockOn) {
				MessageBox mbox = new MessageBox(dialog.getShell(), SWT.YES | SWT.NO
						| SWT.ICON_QUESTION);
				mbox.setText(DelegatingPropertyService.getInstance().getStringProperty(
						"com.privavik.pulse.installer.preconfig.capslock.title", "Caps Lock is Enabled"));
				mbox.setMessage(DelegatingPropertyService.getInstance().getStringProperty(
						"com.privavik.pulse.installer.preconfig.message",
						"Would you like to set up network proxies before continuing?"));
				if (mbox.open() == SWT.YES) {
					showNetConfig = true;
				}
			}
			
			if (monitor.isCanceled()) {
				return EXIT_OK;
			}
			
			monitor.subTask(PropertyServices.getStringProperty(
					"com.privavik.pulse.common.init.pulse.services.progress.label", 
					defaultScope, 
					"Initializing Pulse Services"));
			
			PulseInitializationCallback callback = new PulseInitializationCallback(
					app.getDefinition(), showNetConfig, monitor.newChild(20), defaultScope);
			PulseServices.initialize(callback);
			
			if (monitor.isCanceled()) {
				return EXIT_OK;
			}
			// The provisioner's progress dialog is up, so the platform is told the application is
			// running.
			context.applicationRunning();
			
			if (updateCheck) {
				monitor.subTask(DelegatingPropertyService.getInstance().getStringProperty(
						"com.privavik.pulse.launcher.check.if.update.label", 
						"Check if an update is required..."));
				app.install("Update", //$NON-NLS-1$
						PropertyServices.getStringProperty(
							"com.privavik.pulse.client.updating.error.title", 
							defaultScope), //$NON-NLS-1$
						monitor.newChild(60), false, false, false);
				// app.install runs asynchronously, so the UI thread keeps dispatching events until
				// the provisioner stops, the display is disposed or the user cancels.
				while (app.isRunning() && !d.isDisposed() && !monitor.isCanceled()) {
					if (!d.readAndDispatch()) {
						d.sleep();
					}
				}
			}
			
			Object result = app.getReturnValue();
			
			// A non-OK result from the update step ends the launcher with that result. The flag
			// file is touched first, so a launch within the next six seconds skips the update
			// check.
			if (updateCheck && result != IApplication.EXIT_OK) {
				monitor.done();
				updateLastUpdateTimestamp(); 
				return result;
			}
			
			launcherProfile = app.getLauncherProfile();
		}
		if (monitor.isCanceled()) {
			return EXIT_OK;
		}
		// Re-budgets the monitor to 100 ticks for the remaining stages, whatever the earlier
		// stages consumed.
		monitor.setWorkRemaining(100);

		// Clears the repositories that the metadata and artifact managers hold in memory before
		// the factories are enabled again, so later loads are not served from entries made while
		// the factories were off.
		P2Accessor.AbstractRepositoryManager_resetInMemoryRepos((AbstractRepositoryManager) P2Provider
				.service(IMetadataRepositoryManager.class));			
		P2Accessor.AbstractRepositoryManager_resetInMemoryRepos((AbstractRepositoryManager) P2Provider
				.service(IArtifactRepositoryManager.class));			
		
		PulseMetadataRepositoryFactory.setEnabled(true);
		PulseArtifactRepositoryFactory.setEnabled(true); 
		
		// A one-element array lets the job write the result that the UI loop waits on. null means
		// still running; 64-bit x86_64 and ia64 skip the check and pass at once.
		final Boolean[] memoryCheckPassed = new Boolean[1];
		if (is64bitArch()) {
			memoryCheckPassed[0] = true;
		} else {
			Job checkMemory = new Job("Checking available memory") {
	
				protected IStatus run(IProgressMonitor jobMonitor) {
					try {
						// checkMemory may open a dialog through syncExec, which needs the UI
						// thread to keep pumping; the loop below does that.
						memoryCheckPassed[0] = checkMemory(fDefaultScope, monitor.newChild(55));
					} catch (Throwable e) {
						memoryCheckPassed[0] = false;
					} finally {
						// The empty runnable wakes the UI thread out of d.sleep() so the wait loop
						// re-reads the flag.
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
							}
						});
					}
					return Status.OK_STATUS;
				}
			};
			checkMemory.schedule();
		}
		// Pumps SWT events until the memory job stores its result, or stops waiting if the display
		// has been disposed.
		while (memoryCheckPassed[0] == null) {
			if (!d.isDisposed()) {
				if (!d.readAndDispatch()) {
					d.sleep();
				}
			} else {
				break;
			}
		}
		if (!memoryCheckPassed[0]) {
			return EXIT_OK;
		}
		if (monitor.isCanceled()) {
			return EXIT_OK;
		}
		
		// loadPropertiesFailed reports a failed scope load. waitingForPropsToLoad starts true and
		// the job's finally block clears it, so the UI loop below always ends even when loading
		// throws.
		final boolean[] loadPropertiesFailed = new boolean[1];
		final boolean[] waitingForPropsToLoad = new boolean[] { true };

		/*
		 * Force the retrieval of the properties and wait for the binary cache.
		 * If there was a problem collecting the properties, show an error and
		 * ignore any further processing.
		 */
		monitor.subTask(finalizingInitializationLabel);
		
		Job propertyLoadJob = new Job("Loading props") {
			protected IStatus run(IProgressMonitor jobMonitor) {
				
				try {
					// The system-override scope is loaded before the default scope. The first
					// failure stops the job and sets the flag, leaving the binary cache unwaited.
					// Success adds 5, 5 and 30 ticks.
					if (!PropertyServices.loadPropertiesForScope(new SystemOverrideScope())) {
						loadPropertiesFailed[0] = true;
						return Status.OK_STATUS;
					}
					monitor.worked(5);
					if (!PropertyServices.loadPropertiesForScope(fDefaultScope)) {
						loadPropertiesFailed[0] = true;
						return Status.OK_STATUS;
					}
					monitor.worked(5);
					BinaryCache.waitForInitialization();
					monitor.worked(30);
				} finally {
					waitingForPropsToLoad[0] = false;
					// Wakes the sleeping UI thread so the wait loop below notices the cleared
					// flag.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
						}
					});
				}
				return Status.OK_STATUS;
			}
		};
		propertyLoadJob.schedule();
		
		while (waitingForPropsToLoad[0]) {
			if (!d.isDisposed()) {
				if (!d.readAndDispatch()) {
					d.sleep();
				}
			} else {
				break;
			}
		}
		// A property load failure shows an error over the progress dialog and ends the launcher;
		// no profile scan or wizard follows.
		if (loadPropertiesFailed[0]) {
			String errorTitle = PulseClientProperties.getProperty("com.privavik.pulse.client.failure.loading.properties.title", "Failure contacting Pulse server");
			String errorMessage = PulseClientProperties.getProperty("com.privavik.pulse.client.failure.loading.properties.message", "Unable to proceed as errors occurred contacting the Pulse server; try again later.");
			MessageDialog.openError(dialog.getShell(), errorTitle, errorMessage);
			return EXIT_OK;
		}
		if (monitor.isCanceled()) {
			return EXIT_OK;
		}
		
		ValidateRegisteredProfiles.scan(monitor.newChild(1));
		
		String productName = PropertyServices.getStringProperty(
				"com.privavik.pulse.launcher.application.name", defaultScope, DeploymentDefaults.getProductName());
		// After an update check, the display name falls back to the product default instead of the
		// configured launcher name.
		if (!updateCheck && productName != null) {
			Display.setAppName(productName);
		} else {
			Display.setAppName(DeploymentDefaults.getProductName());
		}
		
		// On the bypass path, or when the provisioner found none, the profile is looked up in the
		// registry by its pulse.install.profile marker.
		if (launcherProfile == null) {
			launcherProfile = getLauncherProfile();
		}
		
		if (launcherProfile==null) {
			logger.severe("Could not find launcher profile."); //$NON-NLS-1$
		} else {
			// Shortcut creation failures are logged only, so a broken shortcut never blocks the
			// launch.
			try {
				LauncherShortcutFactory factory = new LauncherShortcutFactory();
				factory.createExplorerShortcuts(launcherProfile, defaultScope);
			} catch (Throwable ex) {
				logger.log(Level.SEVERE, "Could not create explorer shortcut.", ex);
			}
		}
		
		// In silent explorer mode the run ends here, after services, properties and shortcuts are
		// in place but before any wizard opens.
		if ("true".equals(System.getProperty("com.privavik.installer.explorer.silent"))) {
			return EXIT_OK;
		}
		
		if (monitor.isCanceled()) {
			return EXIT_OK;
		}
		monitor.worked(3);
		
		// Start state priority: -edit, then an invite, then a configured direct install, then the
		// hidden-explorer lock, and finally a normal explore launch. Any path that leaves
		// explorerState null ends the run.
		InitialState initialState = LauncherFlowFactory.initialize(new HashMap<>(), defaultScope);
		State explorerState = null;
		if (edit) {
			explorerState = getOpenInExplorerState(filename, initialState, defaultScope);
		} else if (acceptInvite) { //If there is an invite, accept it
			if (inviteFile != null) {
				explorerState = getInviteInstallState(inviteID, inviteFile, initialState, defaultScope);
			} else {
				StartAcceptInviteTransition transition = (StartAcceptInviteTransition)initialState.viaStartAcceptInvite();
				transition.setInviteID(inviteID);
				transition.setHasShowWelcome(false);
				explorerState = transition.transition(new NullProgressMonitor());
			}
		} else {
			try {
				// A direct install needs the associated blueprint property; it becomes the profile
				// id of the direct-install transition.
				boolean directInstallFromInstaller = PropertyServices.getBooleanProperty("com.privavik.pulse.installer.bypass.explorer.direct.install", defaultScope, false);
				if (directInstallFromInstaller) {
					StartDirectInstallLaunchTransition t = (StartDirectInstallLaunchTransition) initialState.viaStartDirectInstallLaunch();
					t.setDirectFromInstaller(true);
					String associatedBlueprint = PropertyServices.getStringProperty("com.privavik.pulse.installer.associated.blueprint", defaultScope, null);
					if (associatedBlueprint == null) {
						throw new IllegalStateException("missing required property com.privavik.pulse.installer.associated.blueprint");
					}
					t.setProfileID(associatedBlueprint); 
					explorerState = t.transition(new NullProgressMonitor());
				}
				else {
					String launchHidden = PulseClientProperties.getProperty("com.privavik.pulse.client.pulse.explorer.hidden.lock", "false");
					// When the explorer is locked as hidden, only an error is shown and
					// explorerState stays null, so the run ends below.
					if ("true".equalsIgnoreCase(launchHidden)) {
						String errorMessage = PulseClientProperties.getProperty("com.privavik.pulse.client.pulse.explorer.hidden.message", "Pulse Explorer access is disallowed.");
						MessageDialog.openError(dialog.getShell(), "Pulse Explorer access is disallowed.", errorMessage);
					} else {
						StartExploreLaunchTransition transition = (StartExploreLaunchTransition) initialState.viaStartExploreLaunch();
						boolean offline = PulseServices.getInstance().isOffline();
						transition.setOffline(offline);
						explorerState = transition.transition(new NullProgressMonitor());
					}
				}
			} catch (InvalidPreAuthConfigurationException e) {
				// An invalid pre-authentication setup stops the launcher after telling the user;
				// no wizard is shown.
				MessageDialog.openError(null, "Error", "The pre-authentication configuration is invalid.\n\nPlease see the error log for more details.");
				return EXIT_OK;
			}
		} 
		
		if (explorerState == null) {
			return EXIT_OK;
		}
		
		monitor.worked(2);
		context.applicationRunning();
		LauncherFlowWizard wizard = new LauncherFlowWizard(explorerState);
		// The subclass brands the wizard shell with the configured title and icons. It also
		// deletes the invite data file the first time the shell is activated.
		DynamicWizardDialog launcherDialog = new DynamicWizardDialog(null, wizard) {
			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setText(PropertyServices.getStringProperty(
						"com.privavik.pulse.launcher.dialog.title", fDefaultScope,
						DeploymentDefaults.getProductName()));
				shell.setImages(LauncherUIActivator.getDialogIcons(fDefaultScope));
				shell.addListener(SWT.Activate, new Listener() {
					public void handleEvent(Event event) {
						if (inviteDataFile != null && inviteDataFile.exists()) {
							inviteDataFile.delete();
							inviteDataFile = null;
						}
					}
				});
			}
		};
		// Both values are null unless an invite data file supplied them.
		launcherDialog.setWizardLocation(launcherLocation);
		launcherDialog.setWizardSize(launcherSize);
		FormToolkit toolkit = new FormToolkit(d); // created before the wizard shell opens
		// open() blocks until the wizard closes, which is why the toolkit can be disposed right
		// after it returns.
		launcherDialog.setBlockOnOpen(true);

		// On macOS, the first Close event on the display is vetoed. That handler then adds a
		// second listener, which vetoes every later Close event as well.
		if("macosx".equals(Platform.getOS())) {
			d.addListener(SWT.Close, new Listener() {
				public void handleEvent(Event event) {
					event.doit = false;
					try {
						d.addListener(SWT.Close, new Listener() {
							public void handleEvent(Event event) {
								event.doit = false;
							}
						});
					} catch (Throwable t) {
						// ignore
					}
				}
			});
		}
		
		
		// The progress dialog's shell is closed before the wizard opens, so only the wizard is
		// visible.
		Shell shell = dialog.getShell();
		if (shell!=null && !shell.isDisposed()) {
			shell.close();
		}
		
		launcherDialog.open();
		toolkit.dispose();
		
		return EXIT_OK;
	}

    // Only the exact architecture strings x86_64 and ia64 count as 64-bit; every other value, null
    // included, returns false.
    private boolean is64bitArch() {
    	String arch = Platform.getOSArch();
    	if ("x86_64".equals(arch)) {
    		return true;
    	} else if ("ia64".equals(arch)) {
    		return true;
    	}
		return false;
	}

	// Scans the raw application arguments for an exact --netconfig; a null context or missing
	// argument array gives false.
	private boolean hasNetConfArg(IApplicationContext context) {
		if (context == null) {
			return false;
		}
		String[] arguments = (String[])context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		if (arguments != null) {
			for (String argument : arguments) {
				if ("--netconfig".equals(argument)) {
					return true;
				}
			}
		}
		return false;
	}

	// The hook is registered only when the cleanup property is set and its directory exists at
	// startup. At JVM shutdown it closes the offline bundle service and deletes the directory.
	// Anything that survives the recursive delete is queued for later deletion.
	private void registerTemporaryFileCleanup() {
		if (System.getProperty("com.privavik.pulse.instaler.cleanup.temporary.directory") != null) {
			final File cleanupLocation = new File(System.getProperty("com.privavik.pulse.instaler.cleanup.temporary.directory"));
			if (cleanupLocation.exists()) {
				Runtime.getRuntime().addShutdownHook(
						new Thread() {
							public void run() {
								OfflineInstallerBundleService.getInstance().close();
								FileUtils.recursiveDelete(cleanupLocation);
								if (cleanupLocation.exists()) {
									FileUtils.queueRecursiveForDelete(cleanupLocation);
								}
							}
						}
				);				
			}
		}
	}

	// Fails fast when the JVM's maximum heap is below threshold percent of the -Xmx in the
	// launcher ini. With 1024 MB configured and threshold 90, a max heap under 966,367,641 bytes
	// fails. Otherwise it allocates 10 MiB chunks, stopping early once total heap passes threshold
	// percent of the max heap or the chunk would reach it. A timeout or allocation error also
	// fails. On failure the user chooses Yes (true) or No (false) in a dialog opened through
	// syncExec.
	protected boolean checkMemory(PropertyScope scope, IProgressMonitor monitor) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		// The ini file is named after the launcher-name property from the system-override scope
		// plus ".ini", inside the actual launcher base directory.
		File iniFile = new File(PulseClientPaths.getInstance().getActualLauncherBaseDirectory(), PropertyServices.getStringProperty(
	    		"com.privavik.pulse.installer.definition.launcher.name", new SystemOverrideScope()) + ".ini"); //$NON-NLS-1$
    
		long configured = -1L;

		if (iniFile.exists()) {
			/* the configured amount to determine if it is lower than the actual amount configured */
			configured = getConfiguredMemory(iniFile);
			logger.info("Configured maximum memory in ini file (-Xmx): " + configured); //$NON-NLS-1$
		} else {
			logger.info("Memory check: Pulse ini file does not exist"); //$NON-NLS-1$
		}
		
		long maxAvailable = Runtime.getRuntime().maxMemory();
		logger.info("Maximum memory in JVM (-Xmx): " + maxAvailable); //$NON-NLS-1$
		int timeout = PropertyServices.getIntegerProperty(
				"com.privavik.pulse.client.max.memory.check.timeout", new SystemOverrideScope(), 15000); //$NON-NLS-1$
		logger.info("Memory check timeout: " + timeout + " milliseconds");  //$NON-NLS-1$ //$NON-NLS-2$
		int threshold = PropertyServices.getIntegerProperty(
				"com.privavik.pulse.client.max.memory.warning.threshold", new SystemOverrideScope(), 90); //$NON-NLS-1$
		logger.info("Memory check threshold: " + threshold + "%");  //$NON-NLS-1$ //$NON-NLS-2$

		boolean exceededThreshold = false;
		int chunkSize = 1024 * 1024 * 10;

		long beginTime = System.currentTimeMillis();
        // A configured value of -1 (ini missing or unparsable) skips the ini comparison and leaves
        // only the allocation probe.
        if (configured > 0) {
        	if (maxAvailable < (configured * threshold / 100)) {
        		exceededThreshold = true;
        	}
        }

    	if (!exceededThreshold) {
    		long currentTime = System.currentTimeMillis();
    		long maximumThreshold = maxAvailable * threshold / 100;
    		long endTime = currentTime + timeout;
	        
	        // One slot per whole 10 MiB chunk of max heap; a 1 GiB heap gives 1073741824 /
	        // 10485760 = 102 chunks, plus one extra monitor unit.
	        byte[][] chunks = new byte[(int) (maxAvailable / chunkSize)][];
	        try {
	        	/* incremental estimate */
	        	monitor.beginTask(DelegatingPropertyService.getInstance().getStringProperty(
	        			"com.privavik.pulse.launcher.check.environment.label", 
	        			"Checking environment..."), chunks.length + 1);
	        	int i;
		        try {
			        for (i = 0; i < chunks.length; i++) {
			        	if (System.currentTimeMillis() > endTime) {
			        		// the check should not take more than N seconds
			        		exceededThreshold = true;
			        		logger.info("Memory check failed because of time out"); //$NON-NLS-1$
			        		break;
			        	}
			        	long totalMemory = Runtime.getRuntime().totalMemory();
			        	// Allocation continues only while the committed heap is within the
			        	// threshold and one more chunk still fits under the max heap. Reaching
			        	// that limit ends the loop without failing the check.
			        	if (totalMemory <= maximumThreshold && totalMemory + chunkSize < maxAvailable) {
			        		chunks[i] = new byte[chunkSize];
				        	monitor.worked(1);
			        	} else {
			        		break;
			        	}
			        }
		        } catch (Throwable t) {
		        	exceededThreshold = true;
		        	logger.log(Level.INFO, "Memory checked failed with exception", t); //$NON-NLS-1$
		        }
		        // Drops the probe arrays and asks for a collection so the probed memory can be
		        // reclaimed before the launcher continues.
		        chunks = null;
		        System.gc();
	        } finally {
	        	monitor.done();
	        }
	    }

        long endTime = System.currentTimeMillis();
        logger.info("Memory check took " + (endTime-beginTime) + " milliseconds to complete");  //$NON-NLS-1$ //$NON-NLS-2$
    	if (exceededThreshold) {
			final String title = PropertyServices.getStringProperty(
					"com.privavik.pulse.client.max.memory.warning.title", new SystemOverrideScope(), "Maximum Available Memory Is Low"); //$NON-NLS-1$
			final String message = PropertyServices.getStringProperty(
					"com.privavik.pulse.client.max.memory.warning.message", new SystemOverrideScope(), "The maximum memory available for Pulse to run is lower than the configured amount.  This can cause memory problems while running the Explorer.  Shutting down some programs can help with this.\n\nAre you sure you want to start the Explorer anyway?"); //$NON-NLS-1$
	   		final Image image = LauncherUIActivator.getImage(scope, "com.privavik.pulse.client.image.pulse.branding.16");
	   		final int[] answer = new int[1];
    		Display.getDefault().syncExec(new Runnable() {
    			public void run() {
    				MessageDialog dialog = new MessageDialog(Display.getDefault().getActiveShell(), 
    					title, image, message, MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0);
    				answer[0] = dialog.open();
    			}
    		});
	    	// Index 0 is the Yes button, so only Yes accepts the low-memory state; No or closing
	    	// the dialog refuses it.
	    	if (answer[0] == 0) {
	    		//yes
	    		return true;
	    	} else {
	    		//no
	    		return false;
	    	}
       	}
    	logger.info("Memory check passed"); //$NON-NLS-1$
    	return true;
    }
	
    // Returns the first -Xmx line's value in bytes, or -1 if the file cannot be read or no value
    // parses. The last character is dropped as the unit and the number is taken as megabytes,
    // multiplied by 1024 for a "g" suffix. "-Xmx512m" gives 512 * 1024 * 1024 = 536870912;
    // "-Xmx2g" gives 2048 MB = 2147483648.
    private long getConfiguredMemory(File iniFile) {
		long configured = -1L;
		BufferedReader reader = null;

		try {
            reader = new BufferedReader(new FileReader(iniFile));
            String line = reader.readLine();
            while (line != null) {
                line = line.trim();
                if (line.toLowerCase().startsWith("-xmx")) { //$NON-NLS-1$
                	try {
                		configured = Long.parseLong(line.substring(4, line.length() - 1));
                		if (line.toLowerCase().endsWith("g")) //$NON-NLS-1$
                			configured *= 1024;
                	} catch (NumberFormatException e) {
                		//ignore
                	}
                	// Only the first -Xmx line is considered, even when its number does not parse.
                	break;
                }
                line = reader.readLine();
            }
		} catch (FileNotFoundException e) {
			logger.log(Level.INFO, "Memory check: could not find INI file", e); //$NON-NLS-1$
		} catch (IOException e) { 
			logger.log(Level.INFO, "Memory check: could not read INI file", e); //$NON-NLS-1$
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					//ignore
				}
            }
		}
		if (configured > 0) {
			configured = configured * 1024 * 1024;
		}
		return configured;
	}
    
	
	// Builds the uninstall wizard for one registered profile. The scope is derived from the
	// profile: "rb-12" gives RealmBlueprintScope(12), "rmb-34" gives
	// RealmMemberBlueprintScope(34). A branded installer id overrides both, and the default scope
	// is used when no profile is found. Server access is disabled before any lookup.
	private Integer uninstallProfile(String id, IApplicationContext context, PropertyScope defaultScope) throws Exception {
		PropertyScope scope = defaultScope;
		
		if (!PulseServices.isInitialized()) {
			PulseServices.initialize(new UninstallerInitializationCallback());
		}
		
		PropertyServices.disableServerAccess();
		
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		
		IProfile profile = registry.getProfile(id);
		
		if (profile!=null) {
			// apply branding
			String branding = profile.getProperty("com.privavik.pulse.client.branding.product");
			if (branding==null) {
				branding = profile.getProperty("pulse.branding.product");	
			}
			if (branding!=null && branding.length()>0) {
				System.setProperty("com.privavik.pulse.client.branding.product", branding);
			}
			
			String blueprintId = profile.getProperty("pulse.blueprintid");
			if (blueprintId.startsWith("rb-")) {
				String[] split = blueprintId.split("-");
				scope = new RealmBlueprintScope(Integer.parseInt(split[1]));
			} else if (blueprintId.startsWith("rmb-")) {
				scope = new RealmMemberBlueprintScope(Integer.parseInt(blueprintId.substring(4)));
			}
			
			if (profile.getProperty("com.privavik.pulse.installer.branded.installer.id")!=null) {
				scope = new InstallerScope(profile.getProperty("com.privavik.pulse.installer.branded.installer.id"));
			}
			
			// A language in the profile's merged blueprint properties is applied to both property
			// services before the uninstaller text is looked up.
			ClientBlueprint bp = ClientBlueprintServices.getBlueprint(profile, new NullProgressMonitor());
			if (bp!=null) {
				ClientBlueprintProperties spec = bp.getMergedRequirement(ClientBlueprintProperties.class);
				if (spec!=null) {
					String lang = spec.getLanguage();
					if (lang!=null) {
						PulseClientProperties.setLanguage(lang);
						PropertyServices.setLanguage(lang);
					}
				}
			}
		}
		
		Display.setAppName(PropertyServices.getStringProperty(
				"com.privavik.pulse.launcher.uninstaller.application.name",
				scope, DeploymentDefaults.getProductName()+" Uninstaller"));
		State state = null;
		
		StartUninstallProfileTransition transition = (StartUninstallProfileTransition) LauncherFlowFactory.initialize(new HashMap<>(), scope).viaStartUninstallProfile();
		// The profile may be null here when the id is not in the registry; it is passed to the
		// transition as is.
		transition.setInstalledProfile(profile);
		state = transition.transition(new NullProgressMonitor());
				
		context.applicationRunning();
		LauncherFlowWizard wizard = new LauncherFlowWizard(state);
		// A separate final copy is needed because the anonymous dialog subclass captures it.
		PropertyScope finalScope = scope;
		wizard.setWindowTitle(PropertyServices.getStringProperty(
				"com.privavik.pulse.launcher.uninstaller.dialog.title",
				finalScope, DeploymentDefaults.getProductName()+" Uninstaller"));
		DynamicWizardDialog dialog = new DynamicWizardDialog(null, wizard) {
			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setText(PropertyServices.getStringProperty(
						"com.privavik.pulse.launcher.uninstaller.dialog.title",
						finalScope, DeploymentDefaults.getProductName()+" Uninstaller"));
				shell.setImages(LauncherUIActivator.getDialogIcons(finalScope));
			}
		};
		dialog.setBlockOnOpen(true);
		dialog.open();
		return EXIT_OK;
	}

	// Same as the profile uninstall, but always uses the default scope and the uninstall-Pulse
	// transition, with no profile lookup.
	private Integer uninstallPulse(IApplicationContext context, PropertyScope defaultScope) throws Exception {
		if (!PulseServices.isInitialized()) {
			PulseServices.initialize(new UninstallerInitializationCallback());
		}

		PropertyServices.disableServerAccess();
		
		PropertyScope scope = defaultScope;
		
		Display.setAppName(PropertyServices.getStringProperty(
				"com.privavik.pulse.launcher.uninstaller.application.name",
				scope, DeploymentDefaults.getProductName()+" Uninstaller"));
		State state = null;
		
		state = LauncherFlowFactory.initialize(new HashMap<>(), scope).viaStartUninstallPulse()
				.transition(new NullProgressMonitor());
				
		context.applicationRunning();
		
		LauncherFlowWizard wizard = new LauncherFlowWizard(state);
		wizard.setWindowTitle(PropertyServices.getStringProperty(
				"com.privavik.pulse.launcher.uninstaller.dialog.title",
				scope, DeploymentDefaults.getProductName()+" Uninstaller"));
		DynamicWizardDialog dialog = new DynamicWizardDialog(null, wizard) {
			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setText(PropertyServices.getStringProperty(
						"com.privavik.pulse.launcher.uninstaller.dialog.title",
						scope, DeploymentDefaults.getProductName()+" Uninstaller"));
				shell.setImages(LauncherUIActivator.getDialogIcons(scope));
			}
		};
		dialog.setBlockOnOpen(true);
		dialog.open();
		return EXIT_OK;
	}
	
	public void stop() {
	}

	// Creates lastupdate.flag if missing and stamps it with the current time; a failed create is
	// ignored and no stamp is written.
	private void updateLastUpdateTimestamp() {
		File directory = PulseClientPaths.getInstance().getConfigurationDirectory();
		
		File timestamp = new File(directory, "lastupdate.flag");
		if (!timestamp.exists()) {
			try {
				timestamp.createNewFile();
			} catch (IOException e) {
			}
		}		
		if (timestamp.exists()) {
			timestamp.setLastModified(System.currentTimeMillis());
		}
	}

	// True when lastupdate.flag was modified within six seconds in either direction. A stamp 4,000
	// ms old gives delta 4000 < 6000, which is true; abs also covers a clock that moved backwards.
	private boolean isTooRecentSinceLastUpdate() {
		File directory = PulseClientPaths.getInstance().getConfigurationDirectory();
		
		File timestamp = new File(directory, "lastupdate.flag");
		if (timestamp.exists()) {
			long delta = Math.abs(System.currentTimeMillis() - timestamp.lastModified());
			if (delta < 1000 * 6) {
				return true;
			}
		}		
		return false;
	}
	
	// Loads the invite data file, starts the provisioning bundle, checks that the file's invite.id
	// matches, then runs the accept-invite transition with its credentials, realm member blueprint
	// id, welcome flag and wizard bounds. Each failure shows an error and returns null, which ends
	// the launcher. The file is kept in inviteDataFile for deletion when the wizard shell
	// activates.
	private State getInviteInstallState(String inviteID, String fileName, InitialState initialState, PropertyScope scope) {
		//Load the file
		inviteDataFile = new File(fileName);
		Properties invitePropertes = null;
		try {
			invitePropertes = getProperties(inviteDataFile);
		} catch (Exception e) {
			Logger.getLogger(LauncherApplication.class.getName()).log(Level.SEVERE, "Could not install from invite.", e);
			MessageDialog.openError(null, "Could Not Install Profile", "Could not install profile due to an unexpected error.  See log for details.");
			return null;
		}	


		try {
			Bundle b = Platform.getBundle("com.privavik.pulse2.client.common.provisioning");
			b.start(Bundle.START_TRANSIENT);
		} catch (BundleException e) {
			MessageDialog.openError(null, "Could Not Install Profile", 
					"The necessary services to install the profile could not be initialized; please try again.");
			return null;
		}
		
		//Make sure the file contents match the invite and get other properties.
		if (!inviteID.equals(invitePropertes.getProperty("invite.id"))) {
			 MessageDialog.openError(null, "Could Not Install Profile", 
					 "The invite does not match the invite on the system.");
			 return null;
		}
		String credentials = invitePropertes.getProperty("credentials");
		if (credentials == null) {
			// Credentials missing from the invite file fall back to the system-override scope
			// value, which may also be null.
			credentials = PropertyServices.getProperty("com.privavik.pulse.client.credentials", new SystemOverrideScope(), null);
		}
		String realmBlueprintID = invitePropertes.getProperty("realm.member.blueprint.id");
		String hasShownWelcome = invitePropertes.getProperty("has.shown.welcome");
		String wizardX = invitePropertes.getProperty("wizard.x");
		String wizardY = invitePropertes.getProperty("wizard.y");
		// Missing or non-numeric bounds become -1 through getIntValue, so a file without wizard
		// keys yields (-1, -1) for both points.
		launcherLocation = new Point(getIntValue(wizardX), getIntValue(wizardY));
		String wizardWidth = invitePropertes.getProperty("wizard.width");
		String wizardHeight = invitePropertes.getProperty("wizard.height");
		launcherSize = new Point(getIntValue(wizardWidth), getIntValue(wizardHeight));
		try {
			StartAcceptInviteTransition transition = (StartAcceptInviteTransition)initialState.viaStartAcceptInvite();
			transition.setInviteID(inviteID);
			transition.setCredentialsString(credentials);
			transition.setRmbID(realmBlueprintID);
			transition.setHasShowWelcome(Boolean.parseBoolean(hasShownWelcome));
			return transition.transition(new NullProgressMonitor());
		} catch (TransitionFailedException e) {
			Logger.getLogger(LauncherApplication.class.getName()).log(Level.SEVERE, "Could not open the explorer.", e);
			MessageDialog.openError(null, "Could Not Open Explorer", 
					PropertyServices.getStringProperty("com.privavik.pulse.explorer.open.explorer.unexpected.failure", scope, 
							"Pulse could not open the explorer due to an unexpected error.  Please check the log file."));
			return null;
		}
	}
	// Returns -1 for null or unparsable input, since Integer.parseInt throws NumberFormatException
	// for both.
	private int getIntValue(String value) {
		int result = -1;
		try {
			result = Integer.parseInt(value);
		} catch (NumberFormatException e) {
		}
		return result;
	}

	// Reads a properties file given as a URL string for the -edit launch. Blueprint id and
	// credentials come from the file or fall back to the system-override scope. Credentials go
	// into the Maynstall session under "_credentials" before the explore transition opens that
	// profile. Errors show a dialog and return null.
	private State getOpenInExplorerState(String filename, InitialState initialState, PropertyScope scope) {
		
		Properties properties = null;
		try {
			properties = getProperties(filename);
		} catch (Exception e) {
			Logger.getLogger(LauncherApplication.class.getName()).log(Level.SEVERE, "Could not open the explorer.", e);
			MessageDialog.openError(null, "Could Not Open Explorer", 
					PropertyServices.getStringProperty("com.privavik.pulse.explorer.open.explorer.unexpected.failure", scope, 
							"Pulse could not open the explorer due to an unexpected error.  Please check the log file."));
			return null;
		}

		try {
			Bundle b = Platform.getBundle("com.privavik.pulse2.client.common.provisioning");
			b.start(Bundle.START_TRANSIENT);
		} catch (BundleException e) {
			MessageDialog.openError(null, "Could Not Open Explorer", 
					"The necessary services to open the Explorer could not be initialized; please try again.");
			return null;
		}
		
		String profileID = properties.getProperty("com.privavik.pulse.client.blueprint.id");
		if (profileID == null) {
			profileID = PropertyServices.getProperty("com.privavik.pulse.client.blueprint.id", new SystemOverrideScope(), null);
		}
		String credentials = properties.getProperty("com.privavik.pulse.client.credentials");
		if (credentials == null) {
			credentials = PropertyServices.getProperty("com.privavik.pulse.client.credentials", new SystemOverrideScope(), null);
		}
		MaynstallActionServices.getInstance().getSession().put("_credentials", credentials);
		try {
			StartExploreLaunchTransition transition = (StartExploreLaunchTransition) initialState.viaStartExploreLaunch();
			transition.setProfileID(profileID);
			return transition.transition(new NullProgressMonitor());
		} catch (TransitionFailedException e) {
			Logger.getLogger(LauncherApplication.class.getName()).log(Level.SEVERE, "Could not open the explorer.", e);
			MessageDialog.openError(null, "Could Not Open Explorer", 
					PropertyServices.getStringProperty("com.privavik.pulse.explorer.open.explorer.unexpected.failure", scope, 
							"Pulse could not open the explorer due to an unexpected error.  Please check the log file."));
			return null;
		}		
	}
	
	// Null or empty names give empty properties. Otherwise the name must be a URL: a malformed one
	// throws to the caller. A URL that cannot become a file URI falls back to its path component.
	// The cast holds because the File overload always returns a SortedProperties.
	private Properties getProperties(String filename) throws Exception {
		SortedProperties results = new SortedProperties();
		if (filename != null && filename.length() > 0) {
			URL url = new URL(filename);
			File urlFile;
			try {
				urlFile = new File(url.toURI());
			} catch (URISyntaxException | IllegalArgumentException e) {
				urlFile = new File(url.getPath());
			}
			results = (SortedProperties) getProperties(urlFile);
		}
		return results;
	}

	// A null or nonexistent file yields empty sorted properties rather than an error; read errors
	// propagate after the stream is closed.
	private Properties getProperties(File file) throws Exception {
		Properties results = new SortedProperties();
		
		if (file != null && file.exists()) {
			FileInputStream stream = new FileInputStream(file);
			
			try {
				results.load(new BufferedInputStream(stream));
			} finally {
				stream.close();
			}
		}
		
		return results;
	}
	
	// Returns the first registered profile whose pulse.install.profile property is exactly "true",
	// or null when the registry or its profiles are unavailable or none match.
	public IProfile getLauncherProfile() {
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		if (registry!=null) {
			IProfile[] profiles = registry.getProfiles();
			if (profiles!=null) {
				for(IProfile p : profiles) {
					if ("true".equals(p.getProperty("pulse.install.profile"))) {
						return p;
					}
				}
			}
		}
		return null;
	}
}
