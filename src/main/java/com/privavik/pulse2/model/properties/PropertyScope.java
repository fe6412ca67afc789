package com.privavik.pulse2.model.properties;

import com.privavik.pulse2.client.common.launcher.model.BrandingServices;

/**
 * A level at which settings and texts can be given. A look-up in a scope falls
 * back to its parent (a broader scope); scopes are equal when their ids are.
 */
public abstract class PropertyScope {

	/**
	 * @return the id the Pulse server knows the scope by, e.g. {@code system},
	 *         {@code installer:pulse}, {@code rb-3}, {@code rmb-7}
	 */
	public abstract String getID();

	/**
	 * @return the broader scope consulted when this one does not define a
	 *         property: the default installer scope of the running product,
	 *         or null for that scope itself
	 */
	public PropertyScope getParent() {
		PropertyScope defaultScope = BrandingServices.getScope();
		return equals(defaultScope) ? null : defaultScope;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PropertyScope && getID().equals(((PropertyScope) obj).getID());
	}

	@Override
	public int hashCode() {
		return getID().hashCode();
	}

	@Override
	public String toString() {
		return getID();
	}
}
