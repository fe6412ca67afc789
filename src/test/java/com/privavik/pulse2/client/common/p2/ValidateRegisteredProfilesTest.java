/*
 * Checks that ValidateRegisteredProfiles.scan unregisters blueprint profiles whose install folder
 * no longer exists and leaves the rest. It registers a blueprint profile with an existing folder,
 * one pointing at a folder that is never created, and a profile without pulse.blueprintid pointing
 * at that same missing folder, then removes whichever are still registered.
 */
package com.privavik.pulse2.client.common.p2;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.junit.jupiter.api.Test;

public class ValidateRegisteredProfilesTest {

	@Test
	public void profilesWhoseInstallFolderIsGoneAreUnregistered() throws Exception {
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		File kept = Files.createTempDirectory("kept").toFile();
		// A sibling path of the temporary directory that is never created.
		File gone = new File(kept.getParentFile(), kept.getName() + "-deleted");
		registry.addProfile("rmb-kept", Map.of("pulse.blueprintid", "rmb-kept", IProfile.PROP_INSTALL_FOLDER, kept.getPath()));
		registry.addProfile("rmb-gone", Map.of("pulse.blueprintid", "rmb-gone", IProfile.PROP_INSTALL_FOLDER, gone.getPath()));
		// Same missing folder but no blueprint id, so scan leaves this profile registered.
		registry.addProfile("not-pulse", Map.of(IProfile.PROP_INSTALL_FOLDER, gone.getPath()));
		try {
			ValidateRegisteredProfiles.scan(new NullProgressMonitor());
			assertNotNull(registry.getProfile("rmb-kept"));
			assertNull(registry.getProfile("rmb-gone"));
			assertNotNull(registry.getProfile("not-pulse"), "only blueprint profiles are checked");
		} finally {
			for (String id : new String[] { "rmb-kept", "rmb-gone", "not-pulse" }) {
				if (registry.getProfile(id) != null) {
					registry.removeProfile(id);
				}
			}
		}
	}
}
