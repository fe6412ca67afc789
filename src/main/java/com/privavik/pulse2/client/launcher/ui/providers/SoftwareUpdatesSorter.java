/*
 * Orders the software updates table first by category and then by case-insensitive name, with ties
 * broken by id.
 */
package com.privavik.pulse2.client.launcher.ui.providers;

import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Orders the software updates table: updates, then additions, then removals,
 * each by name.
 */
@SuppressWarnings("deprecation")
public class SoftwareUpdatesSorter extends ViewerSorter {

	public SoftwareUpdatesSorter() {
	}

	@Override
	public int category(Object element) {
		if (element instanceof SoftwareUpdate) {
			switch (((SoftwareUpdate) element).getType()) {
			case UPDATE:
				return 0;
			case ADD:
				return 1;
			case DELETE:
				return 2;
			}
		}
		// Anything that is not a SoftwareUpdate sorts after all updates.
		return 3;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int byCategory = Integer.compare(category(e1), category(e2));
		// Two non-update elements compare as equal here.
		if (byCategory != 0 || !(e1 instanceof SoftwareUpdate) || !(e2 instanceof SoftwareUpdate)) {
			return byCategory;
		}
		SoftwareUpdate u1 = (SoftwareUpdate) e1;
		SoftwareUpdate u2 = (SoftwareUpdate) e2;
		int byName = SoftwareUpdatesLabelProvider.getName(u1).compareToIgnoreCase(SoftwareUpdatesLabelProvider.getName(u2));
		// Names that differ only in case fall back to the case-sensitive id, so equal names still
		// get a fixed order.
		return byName != 0 ? byName : u1.getId().compareTo(u2.getId());
	}
}
