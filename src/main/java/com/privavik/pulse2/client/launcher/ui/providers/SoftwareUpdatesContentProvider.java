package com.privavik.pulse2.client.launcher.ui.providers;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Rows of the software updates table: the updates in the input set.
 */
public class SoftwareUpdatesContentProvider implements IStructuredContentProvider {

	public SoftwareUpdatesContentProvider() {
	}

	@Override
	public Object[] getElements(Object input) {
		if (input instanceof Collection<?>) {
			return ((Collection<?>) input).toArray();
		}
		return new Object[0];
	}
}
