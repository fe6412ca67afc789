/*
 * Supplies a JFace tree of catalog software and update-site contents for a blueprint. The
 * constructor keeps only the blueprint's metadata update sites as site nodes. Expanding a site
 * first returns a "Reading" placeholder and starts a background job that reads categories and
 * units with p2. On the UI thread, the job's result is stored, units satisfying the unmodifiable
 * requirements are added to the caller's unmodifiable and existing sets, and the listener is told.
 * A parents map, filled as children are produced, answers getParent. inputChanged records the
 * display the jobs post to, and dispose stops further updates.
 */
package com.privavik.pulse2.client.launcher.ui.providers;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.launcher.model.UpdateSiteReference;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

/**
 * The catalog page's tree: the catalog software under one root node, then the
 * profile's update sites, whose units are read with p2 in the background
 * (grouped by the sites' categories; a site without categories lists its
 * units directly). Units the profile already requires are marked
 * unmodifiable and existing.
 */
public class SoftwareContentProvider implements ITreeContentProvider {

	/** Told (on the UI thread) when the contents of a site have been read. */
	public interface ISiteLoadedListener {
		void siteLoaded(UpdateSiteReference site);
	}

	/** A category of an update site and its units. */
	public static class Bucket {
		private final UpdateSiteReference site;
		private final String name;
		private final List<IInstallableUnit> units;

		public Bucket(UpdateSiteReference site, String name, List<IInstallableUnit> units) {
			this.site = site;
			this.name = name;
			// The units are held as a read-only view over the given list, not a copy.
			this.units = Collections.unmodifiableList(units);
		}

		public List<IInstallableUnit> getUnits() {
			return units;
		}

		/**
		 * Site and name form a bucket's identity: two buckets from the same site with the same
		 * category name are equal, whatever their units.
		 */
		@Override
		public boolean equals(Object obj) {
			return obj instanceof Bucket && ((Bucket) obj).site.equals(site) && ((Bucket) obj).name.equals(name);
		}

		@Override
		public int hashCode() {
			return site.hashCode() * 31 + name.hashCode();
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * A unit that satisfies any of these requirements is added to the unmodifiable and existing
	 * sets once its site has been read.
	 */
	private final List<IRequirement> unmodifiableReqs;
	/**
	 * These sets belong to the caller; this provider only adds to them, and only on the UI thread.
	 */
	private final Set<Object> unmodifiable;
	private final Set<Object> existing;
	private final ISiteLoadedListener listener;
	private final List<UpdateSiteReference> sites = new ArrayList<UpdateSiteReference>();
	/**
	 * Holds each site's read result. A site has no entry until its job finishes, and getChildren
	 * shows the placeholder meanwhile.
	 */
	private final Map<UpdateSiteReference, Object[]> siteContents = new ConcurrentHashMap<UpdateSiteReference, Object[]>();
	/**
	 * Holds the sites whose job has started. Each site is read at most once for this provider's
	 * life, even when the read fails.
	 */
	private final Set<UpdateSiteReference> reading = Collections.synchronizedSet(new HashSet<UpdateSiteReference>());
	/**
	 * Child-to-parent links, filled by getChildren and readSite, including the placeholder and
	 * error strings.
	 */
	private final Map<Object, Object> parents = new ConcurrentHashMap<Object, Object>();
	/**
	 * Written by inputChanged on the UI thread and read by the jobs, hence volatile.
	 */
	private volatile Display display;
	private volatile boolean disposed;

	public SoftwareContentProvider(ClientCatalog catalog, ClientBlueprint blueprint, List<IRequirement> unmodifiableReqs,
			Set<Object> unmodifiable, Set<Object> existing, ISiteLoadedListener listener) {
		this.unmodifiableReqs = unmodifiableReqs;
		this.unmodifiable = unmodifiable;
		this.existing = existing;
		this.listener = listener;
		for (ClientBlueprintRequirement req : blueprint.getMergedRequirements(false)) {
			// Only update sites flagged as metadata become nodes. The third argument is true when
			// the blueprint reports the site's scope as not modifiable.
			if (req instanceof ClientBlueprintUpdateSite && ((ClientBlueprintUpdateSite) req).isMetadata()) {
				ClientBlueprintUpdateSite site = (ClientBlueprintUpdateSite) req;
				UpdateSiteReference reference = new UpdateSiteReference(site.getUpdateSiteURI(), site.getAlias(),
						!blueprint.isScopeModifiable(site.getScopeIfKnown()));
				reference.setData(site);
				sites.add(reference);
			}
		}
	}

	public Object[] getElements(Object inputElement) {
		List<Object> elements = new ArrayList<Object>();
		// The catalog root appears only when the input is a catalog with software; the site nodes
		// always follow it.
		if (inputElement instanceof ClientCatalog && !((ClientCatalog) inputElement).getSoftware().isEmpty()) {
			elements.add(((ClientCatalog) inputElement).getRoot());
		}
		elements.addAll(sites);
		return elements.toArray();
	}

	/** The site node equal to the reference (same URI), or null. */
	public Object getUpdateSiteMatch(UpdateSiteReference reference) {
		for (UpdateSiteReference site : sites) {
			// Returns this provider's own node rather than the argument, so the caller gets the
			// object the viewer holds.
			if (site.equals(reference)) {
				return site;
			}
		}
		return null;
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof ClientCatalogRoot) {
			Object[] software = ((ClientCatalogRoot) parentElement).getSoftware().toArray();
			// Each software entry records the root as its parent, so getParent can walk back up.
			for (Object entry : software) {
				parents.put(entry, parentElement);
			}
			return software;
		}
		if (parentElement instanceof UpdateSiteReference) {
			UpdateSiteReference site = (UpdateSiteReference) parentElement;
			Object[] contents = siteContents.get(site);
			if (contents != null) {
				return contents;
			}
			// Until the result is stored, each call returns a new placeholder string. Equal
			// strings share one key in the parents map.
			String placeholder = "Reading " + site.getAlias() + " ..."; //$NON-NLS-1$ //$NON-NLS-2$
			parents.put(placeholder, site);
			read(site);
			return new Object[] { placeholder };
		}
		if (parentElement instanceof Bucket) {
			return ((Bucket) parentElement).getUnits().toArray();
		}
		return new Object[0];
	}

	private void read(final UpdateSiteReference site) {
		// Set.add returns false when the site is already present, so repeated expansions start
		// only one job.
		if (!reading.add(site)) {
			return;
		}
		Job job = new Job("Reading " + site.getAlias()) { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				final Set<IInstallableUnit> required = new HashSet<IInstallableUnit>();
				Object[] contents;
				try {
					contents = readSite(site, required, monitor);
				} catch (ProvisionException e) {
					String problem = "Could not read " + site.getAlias() + ": " + e.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$
					parents.put(problem, site);
					contents = new Object[] { problem };
				}
				final Object[] loaded = contents;
				Display current = display;
				// With a live display, the result is posted to the UI thread, where the shared
				// sets and the listener are touched. Without a display, or once the provider or
				// display is disposed, the contents are only stored.
				if (!disposed && current != null && !current.isDisposed()) {
					current.asyncExec(new Runnable() {
						public void run() {
							siteContents.put(site, loaded);
							// This is checked again because dispose may run between posting and
							// running. The contents are stored either way.
							if (!disposed) {
								unmodifiable.addAll(required);
								existing.addAll(required);
								listener.siteLoaded(site);
							}
						}
					});
				} else {
					siteContents.put(site, loaded);
				}
				return Status.OK_STATUS;
			}
		};
		// A system job is hidden from the user's progress views.
		job.setSystem(true);
		job.schedule();
	}

	private Object[] readSite(UpdateSiteReference site, Set<IInstallableUnit> required, IProgressMonitor monitor)
			throws ProvisionException {
		IMetadataRepositoryManager manager = P2Provider
				.service(IMetadataRepositoryManager.class);
		IMetadataRepository repository = manager.loadRepository(site.getURI(), monitor);
		List<Object> contents = new ArrayList<Object>();
		List<IInstallableUnit> shown = new ArrayList<IInstallableUnit>();
		// Only the newest version of each category is used.
		IInstallableUnit[] categories = repository.query(
				QueryUtil.createLatestQuery(QueryUtil.createIUCategoryQuery()), monitor).toArray(IInstallableUnit.class);
		for (IInstallableUnit category : categories) {
			List<IInstallableUnit> units = new ArrayList<IInstallableUnit>(repository.query(
					QueryUtil.createLatestQuery(QueryUtil.createIUCategoryMemberQuery(category)), monitor)
					.toUnmodifiableSet());
			String name = IULicenseAndPropertyHelper.getIUProperty(category, IInstallableUnit.PROP_NAME, null);
			// A category without a name property is shown under its id.
			Bucket bucket = new Bucket(site, name != null ? name : category.getId(), units);
			parents.put(bucket, site);
			for (IInstallableUnit unit : units) {
				parents.put(unit, bucket);
			}
			shown.addAll(units);
			contents.add(bucket);
		}
		// Units returned by UncategorizedIUQuery for these categories are listed directly under
		// the site, after the buckets.
		List<IInstallableUnit> loose = new ArrayList<IInstallableUnit>(repository.query(
				QueryUtil.createLatestQuery(new UncategorizedIUQuery(categories)), monitor).toUnmodifiableSet());
		// When the site has no categories and that query found nothing, every latest unit that is
		// neither a category nor a fragment is listed instead.
		if (categories.length == 0 && loose.isEmpty()) {
			for (IInstallableUnit unit : repository.query(QueryUtil.createLatestQuery(QueryUtil.createIUAnyQuery()),
					monitor)) {
				if (!QueryUtil.isCategory(unit) && !QueryUtil.isFragment(unit)) {
					loose.add(unit);
				}
			}
		}
		for (IInstallableUnit unit : loose) {
			parents.put(unit, site);
			contents.add(unit);
		}
		shown.addAll(loose);
		// A unit counts as required once it satisfies any unmodifiable requirement. The set drops
		// a unit found through several requirements or buckets.
		for (IInstallableUnit unit : shown) {
			for (IRequirement requirement : unmodifiableReqs) {
				if (unit.satisfies(requirement)) {
					required.add(unit);
				}
			}
		}
		return contents.toArray();
	}

	public Object getParent(Object element) {
		return parents.get(element);
	}

	public boolean hasChildren(Object element) {
		if (element instanceof ClientCatalogRoot) {
			return !((ClientCatalogRoot) element).getSoftware().isEmpty();
		}
		if (element instanceof Bucket) {
			return !((Bucket) element).getUnits().isEmpty();
		}
		// A site always reports children, even before it is read, so the viewer offers an expander
		// whose use calls getChildren and starts the read.
		return element instanceof UpdateSiteReference;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The display is taken only from a live control; a null viewer leaves the previous display
		// in place.
		if (viewer != null && viewer.getControl() != null && !viewer.getControl().isDisposed()) {
			display = viewer.getControl().getDisplay();
		}
	}

	public void dispose() {
		// This only sets the flag. Running jobs still finish, but once they see the flag they
		// store their contents without touching the shared sets or the listener.
		disposed = true;
	}
}
