package com.privavik.pulse2.client.common.download;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.internal.p2.engine.CollectEvent;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.SynchronousProvisioningListener;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRequest;

/**
 * Follows p2's downloads (the collect events of its event bus): tells the
 * registered listener when downloads start and stop, and keeps the current
 * transfers for a details window.
 */
public final class PulseDownloadMonitor {

	/** One artifact being fetched from a repository. */
	public static final class Transfer {
		private final URI source;
		private final long size;
		private final IArtifactRequest request;

		Transfer(URI source, long size, IArtifactRequest request) {
			this.source = source;
			this.size = size;
			this.request = request;
		}

		public IArtifactKey getKey() {
			return request.getArtifactKey();
		}

		public URI getSource() {
			return source;
		}

		/** @return bytes to download, or -1 when the repository does not tell */
		public long getSize() {
			return size;
		}

		/** @return the outcome, or null while the transfer is pending */
		public IStatus getResult() {
			return request.getResult();
		}
	}

	private static final SynchronousProvisioningListener EVENTS = PulseDownloadMonitor::handle;
	private static final List<Transfer> transfers = new ArrayList<>();
	private static volatile IPulseDownloadStateListener listener;
	private static boolean hooked;

	private PulseDownloadMonitor() {
	}

	/** The listener to tell about downloads from now on (replaces the previous one). */
	public static void setDownloadStateListener(IPulseDownloadStateListener stateListener) {
		listener = stateListener;
		hook();
	}

	private static synchronized void hook() {
		if (hooked) {
			return;
		}
		try {
			IProvisioningEventBus bus = P2Provider.service(IProvisioningEventBus.class);
			if (bus != null) {
				bus.addListener(EVENTS);
				hooked = true;
			}
		} catch (IllegalStateException e) {
			Logger.getLogger(PulseDownloadMonitor.class.getName()).log(Level.WARNING, "Downloads cannot be followed", e); //$NON-NLS-1$
		}
	}

	/** @return the transfers of the current (or last) download run */
	public static List<Transfer> getTransfers() {
		synchronized (transfers) {
			return Collections.unmodifiableList(new ArrayList<>(transfers));
		}
	}

	private static void handle(EventObject event) {
		if (!(event instanceof CollectEvent)) {
			return;
		}
		CollectEvent collect = (CollectEvent) event;
		IPulseDownloadStateListener current = listener;
		switch (collect.getType()) {
		case CollectEvent.TYPE_OVERALL_START:
			synchronized (transfers) {
				transfers.clear();
			}
			if (current != null) {
				current.downloadsStarted();
			}
			break;
		case CollectEvent.TYPE_REPOSITORY_START:
			IArtifactRepository repository = collect.getRepository();
			IArtifactRequest[] requests = collect.getDownloadRequests();
			if (repository != null && requests != null) {
				synchronized (transfers) {
					for (IArtifactRequest request : requests) {
						transfers.add(new Transfer(repository.getLocation(), sizeOf(repository, request.getArtifactKey()),
								request));
					}
				}
			}
			break;
		case CollectEvent.TYPE_OVERALL_END:
			if (current != null) {
				current.downloadsStopped();
			}
			break;
		default:
			break;
		}
	}

	private static long sizeOf(IArtifactRepository repository, IArtifactKey key) {
		for (IArtifactDescriptor descriptor : repository.getArtifactDescriptors(key)) {
			String size = descriptor.getProperty(IArtifactDescriptor.DOWNLOAD_SIZE);
			if (size != null) {
				try {
					return Long.parseLong(size.trim());
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}
}
