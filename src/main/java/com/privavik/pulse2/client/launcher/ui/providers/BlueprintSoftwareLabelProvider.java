/*
 * Supplies the names, icons, fonts and colors a JFace viewer shows for a blueprint's requirements,
 * in a tree or a table. A required-software element is matched to its catalog entry, and that
 * match is stored back on the requirement so later calls reuse it. Capabilities and related
 * software are matched to installable units by looking first in a local map, then in the
 * LauncherP2Services cache, and last by taking a placeholder from InstallableUnitLazyLoader, which
 * refreshes the viewer once the real unit is known. Column 0 shows the name and icon, and the
 * other columns show an install state computed once per requirement against the blueprint's
 * profile.
 */
package com.privavik.pulse2.client.launcher.ui.providers;

import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement.RequirementInstallState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.launcher.ui.LauncherUIActivator;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class BlueprintSoftwareLabelProvider extends LabelProvider implements IFontProvider, IColorProvider, ITableColorProvider, ITableLabelProvider {

	/**
	 * Besides giving the bold font, boldFont supplies the Device on which scaled catalog images
	 * are created, so it must not be null when getImage decodes catalog bytes.
	 */
	private Font boldFont;
	private Color grayColor;
	
	/**
	 * Keyed by capability or related-software name, so that later getText calls get the same
	 * placeholder back without asking the loader again; entries are never removed.
	 */
	private Map<String,IInstallableUnit> iuCache = new HashMap<String, IInstallableUnit>();
	/**
	 * Holds the images this provider creates, one per catalog software entry; dispose releases
	 * them.
	 */
	private Map<ClientCatalogSoftware,Image> imageCache = new HashMap<ClientCatalogSoftware, Image>();
	private InstallableUnitLazyLoader loader;
	private ClientCatalog catalog;
	/**
	 * Each requirement's install state is computed once and kept for the provider's lifetime, so
	 * the status columns do not query the profile on every repaint.
	 */
	private Map<ClientBlueprintRequirement,ClientBlueprintRequirement.RequirementInstallState> installedCache = new HashMap<ClientBlueprintRequirement,ClientBlueprintRequirement.RequirementInstallState>();
	private ClientBlueprint blueprint;
	private IProfile profile;
	
	public BlueprintSoftwareLabelProvider( StructuredViewer viewer, Font boldFont, Color grayColor, ClientCatalog catalog, ClientBlueprint blueprint ) {
		super();
		this.boldFont = boldFont;
		this.grayColor = grayColor;
		this.catalog = catalog;
		this.blueprint = blueprint;
		// The profile is read once here and may be null, in which case isInstalled reports
		// NOTAPPLICABLE for every requirement.
		this.profile = blueprint.getProfile();
		// The loader gets the viewer so it can refresh it after resolving units in the background.
		this.loader = new InstallableUnitLazyLoader(viewer);
	}
	
	public Image getImage(Object element) {
		if( element instanceof ClientBlueprintRequiredSoftware ) {
			ClientBlueprintRequiredSoftware software = (ClientBlueprintRequiredSoftware)element;
			// The catalog match stored on the requirement is tried first; a catalog lookup result
			// is written back so that getText and getUpdateSites skip the search.
			ClientCatalogSoftware catalogSoftware = software.retrieveSoftwareFromResolve();
			if( catalogSoftware == null ) {
				catalogSoftware = catalog.getSoftwareByID(software.getCatalogSoftwareID());
				if( catalogSoftware == null )
					return LauncherUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.launcher.software");
				software.markSoftwareInResolve(catalogSoftware);
			}
			
			// Catalog software with missing or zero-length image bytes gets the generic unit icon
			// instead of being decoded.
			if( catalogSoftware.getImage() == null || catalogSoftware.getImage().length == 0 )
				return LauncherUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.installable.unit");
		
			// A decode failure is logged and falls back to the generic icon; nothing is cached for
			// it, so decoding is tried again on the next call.
			try {
				Image image = imageCache.get(catalogSoftware);
				if( image == null ) {
					image = createScaled(catalogSoftware.getImage());
					imageCache.put(catalogSoftware, image);
				}
				return image;
			} catch (Exception e) {
				Logger.getLogger(BlueprintSoftwareLabelProvider.class.getName()).log(Level.WARNING, "There was an error while processing image from the local Catalog cache", e); 
				return LauncherUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.installable.unit");
			}
		} else if( element instanceof String ) {
			// Plain String elements get the related-software icon and, in getForeground, the gray
			// color.
			return LauncherUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.has.related.software");
		} else if( element instanceof IInstallableUnit ||
				   element instanceof ClientBlueprintRequiredCapability ) {
			return LauncherUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.installable.unit");
		}
		
		return LauncherUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.launcher.software");
	}
	
	// scales the image to fit 16x16, keeping its aspect ratio
	private Image createScaled( byte[] buffer ) throws IOException, InterruptedException {
		// Toolkit.createImage loads asynchronously, so the MediaTracker waits until the image's
		// pixels and size are known before getWidth and getHeight are read.
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		java.awt.Image image = toolkit.createImage( buffer );

		MediaTracker tracker = new MediaTracker( new Container() );
		tracker.addImage( image, 0 );
		tracker.waitForID( 0 );

		int width = 16;
		int height = 16;

		// Fits the image in a 16x16 box: a 32x16 image has ratio 2, which is above 1, so height
		// becomes 16 / 2 = 8, giving 16x8; a 16x32 image has ratio 0.5, so width becomes 16 * 0.5
		// = 8, giving 8x16.
		double aspectRatio = (double) width / (double) height;
		double imageRatio = (double) image.getWidth( null ) / (double) image.getHeight( null );

		if( aspectRatio < imageRatio ) {
			height = (int) ( width / imageRatio );
		} else {
			width = (int) ( height * imageRatio );
		}

		// getScaledInstance is also produced asynchronously, so the tracker waits again under a
		// second id before drawing.
		image = image.getScaledInstance( width, height, java.awt.Image.SCALE_AREA_AVERAGING );
		tracker.addImage( image, 1 );
		tracker.waitForID( 1 );

		BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
		Graphics2D imgGr = img.createGraphics();
		imgGr.drawImage( image, 0, 0, width, height, null );
		
		// encode as PNG bytes so SWT can load it as an Image
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write( img, "png", baos );
		
		// The SWT image is created on boldFont's device and is owned through imageCache until
		// dispose.
		return new Image(boldFont.getDevice(), new ByteArrayInputStream(baos.toByteArray()));
	}
	
	public String getText(Object element) {
		if( element instanceof ClientBlueprintRequiredSoftware ) {
			ClientBlueprintRequiredSoftware software = (ClientBlueprintRequiredSoftware)element;
			// Uses the same catalog lookup and write-back as getImage; software missing from the
			// catalog falls through to element.toString().
			ClientCatalogSoftware catalogSoftware = software.retrieveSoftwareFromResolve();
			if( catalogSoftware == null ) {
				catalogSoftware = catalog.getSoftwareByID(software.getCatalogSoftwareID());
				software.markSoftwareInResolve(catalogSoftware);
			}
			
			if( catalogSoftware != null )
				return catalogSoftware.getTitle();
		}
		
		if( element instanceof ClientBlueprintRequiredCapability ) {
			ClientBlueprintRequiredCapability capability = (ClientBlueprintRequiredCapability)element;
			// Lookup order is the local map, then the shared LauncherP2Services cache, then a
			// placeholder; only placeholders go into the local map.
			IInstallableUnit iu = iuCache.get(capability.getName());
			if( iu != null )
				return nameOf(iu);
			
			iu = LauncherP2Services.getInstance().getCachedInstallableUnit(capability.getName());
			if( iu != null ) {
				return nameOf(iu);
			} else {
				List<URI> uris = new ArrayList<URI>();
				
				// A capability with its own update site is searched only there; otherwise every
				// site named anywhere in the blueprint is searched.
				if( capability.getUpdateSiteURI() != null )
					uris.add(capability.getUpdateSiteURI());
				else
					uris.addAll(getUpdateSites(blueprint));
				
				// The placeholder is returned at once; the real unit is attached later by the
				// loader, after which the loader refreshes the viewer and this method runs again.
				iu = loader.getPlaceholderIU(capability.getName(), uris);
				this.iuCache.put(capability.getName(), iu);
				return nameOf(iu);
			}
		}

		if( element instanceof ClientBlueprintRelatedSoftware ) {
			ClientBlueprintRelatedSoftware rSoft = (ClientBlueprintRelatedSoftware)element;
			IInstallableUnit iu = iuCache.get(rSoft.getName());
			if( iu != null )
				return nameOf(iu);
			
			iu = LauncherP2Services.getInstance().getCachedInstallableUnit(rSoft.getName());
			if( iu != null ) {
				return nameOf(iu);
			} else {
				List<URI> uris = new ArrayList<URI>();
				
				// Related software has no site of its own, so it is always searched across all of
				// the blueprint's update sites.
				uris.addAll(getUpdateSites(blueprint));
				
				iu = loader.getPlaceholderIU(rSoft.getName(), uris);
				this.iuCache.put(rSoft.getName(), iu);
				return nameOf(iu);
			}
		}
		
		if( element instanceof ClientBlueprintUpdateSite ) {
			ClientBlueprintUpdateSite site = (ClientBlueprintUpdateSite)element;
			return "Update Site " + site.getAlias() + " (nyi)";
		}
		
		return element.toString();
	}

	/**
	 * Collects the distinct update sites of the merged requirements: each capability's or
	 * update-site entry's URI plus every site listed by resolved catalog software. The set drops
	 * duplicates, and software not found in the catalog adds nothing.
	 */
	private Collection<? extends URI> getUpdateSites(ClientBlueprint blueprint) {
		Set<URI> working = new HashSet<URI>();
		for( ClientBlueprintRequirement req : blueprint.getMergedRequirements(false) ) {
			URI uri = null;
			if( req instanceof ClientBlueprintRequiredCapability )
				uri = ((ClientBlueprintRequiredCapability)req).getUpdateSiteURI();
			if( req instanceof ClientBlueprintUpdateSite )
				uri = ((ClientBlueprintUpdateSite)req).getUpdateSiteURI();
			if( req instanceof ClientBlueprintRequiredSoftware ) {
				ClientBlueprintRequiredSoftware softwareReq = (ClientBlueprintRequiredSoftware)req;
				ClientCatalogSoftware catalogSoftware = softwareReq.retrieveSoftwareFromResolve();
				if( catalogSoftware == null ) {
					catalogSoftware = catalog.getSoftwareByID(softwareReq.getCatalogSoftwareID());
					if( catalogSoftware == null )
						continue;
					softwareReq.markSoftwareInResolve(catalogSoftware);
				}
				for( URI catalogUri : catalogSoftware.getUpdateSiteURIs() )
					working.add(catalogUri);
			}
			
			if( uri != null ) 
				working.add(uri);
		}
		return working;
	}

	private String nameOf(IInstallableUnit iu) {
		// Falls back to the unit id when no localized name is found, e.g.
		// "org.example.tools.feature.group" becomes "org.example.tools . . .".
		String name = IULicenseAndPropertyHelper.getIUProperty(iu, IInstallableUnit.PROP_NAME, PropertyServices.getDefinedLocale());
		if( name == null ) {
			name = iu.getId();
			if( name.endsWith(".feature.group") )
				name = name.substring(0, name.length() - ".feature.group".length());
			name += " . . .";
		}
		return name;
	}
	
	/**
	 * Requirements and strings use the viewer's default font (null); any other element is shown in
	 * bold.
	 */
	public Font getFont(Object element) {
		if( element instanceof ClientBlueprintRequirement ||
			element instanceof String)
			return null;
		return boldFont;
	}

	/**
	 * Only images this provider created are disposed; the font and color passed in are not.
	 */
	public void dispose() {
		super.dispose();
		for( Image image : imageCache.values() )
			image.dispose();
	}

	public Color getBackground(Object element) {
		return null;
	}

	public Color getForeground(Object element) {
		if( element instanceof String )
			return grayColor;
		return null;
	}

	public Color getBackground(Object element, int columnIndex) {
		return null;
	}

	/**
	 * Column 0 uses the element's own foreground; in other columns requirements in the
	 * NOTINSTALLED, REMOVED or NEEDSUPDATE states use the default color, while every other state,
	 * including NOTAPPLICABLE when there is no profile, is grayed.
	 */
	public Color getForeground(Object element, int columnIndex) {
		if( columnIndex == 0 )
			return getForeground(element);
		if( !(element instanceof ClientBlueprintRequirement) )
			return null;
		switch (isInstalled((ClientBlueprintRequirement)element)) {
			case NOTINSTALLED:
			case REMOVED:
			case NEEDSUPDATE:
				return null;
			default:
				return grayColor;
		}
	}

	public Image getColumnImage(Object element, int columnIndex) {
		if( columnIndex == 0 )
			return getImage(element);
		return null;
	}

	/**
	 * Non-requirement elements show an empty status; NOTAPPLICABLE and any state not listed below
	 * also show an empty string.
	 */
	public String getColumnText(Object element, int columnIndex) {
		if( columnIndex == 0 )
			return getText(element);
		if( !( element instanceof ClientBlueprintRequirement) )
			return "";
		switch (isInstalled((ClientBlueprintRequirement)element)) {
			case INSTALLED: return "Installed";
			case NOTINSTALLED: return "To Install";
			case REMOVED: return "To Remove";
			case NEEDSUPDATE: return "To Update";
			default:
				return "";
		}
	}
	
	/**
	 * The null-profile answer is returned without caching; any other state is stored so each
	 * requirement is checked against the profile only once.
	 */
	private RequirementInstallState isInstalled(ClientBlueprintRequirement element) {
		if( installedCache.containsKey(element) )
			return installedCache.get(element);
		if( profile == null )
			return RequirementInstallState.NOTAPPLICABLE; 
		
		RequirementInstallState state = element.isInstalled(blueprint, profile);
		installedCache.put(element, state);
		return state;
	}
}
