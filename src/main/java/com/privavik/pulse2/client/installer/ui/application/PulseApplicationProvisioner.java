/*
 * Updates the launcher's own p2 profile in a background job. `install` resets the shared flags and
 * schedules a job that calls `update`. `update` finds or registers the launcher profile, loads the
 * update site into both repository managers, and picks, for each user-visible root unit, the
 * highest newer candidate. Unless the call is check-only or the user declines, it then plans and
 * performs the replacement. Callers poll `isRunning` and then read `getReturnValue`. `initialize`
 * must run before `install`, because `update` reads the definition it builds.
 */
package com.privavik.pulse2.client.installer.ui.application;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.model.BrandingServices;
import com.privavik.pulse2.client.installer.ui.dialog.ProgressMonitorDialog;
import com.privavik.pulse2.client.launcher.ui.product.LauncherImageSupplier;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.engine.query.UserVisibleRootQuery;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Drives the launcher's own installation: the start-up progress window and the self-update of the launcher's p2
 * profile from the launcher's update site.
 */
public class PulseApplicationProvisioner {

	public static final String UPDATE_SITE_PROPERTY = "com.privavik.pulse.launcher.update.site"; //$NON-NLS-1$
	/**
	 * A profile whose value for this key parses as true counts as the launcher's;
	 * `registerLauncherProfile` sets it to true.
	 */
	public static final String LAUNCHER_PROFILE_PROPERTY = "pulse.install.profile"; //$NON-NLS-1$
	private static final String PLUGIN_ID = "com.privavik.pulse2.client.launcher.ui"; //$NON-NLS-1$
	private static final Logger LOGGER = Logger.getLogger(PulseApplicationProvisioner.class.getName());

	/**
	 * Stays null until `setSharedInstance` is called.
	 */
	private static PulseApplicationProvisioner sharedInstance;

	/** What is being provisioned: the product, the launcher's p2 profile id and its update site. */
	public static class Definition {
		private final String productID;
		private final String launcherProfileID;
		private final URI updateSite;

		public Definition(String productID, String launcherProfileID, URI updateSite) {
			this.productID = productID;
			this.launcherProfileID = launcherProfileID;
			this.updateSite = updateSite;
		}

		public String getProductID() {
			return productID;
		}

		public String getLauncherProfileID() {
			return launcherProfileID;
		}

		/** The launcher's update site, or null when none is configured. */
		public URI getUpdateSite() {
			return updateSite;
		}
	}

	/**
	 * Null until `initialize`, and `update` dereferences it.
	 */
	private Definition definition;
	private ProgressMonitorDialog dialog;
	private IProfile launcherProfile;
	/**
	 * Volatile because the job thread writes these two fields while another thread polls them.
	 */
	private volatile boolean running;
	private volatile Object returnValue = IApplication.EXIT_OK;

	public static PulseApplicationProvisioner getSharedInstance() {
		return sharedInstance;
	}

	public static void setSharedInstance(PulseApplicationProvisioner instance) {
		sharedInstance = instance;
	}

	public void initialize(IApplicationContext applicationContext) {
		String site = PulseClientProperties.getProperty(UPDATE_SITE_PROPERTY, null);
		URI siteURI = null;
		if (site != null && !site.trim().isEmpty()) {
			siteURI = site.trim().indexOf(':') > 1 ? URI.create(site.trim()) : new File(site.trim()).getAbsoluteFile().toURI(); //$NON-NLS-1$
		}
		// This id is used when registering the profile, and it is preferred when several profiles
		// carry the launcher property.
		definition = new Definition(BrandingServices.getProductId(), "pulse.launcher", siteURI); //$NON-NLS-1$
	}

	public Definition getDefinition() {
		return definition;
	}

	/** Opens the start-up progress window (on the display's thread). */
	public void showDialog(String title, LauncherImageSupplier images) {
		dialog = new ProgressMonitorDialog(Display.getDefault());
		dialog.open(title, images.getShellImages(), images.getImage());
	}

	public ProgressMonitorDialog getDialog() {
		return dialog;
	}

	public boolean isRunning() {
		return running;
	}

	/** EXIT_OK, or EXIT_RESTART once newer launcher units were installed. */
	public Object getReturnValue() {
		return returnValue;
	}

	/** The launcher's own p2 profile found (or registered) by the last {@link #install}, or null. */
	public IProfile getLauncherProfile() {
		return launcherProfile;
	}

	/**
	 * Checks in a job whether the launcher's update site has newer versions of the launcher profile's root units
	 * and installs them. Poll {@link #isRunning()}; the result is {@link #getReturnValue()}.
	 *
	 * @param confirm ask the user before installing newer versions
	 * @param showErrors show a failure in a message box titled errorTitle (it is always logged)
	 * @param checkOnly only log the newer versions found, install nothing
	 */
	public void install(String name, final String errorTitle, final IProgressMonitor monitor, final boolean confirm,
			final boolean showErrors, final boolean checkOnly) {
		// Both flags are reset before scheduling, so a poll right after this call already sees a
		// running check with no stale result.
		running = true;
		returnValue = IApplication.EXIT_OK;
		// This is null off the UI thread; then no error box is shown and a requested confirmation
		// counts as declined.
		final Display display = Display.getCurrent();
		Job job = new Job(name) {
			protected IStatus run(IProgressMonitor jobMonitor) {
				try {
					// The result is assigned only on success; after a failure it stays EXIT_OK.
					returnValue = update(monitor, display, confirm, checkOnly);
				} catch (ProvisionException | RuntimeException e) {
					// a site that cannot be read is reported by its message; anything else with its trace
					IStatus status = e instanceof ProvisionException ? ((ProvisionException) e).getStatus()
							: new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(e.getMessage()), e);
					LOGGER.log(Level.SEVERE, errorTitle + ": " + status.getMessage(), //$NON-NLS-1$
							e instanceof ProvisionException ? null : e);
					if (showErrors && display != null) {
						display.syncExec(() -> MessageDialog.openError(null, errorTitle, status.getMessage()));
					}
				} finally {
					running = false;
					if (display != null && !display.isDisposed()) {
						// Wakes a UI loop sleeping in `readAndDispatch`, so it re-checks
						// `isRunning` without waiting for another event.
						display.wake();
					}
				}
				// The job always ends OK because failures are already logged and shown above.
				return Status.OK_STATUS;
			}
		};
		// A system job does not appear in the workbench's progress views.
		job.setSystem(true);
		job.schedule();
	}

	private Object update(IProgressMonitor monitor, Display display, boolean confirm, boolean checkOnly)
			throws ProvisionException {
		// The 100 ticks go 20 to metadata loading, 10 to artifact loading and 5 to the root query;
		// the last 60 go 20 to planning and 40 to the engine.
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		launcherProfile = findLauncherProfile(registry);
		if (launcherProfile == null) {
			// Registration happens even when no update site is set, so a profile exists after
			// every run.
			launcherProfile = registerLauncherProfile(registry);
		}
		URI site = definition.getUpdateSite();
		if (site == null) {
			LOGGER.info("No launcher update check: no update site (" + UPDATE_SITE_PROPERTY + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			return IApplication.EXIT_OK;
		}
		// Both managers load the site before the planner and engine use it; a site that cannot be
		// read throws a ProvisionException to the job.
		IMetadataRepository repository = P2Provider.service(IMetadataRepositoryManager.class).loadRepository(site,
				progress.split(20));
		P2Provider.service(IArtifactRepositoryManager.class).loadRepository(site, progress.split(10));
		ProvisioningContext provisioningContext = new ProvisioningContext(P2Provider.service(IProvisioningAgent.class));
		provisioningContext.setMetadataRepositories(site);
		provisioningContext.setArtifactRepositories(site);
		IPlanner planner = P2Provider.service(IPlanner.class);

		Map<IInstallableUnit, IInstallableUnit> updates = new HashMap<>();
		// Candidates for each root come from the site's latest unit with the same id and from the
		// planner's updates.
		for (IInstallableUnit root : launcherProfile.query(new UserVisibleRootQuery(), progress.split(5))) {
			IInstallableUnit newest = null;
			Iterable<IInstallableUnit> sameID = repository
					.query(QueryUtil.createLatestQuery(QueryUtil.createIUQuery(root.getId())), null);
			for (Iterable<IInstallableUnit> found : List.of(sameID,
					planner.updatesFor(root, provisioningContext, null))) {
				for (IInstallableUnit candidate : found) {
					// A candidate with another id counts as newer whatever its version; one with
					// the same id needs a higher version. Example: root a 1.0, site gives a 1.2,
					// planner gives b 0.5. Both count as newer, and a 1.2 wins on version.
					boolean newer = !candidate.getId().equals(root.getId())
							|| candidate.getVersion().compareTo(root.getVersion()) > 0;
					if (newer && (newest == null || candidate.getVersion().compareTo(newest.getVersion()) > 0)) {
						newest = candidate;
					}
				}
			}
			if (newest != null) {
				updates.put(root, newest);
			}
		}
		// The remaining 60 ticks cover planning and performing.
		progress.setWorkRemaining(60);
		if (updates.isEmpty()) {
			LOGGER.info("The launcher is up to date with " + site); //$NON-NLS-1$
			return IApplication.EXIT_OK;
		}
		LOGGER.info("Newer launcher units on " + site + ": " + updates); //$NON-NLS-1$ //$NON-NLS-2$
		// A check-only call, or a declined confirmation, returns EXIT_OK with nothing installed.
		if (checkOnly || (confirm && !confirmed(display, updates))) {
			return IApplication.EXIT_OK;
		}
		IProfileChangeRequest request = planner.createChangeRequest(launcherProfile);
		updates.forEach((installed, newer) -> {
			request.remove(installed);
			request.add(newer);
			// The replacement is marked as a root so that later UserVisibleRootQuery runs find it.
			request.setInstallableUnitProfileProperty(newer, IProfile.PROP_PROFILE_ROOT_IU, Boolean.TRUE.toString());
		});
		IProvisioningPlan plan = planner.getProvisioningPlan(request, provisioningContext, progress.split(20));
		IStatus status = plan.getStatus();
		// The engine runs only on a plan without error or cancel; warnings still proceed.
		if (status.getSeverity() != IStatus.ERROR && status.getSeverity() != IStatus.CANCEL) {
			status = P2Provider.service(IEngine.class).perform(plan, progress.split(40));
		}
		// An error or cancel from either step is wrapped and thrown, and the job logs the outer
		// message.
		if (status.getSeverity() == IStatus.ERROR || status.getSeverity() == IStatus.CANCEL) {
			MultiStatus failure = new MultiStatus(PLUGIN_ID, 0, "Could not update the launcher from " + site, null); //$NON-NLS-1$
			failure.add(status);
			throw new ProvisionException(failure);
		}
		// The profile is re-read so `getLauncherProfile` reflects the installed units.
		launcherProfile = registry.getProfile(launcherProfile.getProfileId());
		return IApplication.EXIT_RESTART;
	}

	private IProfile findLauncherProfile(IProfileRegistry registry) {
		IProfile found = null;
		for (IProfile profile : registry.getProfiles()) {
			// The result is the flagged profile with the definition's id if one exists, otherwise
			// the first flagged profile returned. A matching id replaces an earlier flagged
			// profile, but a later non-matching profile never replaces a match.
			if (Boolean.parseBoolean(profile.getProperty(LAUNCHER_PROFILE_PROPERTY))
					&& (found == null || profile.getProfileId().equals(definition.getLauncherProfileID()))) {
				found = profile;
			}
		}
		return found;
	}

	/**
	 * Records the running launcher's installation as its own p2 profile (first start of an installation that no
	 * installer registered), so that shortcuts and later updates have a profile to work on.
	 */
	private IProfile registerLauncherProfile(IProfileRegistry registry) throws ProvisionException {
		String folder = PulseClientPaths.getInstance().getActualLauncherBaseDirectory().getPath();
		Map<String, String> properties = new HashMap<>();
		properties.put(LAUNCHER_PROFILE_PROPERTY, Boolean.TRUE.toString());
		// The install folder and the cache are both the launcher's base directory.
		properties.put(IProfile.PROP_INSTALL_FOLDER, folder);
		properties.put(IProfile.PROP_CACHE, folder);
		properties.put(IProfile.PROP_NAME, definition.getProductID());
		LOGGER.info("Registering the launcher's profile " + definition.getLauncherProfileID() + " for " + folder); //$NON-NLS-1$ //$NON-NLS-2$
		return registry.addProfile(definition.getLauncherProfileID(), properties);
	}

	private boolean confirmed(Display display, Map<IInstallableUnit, IInstallableUnit> updates) {
		if (display == null) {
			// With no display nobody can be asked, so the update counts as declined.
			return false;
		}
		// The array lets the UI-thread lambda hand back the answer; `syncExec` waits, so the
		// answer is set before it is read.
		boolean[] answer = new boolean[1];
		display.syncExec(() -> answer[0] = MessageDialog.openQuestion(null, definition.getProductID(),
				"Newer versions of the launcher are available: " + updates.values() + "\nInstall them now?")); //$NON-NLS-1$ //$NON-NLS-2$
		return answer[0];
	}
}
