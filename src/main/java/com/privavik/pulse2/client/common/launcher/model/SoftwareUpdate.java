package com.privavik.pulse2.client.common.launcher.model;

import java.util.Objects;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * One change of a profile's software: a unit added, updated to a newer
 * version or removed.
 */
public class SoftwareUpdate {

	private final String id;
	private final SoftwareUpdateType type;
	private final IInstallableUnit oldIU;
	private final IInstallableUnit newIU;

	/**
	 * @param oldIU the installed unit (null for ADD)
	 * @param newIU the unit that replaces it (null for DELETE)
	 */
	public SoftwareUpdate(String id, SoftwareUpdateType type, IInstallableUnit oldIU, IInstallableUnit newIU) {
		this.id = id;
		this.type = type;
		this.oldIU = oldIU;
		this.newIU = newIU;
	}

	/** @return the id of the installable unit */
	public String getId() {
		return id;
	}

	public SoftwareUpdateType getType() {
		return type;
	}

	public IInstallableUnit getOldIU() {
		return oldIU;
	}

	public IInstallableUnit getNewIU() {
		return newIU;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SoftwareUpdate)) {
			return false;
		}
		SoftwareUpdate other = (SoftwareUpdate) o;
		return id.equals(other.id) && type == other.type && Objects.equals(oldIU, other.oldIU)
				&& Objects.equals(newIU, other.newIU);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, type, oldIU, newIU);
	}

	@Override
	public String toString() {
		return type + " " + id + " " + (oldIU == null ? "" : oldIU.getVersion()) + "->" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ (newIU == null ? "" : newIU.getVersion()); //$NON-NLS-1$
	}
}
