package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.p2.PulseSizing;
import com.privavik.pulse2.client.common.p2.SizingUnknownException;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.engine.query.UserVisibleRootQuery;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.planner.ProfileInclusionRules;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;

/**
 * What it takes to bring a blueprint onto this computer: the units to add and
 * remove (resolved with the p2 planner against the blueprint's update sites),
 * the newer versions on offer, and the operation that follows (install,
 * update, launch or nothing).
 */
public class LauncherProvisioningPlan {

	/** Profile property: the blueprint's title. */
	public static final String PROP_BRANDING_TITLE = "pulse.branding.title"; //$NON-NLS-1$
	/** Setting: the folder under which profiles are installed ({@code ${user.home}} is expanded). */
	public static final String INSTALL_ROOT = "com.privavik.pulse.client.install.root"; //$NON-NLS-1$

	private final ClientBlueprint blueprint;
	private final IProfile installed;
	private final List<URI> sites;
	private final Map<URI, IStatus> ignoredSites;
	private final Set<IInstallableUnit> additions = new LinkedHashSet<>();
	private final Set<IInstallableUnit> removals = new LinkedHashSet<>();
	private final List<IRequirement> missing = new ArrayList<>();
	private final Set<SoftwareUpdate> changes = new LinkedHashSet<>();
	private final Set<SoftwareUpdate> offered = new LinkedHashSet<>();
	private IProvisioningPlan details;
	private LauncherOperation operation;
	private boolean blueprintChanged;

	private LauncherProvisioningPlan(ClientBlueprint blueprint, IProfile installed, List<URI> sites,
			Map<URI, IStatus> ignoredSites) {
		this.blueprint = blueprint;
		this.installed = installed;
		this.sites = sites;
		this.ignoredSites = ignoredSites;
	}

	/**
	 * Resolves the blueprint against its update sites.
	 *
	 * @param accepted       the offered updates the user accepted; null: keep
	 *                       the installed versions unless the blueprint needs
	 *                       others
	 * @param ignoreBadSites true: resolve with the readable sites only
	 * @throws BadUpdateSiteException       when a site cannot be read (and
	 *                                       bad sites are not ignored)
	 * @throws ProvisioningPlanningException when the planner cannot satisfy
	 *                                       the blueprint
	 */
	public static LauncherProvisioningPlan resolve(ClientBlueprint blueprint, Set<SoftwareUpdate> accepted,
			boolean ignoreBadSites, IProgressMonitor monitor)
			throws ProvisioningPlanningException, BadUpdateSiteException {
		SubMonitor sub = SubMonitor.convert(monitor, blueprint.getBranding().getTitle(), 100);
		List<URI> sites = new ArrayList<>(blueprint.getUpdateSiteURIs());
		Map<URI, IStatus> bad = P2Bridge.loadSites(sites, sub.split(40));
		if (!bad.isEmpty() && !ignoreBadSites) {
			throw new BadUpdateSiteException(bad);
		}
		sites.removeAll(bad.keySet());
		LauncherProvisioningPlan plan = new LauncherProvisioningPlan(blueprint, blueprint.getProfile(), sites, bad);
		plan.choose(accepted, plan.createContext().getMetadata(sub.split(10)));
		IProfile target = plan.installed;
		if (target == null) {
			// planned against a profile that exists in memory only; install registers the real one
			target = new Profile(P2Provider.getAgent(), blueprint.getProfileID(), null,
					plan.newProfileProperties(plan.getInstallDir(), plan.getCacheDir()));
		}
		plan.details = plan.plan(target, sub.split(50));
		plan.operation = plan.decideOperation();
		return plan;
	}

	/** Picks the unit to install for each required id, the updates and the removals. */
	private void choose(Set<SoftwareUpdate> accepted, IQueryable<IInstallableUnit> available) {
		Map<String, VersionRange> required = blueprint.getRequiredUnits();
		Set<String> acceptedIDs = new HashSet<>();
		if (accepted != null) {
			for (SoftwareUpdate update : accepted) {
				acceptedIDs.add(update.getId());
			}
		}
		for (Map.Entry<String, VersionRange> unit : required.entrySet()) {
			String id = unit.getKey();
			VersionRange range = unit.getValue() == null ? VersionRange.emptyRange : unit.getValue();
			IInstallableUnit current = installed == null ? null : latest(installed, QueryUtil.createIUQuery(id));
			IInstallableUnit best = latest(available, QueryUtil.createIUQuery(id, range));
			if (current != null && range.isIncluded(current.getVersion())) {
				if (best != null && best.getVersion().compareTo(current.getVersion()) > 0) {
					SoftwareUpdate update = new SoftwareUpdate(id, SoftwareUpdateType.UPDATE, current, best);
					if (acceptedIDs.contains(id)) {
						removals.add(current);
						additions.add(best);
						changes.add(update);
					} else {
						offered.add(update);
					}
				}
			} else if (best != null) {
				if (current != null) {
					removals.add(current);
				}
				blueprintChanged |= installed != null;
				additions.add(best);
				changes.add(new SoftwareUpdate(id,
						current == null ? SoftwareUpdateType.ADD : SoftwareUpdateType.UPDATE, current, best));
			} else {
				// no site has it: the planner explains what is missing
				missing.add(MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, id, range, null,
						false, false));
			}
		}
		if (installed != null) {
			Iterator<IInstallableUnit> roots = installed
					.query(new UserVisibleRootQuery(), null).iterator();
			while (roots.hasNext()) {
				IInstallableUnit root = roots.next();
				if (!required.containsKey(root.getId())) {
					blueprintChanged = true;
					removals.add(root);
					changes.add(new SoftwareUpdate(root.getId(), SoftwareUpdateType.DELETE, root, null));
				}
			}
		}
	}

	private static IInstallableUnit latest(IQueryable<IInstallableUnit> queryable, IQuery<IInstallableUnit> query) {
		Iterator<IInstallableUnit> found = queryable.query(QueryUtil.createLatestQuery(query), null).iterator();
		return found.hasNext() ? found.next() : null;
	}

	private ProvisioningContext createContext() {
		return P2Bridge.createContext(P2Provider.getAgent(), sites);
	}

	/** Runs the planner for the chosen changes against the profile. */
	private IProvisioningPlan plan(IProfile profile, IProgressMonitor monitor) throws ProvisioningPlanningException {
		IPlanner planner = P2Provider.service(IPlanner.class);
		IProfileChangeRequest request = planner.createChangeRequest(profile);
		request.removeAll(removals);
		for (IInstallableUnit unit : additions) {
			request.add(unit);
			request.setInstallableUnitProfileProperty(unit, IProfile.PROP_PROFILE_ROOT_IU, Boolean.TRUE.toString());
			request.setInstallableUnitInclusionRules(unit, ProfileInclusionRules.createStrictInclusionRule(unit));
		}
		request.addExtraRequirements(missing);
		for (Map.Entry<String, String> property : blueprintProperties().entrySet()) {
			if (!property.getValue().equals(profile.getProperty(property.getKey()))) {
				request.setProfileProperty(property.getKey(), property.getValue());
			}
		}
		IProvisioningPlan result = planner.getProvisioningPlan(request, createContext(), monitor);
		IStatus status = result.getStatus();
		if (status.getSeverity() == IStatus.CANCEL) {
			throw new OperationCanceledException();
		}
		if (status.getSeverity() == IStatus.ERROR) {
			throw new ProvisioningPlanningException(status);
		}
		return result;
	}

	private LauncherOperation decideOperation() {
		String command = blueprint.getLaunchCommand();
		boolean launchable = command != null && command.trim().length() > 0;
		if (installed == null) {
			return launchable ? LauncherOperation.INSTALL_LAUNCH : LauncherOperation.INSTALL;
		}
		if (changesUnits()) {
			return launchable ? LauncherOperation.UPDATE_LAUNCH : LauncherOperation.UPDATE;
		}
		if (!launchable) {
			return LauncherOperation.NO_UPDATE_NEEDED;
		}
		return blueprint.isOrphanedFromServer() ? LauncherOperation.ORPHAN_LAUNCH : LauncherOperation.LAUNCH;
	}

	/**
	 * Installs or updates the chosen units into the blueprint's p2 profile,
	 * registering the profile first when it does not exist.
	 *
	 * @param installDir the install folder of a new profile
	 * @param cacheDir   the common software folder of a new profile
	 * @return the p2 engine's result
	 */
	public IStatus perform(File installDir, File cacheDir, IProgressMonitor monitor)
			throws ProvisioningPlanningException {
		SubMonitor sub = SubMonitor.convert(monitor, 100);
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		IProfile profile = registry.getProfile(blueprint.getProfileID());
		boolean created = false;
		if (profile == null) {
			try {
				profile = registry.addProfile(blueprint.getProfileID(), newProfileProperties(installDir, cacheDir));
				created = true;
			} catch (ProvisionException e) {
				return e.getStatus();
			}
		}
		IStatus status;
		try {
			IProvisioningPlan plan = plan(profile, sub.split(10));
			status = P2Provider.service(IEngine.class).perform(plan, sub.split(90));
		} catch (ProvisioningPlanningException | RuntimeException e) {
			if (created) {
				registry.removeProfile(profile.getProfileId());
			}
			throw e;
		}
		if (created && (status.getSeverity() == IStatus.ERROR || status.getSeverity() == IStatus.CANCEL)) {
			registry.removeProfile(profile.getProfileId());
		}
		return status;
	}

	/** The properties recording the blueprint in its profile. */
	private Map<String, String> blueprintProperties() {
		Map<String, String> properties = new HashMap<>();
		properties.put(ClientBlueprintServices.PROFILE_BLUEPRINT_ID, blueprint.getPrimaryID());
		properties.put(ClientBlueprintServices.PROFILE_BLUEPRINT, ClientBlueprintServices.serialize(blueprint));
		properties.put(PROP_BRANDING_TITLE, blueprint.getBranding().getTitle());
		return properties;
	}

	private Map<String, String> newProfileProperties(File installDir, File cacheDir) {
		Map<String, String> properties = blueprintProperties();
		properties.put(IProfile.PROP_INSTALL_FOLDER, installDir.getAbsolutePath());
		properties.put(IProfile.PROP_CACHE, cacheDir.getAbsolutePath());
		if (Platform.getOS() != null) {
			properties.put(IProfile.PROP_ENVIRONMENTS, "osgi.os=" + Platform.getOS() + ",osgi.ws=" + Platform.getWS() //$NON-NLS-1$ //$NON-NLS-2$
					+ ",osgi.arch=" + Platform.getOSArch()); //$NON-NLS-1$
		}
		return properties;
	}

	/** @return whether units are added or removed */
	private boolean changesUnits() {
		return !additions.isEmpty() || !removals.isEmpty();
	}

	/**
	 * @return whether the blueprint asks for other units than those installed
	 *         (added, removed, or installed versions out of its range), apart
	 *         from accepted updates
	 */
	public boolean changesBlueprint() {
		return blueprintChanged;
	}

	/** @return whether the installed profile must change (units or the recorded blueprint) */
	public boolean changesProfile() {
		if (installed == null || changesUnits()) {
			return true;
		}
		for (Map.Entry<String, String> property : blueprintProperties().entrySet()) {
			if (!Objects.equals(property.getValue(), installed.getProperty(property.getKey()))) {
				return true;
			}
		}
		return false;
	}

	/** @return the folder of the installed profile, else {@code <install root>/<profile id>} */
	public File getInstallDir() {
		String folder = installed == null ? null : installed.getProperty(IProfile.PROP_INSTALL_FOLDER);
		return folder != null ? new File(folder) : new File(getInstallRoot(blueprint.getPropertyScope()),
				blueprint.getProfileID());
	}

	/** @return the common software folder of the installed profile, else {@code <install root>/.cache} */
	public File getCacheDir() {
		String folder = installed == null ? null : installed.getProperty(IProfile.PROP_CACHE);
		return folder != null ? new File(folder) : new File(getInstallRoot(blueprint.getPropertyScope()), ".cache"); //$NON-NLS-1$
	}

	/** The folder under which profiles are installed (setting {@value #INSTALL_ROOT}). */
	public static File getInstallRoot(PropertyScope scope) {
		String home = System.getProperty("user.home"); //$NON-NLS-1$
		String root = PropertyServices.getStringProperty(INSTALL_ROOT, scope, null);
		return root == null || root.trim().length() == 0 ? new File(home, "Pulse") //$NON-NLS-1$
				: new File(root.trim().replace("${user.home}", home)).getAbsoluteFile(); //$NON-NLS-1$
	}

	public LauncherOperation getOperation() {
		return operation;
	}

	public void setOperation(LauncherOperation operation) {
		this.operation = operation;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public ClientBlueprintBranding getBlueprintBranding() {
		return blueprint.getBranding();
	}

	/** @return whether the profile was installed when the plan was made */
	public boolean isInstalled() {
		return installed != null;
	}

	/** @return the sites left out because they could not be read */
	public Map<URI, IStatus> getIgnoredSites() {
		return Collections.unmodifiableMap(ignoredSites);
	}

	/** @return the changes this plan makes and the newer versions on offer */
	public Set<SoftwareUpdate> getUpdates() throws CoreException, ProvisioningPlanningException {
		Set<SoftwareUpdate> all = new LinkedHashSet<>(changes);
		all.addAll(offered);
		return all;
	}

	/** @return newer versions of installed units that this plan leaves out until accepted */
	public Set<SoftwareUpdate> getOfferedUpdates() {
		return Collections.unmodifiableSet(offered);
	}

	public boolean hasUpdates() throws CoreException, ProvisioningPlanningException {
		return !changes.isEmpty() || !offered.isEmpty();
	}

	/** @return the p2 plan (its additions and removals are the planned actions) */
	public IProvisioningPlan getDetails(IProgressMonitor monitor) {
		return details;
	}

	/**
	 * The space the plan's new artifacts take and what must be downloaded for
	 * them: artifacts already held in p2's download cache or in an artifact
	 * repository in {@code cacheDir} need no download.
	 *
	 * @param cacheDir the common software folder, or null
	 */
	public PulseSizing getSizing(File cacheDir)
			throws SizingUnknownException, CoreException, ProvisioningPlanningException {
		IArtifactRepositoryManager manager = P2Provider.service(IArtifactRepositoryManager.class);
		List<IArtifactRepository> remote = new ArrayList<>();
		for (URI site : sites) {
			remote.add(manager.loadRepository(site, null));
		}
		List<IArtifactRepository> local = new ArrayList<>();
		IAgentLocation agentLocation = P2Provider.service(IAgentLocation.class);
		List<File> localDirs = new ArrayList<>();
		if (agentLocation != null) {
			localDirs.add(new File(new File(agentLocation.getDataArea("org.eclipse.equinox.p2.core")), "cache")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (cacheDir != null) {
			localDirs.add(cacheDir);
		}
		for (File dir : localDirs) {
			if (new File(dir, "artifacts.xml").isFile() || new File(dir, "artifacts.jar").isFile()) { //$NON-NLS-1$ //$NON-NLS-2$
				try {
					local.add(manager.loadRepository(dir.toURI(), null));
				} catch (ProvisionException e) {
					Logger.getLogger(LauncherProvisioningPlan.class.getName()).log(Level.FINE,
							"No artifact repository in " + dir, e); //$NON-NLS-1$
				}
			}
		}
		Set<IArtifactKey> keys = new LinkedHashSet<>();
		for (IInstallableUnit unit : details.getAdditions().query(QueryUtil.ALL_UNITS, null)) {
			keys.addAll(unit.getArtifacts());
		}
		long disk = 0;
		long download = 0;
		for (IArtifactKey key : keys) {
			IArtifactDescriptor descriptor = findDescriptor(remote, key);
			if (descriptor == null) {
				throw new SizingUnknownException("No update site holds " + key); //$NON-NLS-1$
			}
			long size = parseSize(descriptor.getProperty(IArtifactDescriptor.ARTIFACT_SIZE));
			long transfer = parseSize(descriptor.getProperty(IArtifactDescriptor.DOWNLOAD_SIZE));
			if (size < 0 && transfer < 0) {
				throw new SizingUnknownException("No size recorded for " + key); //$NON-NLS-1$
			}
			disk += size >= 0 ? size : transfer;
			if (findDescriptor(local, key) == null) {
				download += transfer >= 0 ? transfer : size;
			}
		}
		return new PulseSizing(disk, download);
	}

	private static IArtifactDescriptor findDescriptor(List<IArtifactRepository> repositories, IArtifactKey key) {
		for (IArtifactRepository repository : repositories) {
			IArtifactDescriptor[] descriptors = repository.getArtifactDescriptors(key);
			if (descriptors.length > 0) {
				return descriptors[0];
			}
		}
		return null;
	}

	private static long parseSize(String value) {
		try {
			return value == null ? -1 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public String toString() {
		return operation + " " + blueprint.getProfileID() + " " + changes + " offered " + offered; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
