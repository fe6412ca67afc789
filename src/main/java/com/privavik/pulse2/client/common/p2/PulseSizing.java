package com.privavik.pulse2.client.common.p2;

/**
 * What a provisioning plan adds: the disk space its new artifacts take and the
 * bytes that must be downloaded for them.
 */
public class PulseSizing {

	private final long diskSize;
	private final long dlSize;

	public PulseSizing(long diskSize, long dlSize) {
		this.diskSize = diskSize;
		this.dlSize = dlSize;
	}

	/** @return bytes the new software takes on disk */
	public long getDiskSize() {
		return diskSize;
	}

	/** @return bytes to download (artifacts not yet held locally) */
	public long getDlSize() {
		return dlSize;
	}

	@Override
	public String toString() {
		return "disk " + diskSize + ", download " + dlSize; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
