/*
 * Checks how PulseClientPaths sorts folders. Restricted locations are those inside the
 * configuration directory, the launcher directory or Java home, plus a system tree and the root.
 * Known bad locations are relative paths, names containing "!" or "#", the root, /usr itself and
 * anything under /proc. A freshly made temp folder is neither.
 */
package com.privavik.pulse2.client.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class PulseClientPathsTest {

	@Test
	public void restrictedLocations() throws IOException {
		File config = PulseClientPaths.getInstance().getConfigurationDirectory();
		// The new temp directory gives a location outside every restricted tree; its "install"
		// child is never created, so deleting the directory alone cleans up.
		File free = Files.createTempDirectory("pulse-paths").toFile();
		try {
			assertTrue(PulseClientPaths.isRestrictedLocation(new File(config, "software")), "inside the configuration dir");
			assertTrue(PulseClientPaths.isRestrictedLocation(
					new File(PulseClientPaths.getInstance().getActualLauncherBaseDirectory(), "x")), "inside the launcher dir");
			assertTrue(PulseClientPaths.isRestrictedLocation(new File(System.getProperty("java.home"), "apps")), "Java home");
			assertTrue(PulseClientPaths.isRestrictedLocation(new File("/usr/local/pulse")), "system tree");
			assertTrue(PulseClientPaths.isRestrictedLocation(new File("/")), "root");
			assertFalse(PulseClientPaths.isRestrictedLocation(new File(free, "install")));
		} finally {
			free.delete();
		}
	}

	@Test
	public void knownBadLocations() {
		// The temp path is made absolute so that, in the "!" and "#" cases, only the character can
		// make the location bad.
		File tmp = new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile();
		assertTrue(PulseClientPaths.isKnownBadLocation(new File("relative/dir")), "not absolute");
		assertTrue(PulseClientPaths.isKnownBadLocation(new File(tmp, "a!b")), "!");
		assertTrue(PulseClientPaths.isKnownBadLocation(new File(tmp, "a#b")), "#");
		assertTrue(PulseClientPaths.isKnownBadLocation(new File("/")), "root");
		assertTrue(PulseClientPaths.isKnownBadLocation(new File("/usr")), "system directory itself");
		assertTrue(PulseClientPaths.isKnownBadLocation(new File("/proc/self/x")), "kernel tree");
		// This path counts as restricted in the test above but not as bad here, so the two checks
		// are separate rules and neither implies the other.
		assertFalse(PulseClientPaths.isKnownBadLocation(new File("/usr/local/pulse")), "restricted, not bad");
		assertFalse(PulseClientPaths.isKnownBadLocation(new File(tmp, "pulse/install")));
	}
}
