/*
 * Stands in for Maynstall (outside code, not on Maven Central): only the members the Pulse launcher calls.
 */
package org.eclipse.maynstall.common.util;

/**
 * Defaults of a deployment.
 */
public class DeploymentDefaults {

	public static final String PRODUCT_NAME_PROPERTY = "com.privavik.pulse.product.name"; //$NON-NLS-1$

	/** The product's name: the setting (system property) or "Pulse". */
	public static String getProductName() {
		String name = System.getProperty(PRODUCT_NAME_PROPERTY);
		return name == null || name.trim().isEmpty() ? "Pulse" : name.trim(); //$NON-NLS-1$
	}
}
