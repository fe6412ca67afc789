package com.privavik.pulse2.client.launcher.ui;

import com.privavik.pulse2.client.auth.addon.service.ILauncherLogin;
import com.privavik.pulse2.client.properties.BinaryCache;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class LauncherUIActivator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.privavik.pulse2.client.launcher.ui"; //$NON-NLS-1$

	private static LauncherUIActivator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static LauncherUIActivator getDefault() {
		return plugin;
	}

	/**
	 * The image a property names: the value of the key in the scope is the name
	 * of a binary resource ({@link BinaryCache}). Images are kept in the plug-in's
	 * image registry per scope, key and resource, and disposed with the display.
	 *
	 * @return the image, or null when the key names none or it cannot be read
	 */
	public static Image getImage(PropertyScope scope, String key) {
		String name = PropertyServices.getStringProperty(key, scope);
		if (name == null) {
			Logger.getLogger(LauncherUIActivator.class.getName()).warning("No image defined for " + key); //$NON-NLS-1$
			return null;
		}
		// Images must be created on the display's thread, so a call from any other thread repeats
		// itself there and waits for the result.
		if (Display.getCurrent() == null) {
			Image[] result = new Image[1];
			Display.getDefault().syncExec(() -> result[0] = getImage(scope, key));
			return result[0];
		}
		// The id includes the resource name, so a changed property value gets a new entry. A null
		// scope gives an empty prefix, e.g. "|key|logo.png".
		String id = (scope == null ? "" : scope.getID()) + '|' + key + '|' + name; //$NON-NLS-1$
		ImageRegistry registry = imageRegistry();
		Image image = registry.get(id);
		if (image == null) {
			byte[] data = BinaryCache.getBinary(name);
			// A missing binary yields null without a warning, unlike a missing key.
			if (data == null) {
				return null;
			}
			try {
				image = new Image(Display.getCurrent(), new ByteArrayInputStream(data));
			} catch (SWTException e) {
				Logger.getLogger(LauncherUIActivator.class.getName()).log(Level.WARNING, "Image " + name + " cannot be read", e); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}
			// Only an image that was read is registered, so a failed read is tried again on the
			// next call.
			registry.put(id, image);
		}
		return image;
	}

	/**
	 * @return the branding images for window icons (16, 32, 48 and 64 pixels),
	 *         those that exist
	 */
	public static Image[] getDialogIcons(PropertyScope scope) {
		List<Image> icons = new ArrayList<>();
		for (int size : new int[] { 16, 32, 48, 64 }) {
			Image icon = getImage(scope, "com.privavik.pulse.client.image.pulse.branding." + size); //$NON-NLS-1$
			if (icon != null) {
				icons.add(icon);
			}
		}
		return icons.toArray(new Image[icons.size()]);
	}

	/**
	 * Used while the plug-in is not started, so images still have a registry.
	 */
	private static ImageRegistry fallbackRegistry;

	/**
	 * Synchronized so that only one fallback registry is created.
	 */
	private static synchronized ImageRegistry imageRegistry() {
		if (plugin != null) {
			return plugin.getImageRegistry();
		}
		if (fallbackRegistry == null) {
			fallbackRegistry = new ImageRegistry(Display.getCurrent());
		}
		return fallbackRegistry;
	}

	/**
	 * The login is overridden when a login add-on registers its service.
	 */
	public boolean isLoginOverrided(PropertyScope scope) {
		// Any registered ILauncherLogin service counts, whatever the scope.
		return getBundle().getBundleContext().getServiceReference(ILauncherLogin.class) != null;
	}

	public ILauncherLogin getLauncherLogin() {
		ServiceReference<ILauncherLogin> ref = getBundle().getBundleContext()
				.getServiceReference(ILauncherLogin.class);
		// Null when no login service is registered.
		return ref == null ? null : getBundle().getBundleContext().getService(ref);
	}
}
