package com.privavik.pulse2.client.common;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the client keeps its data and where it runs from, and the rules for
 * install and cache locations: a known-bad location is refused, a restricted
 * one needs the user's confirmation.
 */
public final class PulseClientPaths {

	/** Overrides the configuration directory (the Equinox configuration area). */
	public static final String CONFIGURATION_PROPERTY = "com.privavik.pulse.client.configuration"; //$NON-NLS-1$

	/** System trees: installing anywhere inside them needs a confirmation. */
	private static final String[] SYSTEM_TREES = { "/bin", "/boot", "/dev", "/etc", "/lib", "/lib32", "/lib64", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"/libx32", "/opt", "/proc", "/sbin", "/snap", "/srv", "/sys", "/usr", "/System", "/Library" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$

	/** Trees of the running system that never hold software. */
	private static final String[] KERNEL_TREES = { "/proc", "/sys", "/dev" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private static final PulseClientPaths INSTANCE = new PulseClientPaths();

	private PulseClientPaths() {
	}

	public static PulseClientPaths getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the client's data directory: the system property
	 *         {@value #CONFIGURATION_PROPERTY} when set, else the Equinox
	 *         configuration area, else {@code ~/.pulse}
	 */
	public File getConfigurationDirectory() {
		String dir = System.getProperty(CONFIGURATION_PROPERTY);
		if (dir != null && dir.length() > 0) {
			return new File(dir).getAbsoluteFile();
		}
		File area = toFile(System.getProperty("osgi.configuration.area")); //$NON-NLS-1$
		return area != null ? area : new File(System.getProperty("user.home"), ".pulse"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the directory the launcher runs from (the Eclipse home, else the
	 *         install area, else the working directory)
	 */
	public File getActualLauncherBaseDirectory() {
		File home = toFile(System.getProperty("eclipse.home.location")); //$NON-NLS-1$
		if (home == null) {
			home = toFile(System.getProperty("osgi.install.area")); //$NON-NLS-1$
		}
		return home != null ? home : new File(System.getProperty("user.dir")).getAbsoluteFile(); //$NON-NLS-1$
	}

	/**
	 * A restricted location is one where software is not normally installed:
	 * inside the client's configuration directory, the launcher's directory,
	 * the Java home or a system tree such as {@code /usr} or {@code /etc}, or a
	 * file-system root itself.
	 */
	public static boolean isRestrictedLocation(File location) throws IOException {
		File file = location.getCanonicalFile();
		for (File root : File.listRoots()) {
			if (file.equals(root.getCanonicalFile())) {
				return true;
			}
		}
		List<File> trees = new ArrayList<>();
		trees.add(getInstance().getConfigurationDirectory());
		trees.add(getInstance().getActualLauncherBaseDirectory());
		trees.add(new File(System.getProperty("java.home"))); //$NON-NLS-1$
		for (String env : new String[] { "SystemRoot", "ProgramFiles", "ProgramFiles(x86)" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (System.getenv(env) != null) {
				trees.add(new File(System.getenv(env)));
			}
		}
		for (String tree : SYSTEM_TREES) {
			trees.add(new File(tree));
		}
		for (File tree : trees) {
			if (isInside(file, tree.getCanonicalFile())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A known-bad location can never hold an installation: a relative path, a
	 * path with {@code !} or {@code #} (they break the URLs p2 builds from it),
	 * a file-system root, a top-level system directory itself (such as
	 * {@code /usr}) or anything inside {@code /proc}, {@code /sys} or
	 * {@code /dev}.
	 */
	public static boolean isKnownBadLocation(File location) {
		String path = location.getPath();
		if (path.indexOf('!') >= 0 || path.indexOf('#') >= 0 || !location.isAbsolute()) {
			return true;
		}
		Path normalized;
		try {
			normalized = location.toPath().normalize();
		} catch (InvalidPathException e) {
			return true;
		}
		if (normalized.getParent() == null) {
			return true; // a root
		}
		for (String tree : SYSTEM_TREES) {
			if (normalized.equals(new File(tree).toPath())) {
				return true;
			}
		}
		for (String tree : KERNEL_TREES) {
			if (normalized.startsWith(new File(tree).toPath())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isInside(File file, File tree) {
		return file.toPath().startsWith(tree.toPath());
	}

	/** Equinox locations are URLs such as {@code file:/x/y/}, not always encoded. */
	private static File toFile(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		if (!url.startsWith("file:")) { //$NON-NLS-1$
			return new File(url).getAbsoluteFile();
		}
		try {
			return new File(new URI(url)).getAbsoluteFile();
		} catch (Exception e) {
			return new File(url.substring("file:".length())).getAbsoluteFile(); //$NON-NLS-1$
		}
	}
}
