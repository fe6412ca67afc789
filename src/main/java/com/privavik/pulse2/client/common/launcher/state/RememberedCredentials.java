package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.launcher.state.CredentialsEntryState.LoginApproach;
import com.privavik.pulse2.common.util.PropertiesFiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The sign-in remembered in {@code <configuration dir>/credentials.properties}:
 * the approach used last ({@link #APPROACH}), the user id and, when the user
 * asked for it, the password.
 */
public final class RememberedCredentials {

	public static final String FILE_NAME = "credentials.properties"; //$NON-NLS-1$
	public static final String APPROACH = "approach"; //$NON-NLS-1$
	public static final String USER_ID = "userID"; //$NON-NLS-1$
	public static final String PASSWORD = "password"; //$NON-NLS-1$

	private static final Logger LOGGER = Logger.getLogger(RememberedCredentials.class.getName());

	private RememberedCredentials() {
	}

	public static File getFile() {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), FILE_NAME);
	}

	/**
	 * @return the remembered values; empty when nothing is remembered or the
	 *         file cannot be read
	 */
	public static synchronized Properties load() {
		return PropertiesFiles.load(getFile());
	}

	/**
	 * Remembers the approach, and the user id and password where given (null
	 * forgets the remembered one).
	 */
	public static synchronized void save(LoginApproach approach, String userID, String password) {
		Properties properties = new Properties();
		properties.setProperty(APPROACH, approach.name());
		if (userID != null) {
			properties.setProperty(USER_ID, userID);
		}
		if (password != null) {
			properties.setProperty(PASSWORD, password);
		}
		File file = getFile();
		try {
			file.getParentFile().mkdirs();
			if (!file.exists()) {
				Files.createFile(file.toPath());
			}
			try {
				Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------")); //$NON-NLS-1$
			} catch (UnsupportedOperationException e) {
				// not a POSIX file system: the folder's permissions apply
			}
			PropertiesFiles.store(properties, file, "Pulse sign-in"); //$NON-NLS-1$
		} catch (IOException e) {
			// the sign-in itself succeeded; only the next start will ask again
			LOGGER.log(Level.WARNING, "Cannot remember the sign-in in " + file, e); //$NON-NLS-1$
		}
	}
}
