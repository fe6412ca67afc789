package com.privavik.pulse2.client.launcher.ui.product;

import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.swt.graphics.Image;

/**
 * The images of the start-up progress window, branded by the scope the launcher starts in. A missing image is
 * logged and left out: the window must open without it.
 */
public class LauncherImageSupplier {

	public static final String IMAGE_KEY = "com.privavik.pulse.client.image.pulse.branding.16"; //$NON-NLS-1$

	private final PropertyScope scope;

	public LauncherImageSupplier(PropertyScope scope) {
		this.scope = scope;
	}

	/** The window icons. */
	public Image[] getShellImages() {
		return LauncherUIActivator.getDialogIcons(scope);
	}

	/** The image shown beside the progress. */
	public Image getImage() {
		return LauncherUIActivator.getImage(scope, IMAGE_KEY);
	}
}
