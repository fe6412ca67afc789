package com.privavik.pulse2.client.launcher.ui.providers;

import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * Columns of the software updates table: the unit's name (or id), the
 * installed version and the version it changes to.
 */
public class SoftwareUpdatesLabelProvider extends LabelProvider implements ITableLabelProvider {

	public static final String[] COLUMN_NAMES = { "Name", "Installed Version", "New Version" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public static final int[] COLUMN_STYLE = { SWT.LEFT, SWT.LEFT, SWT.LEFT };

	private static final int NAME = 0;
	private static final int OLD_VERSION = 1;
	private static final int NEW_VERSION = 2;

	private final boolean showImages;
	private boolean showOnlyIDs;
	private boolean showQualifiers;

	/**
	 * @param showImages whether the name column shows the installable-unit
	 *                   image
	 */
	public SoftwareUpdatesLabelProvider(boolean showImages) {
		this.showImages = showImages;
	}

	/** @param showOnlyIDs true: the name column shows unit ids instead of names */
	public void setShowOnlyIDs(boolean showOnlyIDs) {
		this.showOnlyIDs = showOnlyIDs;
	}

	/** @param showQualifiers true: versions with their qualifiers */
	public void setShowQualifiers(boolean showQualifiers) {
		this.showQualifiers = showQualifiers;
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if (showImages && columnIndex == NAME && element instanceof SoftwareUpdate) {
			return LauncherUIActivator.getImage(new SystemOverrideScope(),
					"com.privavik.pulse.explorer.image.installable.unit"); //$NON-NLS-1$
		}
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if (!(element instanceof SoftwareUpdate)) {
			return columnIndex == NAME ? String.valueOf(element) : ""; //$NON-NLS-1$
		}
		SoftwareUpdate update = (SoftwareUpdate) element;
		switch (columnIndex) {
		case NAME:
			return showOnlyIDs ? update.getId() : getName(update);
		case OLD_VERSION:
			return update.getOldIU() == null
					? text("com.privavik.pulse.launcher.update.not.installed.label") //$NON-NLS-1$
					: format(update.getOldIU().getVersion());
		case NEW_VERSION:
			return update.getNewIU() == null
					? text("com.privavik.pulse.launcher.update.removed.label") //$NON-NLS-1$
					: format(update.getNewIU().getVersion());
		default:
			return ""; //$NON-NLS-1$
		}
	}

	@Override
	public String getText(Object element) {
		return getColumnText(element, NAME);
	}

	/** @return the unit's (localized) name, else its id */
	public static String getName(SoftwareUpdate update) {
		IInstallableUnit unit = update.getNewIU() != null ? update.getNewIU() : update.getOldIU();
		String name = unit == null ? null
				: IULicenseAndPropertyHelper.getIUProperty(unit, IInstallableUnit.PROP_NAME,
						PropertyServices.getDefinedLocale());
		return name == null || name.trim().isEmpty() ? update.getId() : name;
	}

	private String format(Version version) {
		if (showQualifiers || !version.isOSGiCompatible()) {
			return version.toString();
		}
		// OSGi versions: major, minor, micro, then the qualifier
		return version.getSegment(0) + "." + version.getSegment(1) + "." + version.getSegment(2); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String text(String key) {
		return PropertyServices.getStringProperty(key, new SystemOverrideScope());
	}
}
