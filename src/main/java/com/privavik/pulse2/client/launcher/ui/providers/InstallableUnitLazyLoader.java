/*
 * Resolves installable units in a background Eclipse job while the viewer shows placeholders.
 * getPlaceholderIU hands out one placeholder per id at once and queues it; run drains the queue,
 * asks LauncherP2Services for the real unit at the placeholder's update sites, attaches it, and
 * posts a viewer refresh to the UI thread. The id map and queue are guarded by this object's
 * monitor.
 */
package com.privavik.pulse2.client.launcher.ui.providers;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.ICopyright;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointType;
import org.eclipse.equinox.p2.metadata.IUpdateDescriptor;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.expression.IMatchExpression;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;

public class InstallableUnitLazyLoader extends Job {

	/**
	 * Carries only an id and its update sites; licenses and properties come from the real unit
	 * once setRealIU has been called and are null before that, while all other metadata is null,
	 * false or empty.
	 */
	private final static class PlaceholderInstallableUnit implements
			IInstallableUnit {
		private String id;
		private List<URI> updateSiteURIs;
		private IInstallableUnit iu;

		public PlaceholderInstallableUnit(String id, List<URI> updateSiteURIs) {
			this.id = id;
			this.updateSiteURIs = updateSiteURIs;
		}

		public void setRealIU(IInstallableUnit iu) {
			this.iu = iu;
		}

		public List<URI> getUpdateSiteURIs() {
			return updateSiteURIs;
		}

		public ICopyright getCopyright() {
			return null;
		}

		public ICopyright getCopyright(String locale) {
			return null;
		}

		public String getId() {
			return id;
		}

		public Collection<ILicense> getLicenses() {
			return iu != null ? iu.getLicenses() : null;
		}

		public Collection<ILicense> getLicenses(String locale) {
			return iu != null ? iu.getLicenses(locale) : null;
		}

		public Map<String, String> getProperties() {
			return iu != null ? iu.getProperties() : null;
		}

		public String getProperty(String key) {
			return iu != null ? iu.getProperty(key) : null;
		}

		public ITouchpointType getTouchpointType() {
			return null;
		}

		public IUpdateDescriptor getUpdateDescriptor() {
			return null;
		}

		public Version getVersion() {
			return null;
		}

		public boolean isResolved() {
			return false;
		}

		public boolean isSingleton() {
			return false;
		}

		public IInstallableUnit unresolved() {
			return null;
		}

		/**
		 * Ordering uses the id alone, the only identity a placeholder has.
		 */
		public int compareTo(IInstallableUnit o) {
			return getId().compareTo(o.getId());
		}

		public Collection<IArtifactKey> getArtifacts() {
			return null;
		}

		public IMatchExpression<IInstallableUnit> getFilter() {
			return null;
		}

		public Collection<IInstallableUnitFragment> getFragments() {
			return null;
		}

		public String getProperty(String key, String locale) {
			return iu != null ? iu.getProperty(key, locale) : null;
		}

		public Collection<IProvidedCapability> getProvidedCapabilities() {
			return null;
		}

		public Collection<IRequirement> getRequirements() {
			return null;
		}

		public Collection<IRequirement> getMetaRequirements() {
			return null;
		}

		public Collection<ITouchpointData> getTouchpointData() {
			return null;
		}

		public boolean satisfies(IRequirement request) {
			return false;
		}
	}

	protected StructuredViewer viewer;
	/**
	 * One placeholder per id for the loader's lifetime; a later request with different update
	 * sites gets the first placeholder and its original site list.
	 */
	private Map<String,PlaceholderInstallableUnit> ius = new HashMap<String, PlaceholderInstallableUnit>();
	/**
	 * Placeholders waiting for lookup, handled first in, first out.
	 */
	private LinkedList<PlaceholderInstallableUnit> toLoad = new LinkedList<PlaceholderInstallableUnit>();
	
	public InstallableUnitLazyLoader( StructuredViewer viewer ) {
		super("Finding versions...");
		this.viewer = viewer;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Takes one item per pass under the lock and ends when the queue is empty; a schedule()
		// call made while the job is running makes the job run again afterwards, so items queued
		// after that check are still handled.
		while(true) {
			PlaceholderInstallableUnit toDo = null;
			synchronized(this) {
				if( toLoad.isEmpty() )
					return Status.OK_STATUS;
				toDo= toLoad.removeFirst();
			}
			
			// Once the viewer's control is disposed, work stops and any queued placeholders are
			// left unresolved.
			if( viewer.getControl().isDisposed() )
				return Status.OK_STATUS;
			
			// A failed lookup is printed and the placeholder stays without a real unit, so its
			// label keeps the id-based fallback.
			try {
				IInstallableUnit iu = 
					LauncherP2Services.getInstance().getInstallableUnit(toDo.getId(), toDo.getUpdateSiteURIs());
				toDo.setRealIU(iu);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			if( viewer.getControl().isDisposed() )
				return Status.OK_STATUS;
			
			// Each resolved item posts its own refresh, since viewer calls must run on the display
			// thread.
			viewer.getControl().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					if( viewer.getControl().isDisposed() )
						return;
					// The control is hidden during the refresh and expandAll, then shown and
					// redrawn, so the intermediate states are not drawn.
					viewer.getControl().setVisible(false);

					viewer.refresh(true);
					if( viewer instanceof TreeViewer )
						((TreeViewer)viewer).expandAll();
					
					viewer.getControl().setVisible(true);
					viewer.getControl().redraw();
				}
			});
		}
	}

	/**
	 * The first call for an id creates, records and queues a placeholder and schedules the job;
	 * repeated calls return the same object without queuing again.
	 */
	public IInstallableUnit getPlaceholderIU( String id, List<URI> updateSiteURIs ) {
		synchronized(this) {
			PlaceholderInstallableUnit toReturn = ius.get(id);
			if( toReturn == null ) {
				toReturn = new PlaceholderInstallableUnit(id, updateSiteURIs);
				ius.put(id, toReturn);
				toLoad.add(toReturn);
				schedule();
			}
			return toReturn;
		}
	}
}
