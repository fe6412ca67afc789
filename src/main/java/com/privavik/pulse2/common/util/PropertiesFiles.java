package com.privavik.pulse2.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client's small properties files (settings, remembered choices): read
 * leniently, written whole.
 */
public final class PropertiesFiles {

	private static final Logger LOGGER = Logger.getLogger(PropertiesFiles.class.getName());

	private PropertiesFiles() {
	}

	/**
	 * @return the file's properties; empty when the file does not exist or
	 *         cannot be read (logged)
	 */
	public static Properties load(File file) {
		Properties properties = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Cannot read " + file, e); //$NON-NLS-1$
			}
		}
		return properties;
	}

	/** Writes the properties to the file, creating its folder. */
	public static void store(Properties properties, File file, String comment) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, comment);
		}
	}
}
