package com.privavik.pulse.client.common.shortcut;

import java.io.File;

/**
 * Facts about the computer the client runs on.
 */
public class PlatformServices {

	/** Free space on the volume of a location. */
	public static final class DiskSpace {
		private final File volume;
		private final long bytesAvailable;

		DiskSpace(File volume, long bytesAvailable) {
			this.volume = volume;
			this.bytesAvailable = bytesAvailable;
		}

		/** @return the existing folder the space was measured at, or null */
		public File getVolume() {
			return volume;
		}

		/** @return bytes this program may still write there, or -1 when unknown */
		public long getBytesAvailable() {
			return bytesAvailable;
		}
	}

	private static final PlatformServices INSTANCE = new PlatformServices();

	private PlatformServices() {
	}

	public static PlatformServices getInstance() {
		return INSTANCE;
	}

	/**
	 * The usable space where the location is or would be created (its nearest
	 * existing parent folder).
	 */
	public DiskSpace calculateDiskspace(File location) {
		File existing = location == null ? null : location.getAbsoluteFile();
		while (existing != null && !existing.exists()) {
			existing = existing.getParentFile();
		}
		if (existing == null) {
			return new DiskSpace(null, -1);
		}
		long usable = existing.getUsableSpace();
		return new DiskSpace(existing, usable > 0 ? usable : -1);
	}
}
