package com.privavik.pulse2.client.common.offlineinstaller;

import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.net.URI;
import java.util.logging.Logger;

import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;

/**
 * The offline installer's bundle: a p2 repository shipped with the installer (a folder or a zip archive), used
 * instead of downloading. Enabled by the setting {@code com.privavik.pulse.installer.offline=true}; the bundle's
 * location is the setting {@code com.privavik.pulse.installer.offline.bundle}.
 */
public class OfflineInstallerBundleService {

	public static final String ENABLED_PROPERTY = "com.privavik.pulse.installer.offline"; //$NON-NLS-1$
	public static final String BUNDLE_PROPERTY = "com.privavik.pulse.installer.offline.bundle"; //$NON-NLS-1$

	private static final OfflineInstallerBundleService INSTANCE = new OfflineInstallerBundleService();

	private volatile boolean extraArtifacts;
	/** The repository location handed out, which {@link #close} removes again. */
	private volatile URI usedLocation;

	public static OfflineInstallerBundleService getInstance() {
		return INSTANCE;
	}

	public boolean isEnabled() {
		return Boolean.parseBoolean(PulseClientProperties.getProperty(ENABLED_PROPERTY, "false")); //$NON-NLS-1$
	}

	/** Whether artifacts beyond the installed units (e.g. other platforms') come with the bundle. */
	public boolean isExtraArtifacts() {
		return extraArtifacts;
	}

	public void setExtraArtifacts(boolean extraArtifacts) {
		this.extraArtifacts = extraArtifacts;
	}

	/**
	 * The p2 repository location of the bundle ({@code jar:} URI for a zip archive), or null when the service is
	 * disabled or the bundle is missing.
	 */
	public URI getRepositoryLocation() {
		String location = PulseClientProperties.getProperty(BUNDLE_PROPERTY, null);
		if (!isEnabled() || location == null) {
			return null;
		}
		File bundle = new File(location).getAbsoluteFile();
		if (!bundle.exists()) {
			Logger.getLogger(getClass().getName()).warning("Offline installer bundle missing: " + bundle); //$NON-NLS-1$
			return null;
		}
		usedLocation = bundle.isFile() ? URI.create("jar:" + bundle.toURI() + "!/") : bundle.toURI(); //$NON-NLS-1$ //$NON-NLS-2$
		return usedLocation;
	}

	/**
	 * Releases the bundle: its repository is removed from p2's known repositories, so that a bundle deleted with
	 * the installer's temporary files is not remembered.
	 */
	public void close() {
		URI location = usedLocation;
		if (location == null) {
			return;
		}
		usedLocation = null;
		try {
			P2Provider.service(IMetadataRepositoryManager.class).removeRepository(location);
			P2Provider.service(IArtifactRepositoryManager.class).removeRepository(location);
		} catch (RuntimeException e) { // p2 may already be stopped when the JVM exits
			Logger.getLogger(getClass().getName()).warning("Could not forget " + location + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
