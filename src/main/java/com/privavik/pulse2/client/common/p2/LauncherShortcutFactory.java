package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.maynstall.common.util.DeploymentDefaults;

/**
 * Creates the desktop shortcut (a freedesktop.org {@code .desktop} file) that starts the launcher installed in the
 * launcher's p2 profile. The folder is the setting {@code com.privavik.pulse.client.shortcut.dir} (default
 * {@code ~/.local/share/applications}); {@code none} turns shortcuts off.
 */
public class LauncherShortcutFactory {

	public static final String SHORTCUT_DIR_PROPERTY = "com.privavik.pulse.client.shortcut.dir"; //$NON-NLS-1$

	/** Writes (or rewrites when changed) the launcher's shortcut; returns the file, or null when turned off. */
	public File createExplorerShortcuts(IProfile launcherProfile, PropertyScope scope) throws IOException {
		String dir = PulseClientProperties.getProperty(SHORTCUT_DIR_PROPERTY,
				new File(System.getProperty("user.home"), ".local/share/applications").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		if ("none".equalsIgnoreCase(dir.trim())) { //$NON-NLS-1$
			return null;
		}
		String launcherName = PropertyServices.getStringProperty(
				"com.privavik.pulse.installer.definition.launcher.name", new SystemOverrideScope()); //$NON-NLS-1$
		String installFolder = launcherProfile.getProperty(IProfile.PROP_INSTALL_FOLDER);
		if (installFolder == null) {
			throw new IOException("The launcher profile " + launcherProfile.getProfileId() + " has no install folder"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// the native launcher that started this run, else the one the installation is named after
		String program = System.getProperty("eclipse.launcher", new File(installFolder, launcherName).getPath()); //$NON-NLS-1$
		String name = PropertyServices.getStringProperty("com.privavik.pulse.launcher.application.name", scope, //$NON-NLS-1$
				DeploymentDefaults.getProductName());
		String content = "[Desktop Entry]\n" //$NON-NLS-1$
				+ "Type=Application\n" //$NON-NLS-1$
				+ "Name=" + name + "\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "Exec=\"" + program.replaceAll("([\"`$\\\\])", "\\\\$1") + "\"\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ "Path=" + installFolder + "\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "Terminal=false\n" //$NON-NLS-1$
				+ "Categories=Development;\n"; //$NON-NLS-1$
		File shortcut = new File(dir.trim(), launcherName + ".desktop"); //$NON-NLS-1$
		if (shortcut.isFile() && content.equals(Files.readString(shortcut.toPath(), StandardCharsets.UTF_8))) {
			return shortcut;
		}
		shortcut.getParentFile().mkdirs();
		Files.writeString(shortcut.toPath(), content, StandardCharsets.UTF_8);
		shortcut.setExecutable(true);
		Logger.getLogger(getClass().getName()).info("Wrote the shortcut " + shortcut); //$NON-NLS-1$
		return shortcut;
	}
}
