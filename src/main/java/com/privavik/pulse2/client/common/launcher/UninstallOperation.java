package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * Removes installed profiles: p2 uninstalls each profile's units, then its
 * install folder is deleted and the profile unregistered. Uninstalling Pulse
 * then also deletes the client's data in the configuration directory, except
 * the files of the running framework and p2 agent. On success the window
 * closes (no success state).
 */
public class UninstallOperation extends BackgroundableOperation {

	private static final String PLUGIN_ID = "com.privavik.pulse2.client.common.provisioning"; //$NON-NLS-1$
	private static final Logger LOGGER = Logger.getLogger(UninstallOperation.class.getName());

	private final List<String> profileIDs;
	private final boolean removeClientData;

	/**
	 * @param blueprint        the blueprint of the profile (shown on the page),
	 *                         or null
	 * @param profileIDs       the p2 profiles to remove
	 * @param removeClientData true: afterwards delete the client's data too
	 * @param source           the state the uninstall started from
	 */
	public UninstallOperation(ClientBlueprint blueprint, String title, String description, PropertyScope scope,
			List<String> profileIDs, boolean removeClientData, State source) {
		super(blueprint, title, description, scope, null, source);
		this.profileIDs = new ArrayList<>(profileIDs);
		this.removeClientData = removeClientData;
	}

	@Override
	public IStatus run(IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, getTitle(), profileIDs.size() * 10 + 1);
		MultiStatus problems = new MultiStatus(PLUGIN_ID, 0, getErrorMessage(), null);
		for (String id : profileIDs) {
			progress.subTask(id);
			IStatus status = uninstall(id, progress.split(10));
			if (status.getSeverity() == IStatus.CANCEL) {
				return status;
			}
			if (!status.isOK()) {
				problems.add(status);
			}
		}
		if (removeClientData) {
			if (problems.getSeverity() == IStatus.ERROR) {
				LOGGER.warning("Profiles are left; the client's data is kept"); //$NON-NLS-1$
			} else {
				deleteClientData(problems);
			}
		}
		progress.done();
		return problems.isOK() ? Status.OK_STATUS : problems;
	}

	/** Removes one profile: its units (p2 engine), its install folder, its registration. */
	private IStatus uninstall(String id, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, 10);
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		IProfile profile = registry.getProfile(id);
		if (profile == null) {
			return Status.OK_STATUS;
		}
		IPlanner planner = P2Provider.service(IPlanner.class);
		IProfileChangeRequest request = planner.createChangeRequest(profile);
		request.removeAll(profile.query(QueryUtil.createIUAnyQuery(), null).toUnmodifiableSet());
		// removal needs no repositories
		ProvisioningContext context = new ProvisioningContext(P2Provider.getAgent());
		context.setMetadataRepositories(new URI[0]);
		context.setArtifactRepositories(new URI[0]);
		IProvisioningPlan plan = planner.getProvisioningPlan(request, context, progress.split(2));
		if (plan.getStatus().getSeverity() >= IStatus.ERROR) {
			return plan.getStatus();
		}
		IStatus performed = P2Provider.service(IEngine.class).perform(plan, progress.split(6));
		if (performed.getSeverity() >= IStatus.ERROR) {
			return performed;
		}
		if (progress.isCanceled()) {
			throw new OperationCanceledException();
		}
		String folder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
		if (folder != null) {
			IStatus deleted = deleteFolder(new File(folder));
			if (deleted.getSeverity() == IStatus.ERROR) {
				return deleted;
			}
		}
		String cache = profile.getProperty(IProfile.PROP_CACHE);
		registry.removeProfile(id);
		// the install root and its common software folder go when nothing is left in them
		File root = LauncherProvisioningPlan.getInstallRoot(scope).getAbsoluteFile();
		boolean inRoot = folder != null && root.equals(new File(folder).getAbsoluteFile().getParentFile());
		if (cache != null && root.equals(new File(cache).getAbsoluteFile().getParentFile())) {
			deleteIfEmpty(new File(cache));
			inRoot = true;
		}
		if (inRoot) {
			deleteIfEmpty(root);
		}
		progress.worked(2);
		return Status.OK_STATUS;
	}

	/** Deletes the folder, unless it is a place that holds more than an installation. */
	private static IStatus deleteFolder(File folder) {
		if (!folder.exists()) {
			return Status.OK_STATUS;
		}
		File home = new File(System.getProperty("user.home")).getAbsoluteFile(); //$NON-NLS-1$
		File configuration = PulseClientPaths.getInstance().getConfigurationDirectory();
		if (PulseClientPaths.isKnownBadLocation(folder) || contains(folder, home) || contains(folder, configuration)) {
			return new Status(IStatus.WARNING, PLUGIN_ID, "The folder " + folder + " was left in place"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			deleteRecursively(folder.toPath());
			return Status.OK_STATUS;
		} catch (IOException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Could not delete " + folder + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Deletes the files in the configuration directory, except the running
	 * framework's ({@code config.ini}, {@code org.eclipse.*}, hidden entries)
	 * and the running p2 agent's.
	 */
	private static void deleteClientData(MultiStatus problems) {
		File configuration = PulseClientPaths.getInstance().getConfigurationDirectory();
		Path agentRoot = agentRoot();
		File[] entries = configuration.listFiles();
		if (entries == null) {
			return;
		}
		for (File entry : entries) {
			String name = entry.getName();
			if (name.equals("config.ini") || name.startsWith("org.eclipse.") || name.startsWith(".")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				continue;
			}
			Path path = entry.toPath().toAbsolutePath().normalize();
			if (agentRoot != null && agentRoot.startsWith(path)) {
				continue;
			}
			try {
				deleteRecursively(path);
			} catch (IOException e) {
				problems.add(new Status(IStatus.WARNING, PLUGIN_ID, "Could not delete " + entry, e)); //$NON-NLS-1$
			}
		}
	}

	private static Path agentRoot() {
		IAgentLocation location = P2Provider.service(IAgentLocation.class);
		if (location == null || location.getRootLocation() == null) {
			return null;
		}
		try {
			return new File(location.getRootLocation()).toPath().toAbsolutePath().normalize();
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.WARNING, "The p2 agent is not in a folder: " + location.getRootLocation(), e); //$NON-NLS-1$
			return null;
		}
	}

	private static boolean contains(File folder, File other) {
		return other.toPath().toAbsolutePath().normalize().startsWith(folder.toPath().toAbsolutePath().normalize());
	}

	private static void deleteRecursively(Path path) throws IOException {
		if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		try (Stream<Path> walk = Files.walk(path)) {
			for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(p);
			}
		}
	}

	private static void deleteIfEmpty(File folder) {
		String[] children = folder.list();
		if (children != null && children.length == 0 && !folder.delete()) {
			LOGGER.fine("Could not delete the empty folder " + folder); //$NON-NLS-1$
		}
	}

	@Override
	public String getErrorMessage() {
		return PropertyServices.getStringProperty("com.privavik.pulse.launcher.uninstall.error.message", scope); //$NON-NLS-1$
	}

	@Override
	public String getFinishText() {
		return PropertyServices.getStringProperty("com.privavik.pulse.launcher.uninstall.finish.label", scope); //$NON-NLS-1$
	}

	@Override
	public String getHideDetailsLabel() {
		return PropertyServices.getStringProperty("com.privavik.pulse.launcher.hide.download.details.label", //$NON-NLS-1$
				scope, "Hide transfer details"); //$NON-NLS-1$
	}

	@Override
	public String getShowDetailsLabel() {
		return PropertyServices.getStringProperty("com.privavik.pulse.launcher.show.download.details.label", //$NON-NLS-1$
				scope, "Show transfer details"); //$NON-NLS-1$
	}

	/** An uninstall transfers nothing, so it never offers details: there is no dialog. */
	@Override
	public IBackgroundOperationDetailsDialog openDetailsDialog(Object parent,
			IBackgroundOperationDetailsDialogCallback callback) {
		return null;
	}

	/** @return null: the window closes */
	@Override
	public State getSuccessState() {
		return null;
	}
}
