package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;

/**
 * Start-up check of the installed blueprints: a registered blueprint profile whose install folder is gone (deleted
 * by hand) is unregistered, so that it is no longer offered as installed.
 */
public class ValidateRegisteredProfiles {

	private static final Logger LOGGER = Logger.getLogger(ValidateRegisteredProfiles.class.getName());

	public static void scan(IProgressMonitor monitor) {
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		IProfile[] profiles = registry.getProfiles();
		SubMonitor progress = SubMonitor.convert(monitor, profiles.length);
		for (IProfile profile : profiles) {
			progress.split(1);
			if (profile.getProperty(ClientBlueprintServices.PROFILE_BLUEPRINT_ID) == null) {
				continue;
			}
			String folder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
			if (folder != null && new File(folder).isDirectory()) {
				continue;
			}
			try {
				registry.removeProfile(profile.getProfileId());
				LOGGER.info("Unregistered profile " + profile.getProfileId() + ": its install folder " + folder //$NON-NLS-1$ //$NON-NLS-2$
						+ " no longer exists"); //$NON-NLS-1$
			} catch (RuntimeException e) { // e.g. the profile is locked by another run
				LOGGER.log(Level.WARNING, "Could not unregister profile " + profile.getProfileId(), e); //$NON-NLS-1$
			}
		}
	}
}
