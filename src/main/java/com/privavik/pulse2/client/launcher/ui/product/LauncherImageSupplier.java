package com.privavik.pulse2.client.launcher.ui.product;

import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.logging.Level;
import java.util.logging.Logger;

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
		try {
			return LauncherUIActivator.getDialogIcons(scope);
		} catch (RuntimeException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "No window icons for " + scope.getID() + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
			return new Image[0];
		}
	}

	/** The image shown beside the progress. */
	public Image getImage() {
		try {
			return LauncherUIActivator.getImage(scope, IMAGE_KEY);
		} catch (RuntimeException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "No image " + IMAGE_KEY + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
	}
}
