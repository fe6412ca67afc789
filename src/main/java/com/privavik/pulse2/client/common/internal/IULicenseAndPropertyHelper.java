package com.privavik.pulse2.client.common.internal;

import java.util.Locale;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Reads properties of installable units in the user's language.
 */
public class IULicenseAndPropertyHelper {

	/**
	 * @return the property translated for the locale (p2 resolves "%key"
	 *         values from the unit's translations), or null when absent
	 */
	public static String getIUProperty(IInstallableUnit iu, String key, Locale locale) {
		String value = iu.getProperty(key, locale == null ? Locale.getDefault().toString() : locale.toString());
		if (value == null || value.startsWith("%")) { //$NON-NLS-1$
			String plain = iu.getProperty(key);
			return plain == null || plain.startsWith("%") ? null : plain; //$NON-NLS-1$
		}
		return value;
	}
}
