/*
 * Stands in for Maynstall (outside code, not on Maven Central): only the members the Pulse launcher calls.
 */
package org.eclipse.maynstall.common.util;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

	/** Deletes a file or a folder with everything in it; returns whether it is gone. */
	public static boolean recursiveDelete(File file) {
		File[] children = file.isDirectory() && !isLink(file) ? file.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				recursiveDelete(child);
			}
		}
		return file.delete() || !file.exists();
	}

	/**
	 * Deletes a file or folder with everything in it when the JVM exits. deleteOnExit works in reverse order of
	 * registration, so the folder is registered before its contents: contents go first (depth-first).
	 */
	public static void queueRecursiveForDelete(File file) {
		file.deleteOnExit();
		File[] children = file.isDirectory() && !isLink(file) ? file.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				queueRecursiveForDelete(child);
			}
		}
	}

	private static boolean isLink(File file) {
		return java.nio.file.Files.isSymbolicLink(file.toPath());
	}
}
