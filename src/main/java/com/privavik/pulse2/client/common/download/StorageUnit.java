package com.privavik.pulse2.client.common.download;

import java.util.Locale;

/**
 * Units to show byte counts in (powers of 1024).
 */
public enum StorageUnit {
	BYTE("B", 1L), //$NON-NLS-1$
	KILOBYTE("KB", 1L << 10), //$NON-NLS-1$
	MEGABYTE("MB", 1L << 20), //$NON-NLS-1$
	GIGABYTE("GB", 1L << 30), //$NON-NLS-1$
	TERABYTE("TB", 1L << 40); //$NON-NLS-1$

	private final String symbol;
	private final long bytes;

	StorageUnit(String symbol, long bytes) {
		this.symbol = symbol;
		this.bytes = bytes;
	}

	/** @return the largest unit not larger than the size */
	public static StorageUnit of(long size) {
		long magnitude = Math.abs(size);
		StorageUnit result = BYTE;
		for (StorageUnit unit : values()) {
			if (magnitude >= unit.bytes) {
				result = unit;
			}
		}
		return result;
	}

	/** @return the size in this unit, e.g. "1.5 MB" or "12 B" */
	public String format(long size) {
		if (this == BYTE) {
			return size + " " + symbol; //$NON-NLS-1$
		}
		return String.format(Locale.ROOT, "%.1f %s", (double) size / bytes, symbol); //$NON-NLS-1$
	}
}
