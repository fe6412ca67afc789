/*
 * Labels the software catalog tree by element type: getText and getImage choose by type, getFont
 * makes bold every element that the current content provider says has children, and getForeground
 * grays elements in the shared unmodifiable set as well as plain strings. Software icons are
 * decoded from each software's image bytes on first request, cached per software (a failed or
 * empty one is cached as null), and disposed together with the provider. The content provider can
 * be replaced, so the bold decision follows the tree's current content.
 */
package com.privavik.pulse2.client.launcher.ui.providers;

import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.launcher.model.UpdateSiteReference;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogRoot;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the catalog page's tree: group nodes (catalog, sites,
 * categories) in bold, software with its catalog icon, units by name and
 * version; what the profile already requires is gray.
 */
public class SoftwareCatalogLabelProvider extends LabelProvider implements IFontProvider, IColorProvider {

	/**
	 * Not final: setContentProvider replaces it, and getFont asks it about children.
	 */
	private ITreeContentProvider contentProvider;
	/**
	 * Also supplies the device on which icons are created.
	 */
	private final Font boldFont;
	/**
	 * Held by reference, so changes the owner makes show up on the next refresh.
	 */
	private final Set<Object> unmodifiable;
	private final Color grayColor;
	/**
	 * A null value means the software has no usable icon; it is kept so that the bytes are not
	 * decoded again.
	 */
	private final Map<ClientCatalogSoftware, Image> icons = new HashMap<ClientCatalogSoftware, Image>();

	public SoftwareCatalogLabelProvider(ITreeContentProvider contentProvider, Font boldFont, Set<Object> unmodifiable,
			Color grayColor) {
		this.contentProvider = contentProvider;
		this.boldFont = boldFont;
		this.unmodifiable = unmodifiable;
		this.grayColor = grayColor;
	}

	public void setContentProvider(ITreeContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof ClientCatalogRoot) {
			// The root label comes from the system override scope, not from a catalog scope.
			return PropertyServices.getStringProperty("com.privavik.pulse.explorer.catalog.root.label", //$NON-NLS-1$
					new SystemOverrideScope());
		}
		if (element instanceof ClientCatalogSoftware) {
			return ((ClientCatalogSoftware) element).getTitle();
		}
		if (element instanceof UpdateSiteReference) {
			return ((UpdateSiteReference) element).getAlias();
		}
		if (element instanceof IInstallableUnit) {
			IInstallableUnit iu = (IInstallableUnit) element;
			String name = IULicenseAndPropertyHelper.getIUProperty(iu, IInstallableUnit.PROP_NAME,
					PropertyServices.getDefinedLocale());
			// Example: the name "Editor" at version 1.2.0 gives "Editor 1.2.0"; without a name,
			// the id takes its place.
			return (name != null ? name : iu.getId()) + ' ' + iu.getVersion();
		}
		// Other elements, such as plain strings, show their string form; null shows as "null".
		return String.valueOf(element);
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof ClientCatalogSoftware) {
			ClientCatalogSoftware software = (ClientCatalogSoftware) element;
			// containsKey rather than a null check, so a cached null is not decoded again on each
			// repaint.
			if (!icons.containsKey(software)) {
				icons.put(software, createIcon(software));
			}
			Image icon = icons.get(software);
			// The fallback is an activator image; this provider does not own it and does not
			// dispose it.
			return icon != null ? icon : LauncherUIActivator.getImage(new SystemOverrideScope(),
					"com.privavik.pulse.explorer.image.launcher.software"); //$NON-NLS-1$
		}
		if (element instanceof IInstallableUnit) {
			return LauncherUIActivator.getImage(new SystemOverrideScope(),
					"com.privavik.pulse.explorer.image.installable.unit"); //$NON-NLS-1$
		}
		return null;
	}

	private Image createIcon(ClientCatalogSoftware software) {
		// No bytes, or an empty array, means no icon of its own.
		if (software.getImage() == null || software.getImage().length == 0) {
			return null;
		}
		try {
			// The image belongs to this provider until dispose.
			return new Image(boldFont.getDevice(), new ByteArrayInputStream(software.getImage()));
		} catch (SWTException e) {
			Logger.getLogger(SoftwareCatalogLabelProvider.class.getName()).log(Level.WARNING,
					"Unreadable icon of catalog software " + software.getID(), e); //$NON-NLS-1$
			return null;
		}
	}

	public Font getFont(Object element) {
		// Group nodes are recognized only by having children, whatever their type.
		return contentProvider.hasChildren(element) ? boldFont : null;
	}

	public Color getForeground(Object element) {
		// Plain string elements are always gray, whether or not they are in the set.
		return unmodifiable.contains(element) || element instanceof String ? grayColor : null;
	}

	public Color getBackground(Object element) {
		return null;
	}

	@Override
	public void dispose() {
		// Only images this provider decoded are disposed; null entries are skipped.
		for (Image icon : icons.values()) {
			if (icon != null) {
				icon.dispose();
			}
		}
		// Clearing prevents the same images from being disposed twice if dispose runs again.
		icons.clear();
		super.dispose();
	}
}
