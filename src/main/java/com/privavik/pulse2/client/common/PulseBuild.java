package com.privavik.pulse2.client.common;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Describes the build that runs: the versions of the named bundles that are
 * installed.
 */
public final class PulseBuild {

	private PulseBuild() {
	}

	/**
	 * @param bundleNames symbolic names of the bundles to report, in order
	 * @return e.g. {@code com.privavik.pulse2.client.launcher.ui_1.0.0}, names
	 *         separated by commas; {@code unknown} when none is installed
	 */
	public static String getVersion(String[] bundleNames) {
		Bundle self = FrameworkUtil.getBundle(PulseBuild.class);
		BundleContext context = self == null ? null : self.getBundleContext();
		StringBuilder version = new StringBuilder();
		if (context != null) {
			Bundle[] bundles = context.getBundles();
			for (String name : bundleNames) {
				for (Bundle bundle : bundles) {
					if (name.equals(bundle.getSymbolicName())) {
						if (version.length() > 0) {
							version.append(", "); //$NON-NLS-1$
						}
						version.append(name).append('_').append(bundle.getVersion());
					}
				}
			}
		}
		return version.length() == 0 ? "unknown" : version.toString(); //$NON-NLS-1$
	}
}
