package com.privavik.pulse2.common.ui;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;

import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Orders a profile's software tree: catalog software, then installable units,
 * then related units and notes; by label within each group.
 */
@SuppressWarnings("deprecation")
public class PulseSorter extends ViewerSorter {

	@Override
	public int category(Object element) {
		if (element instanceof ClientBlueprintRequiredSoftware) {
			return 0;
		}
		if (element instanceof ClientBlueprintRequiredCapability) {
			return 1;
		}
		if (element instanceof ClientBlueprintRelatedSoftware) {
			return 2;
		}
		return 3;
	}
}
