/*
 * Supplies the software tree of a profile to a JFace tree viewer. getElements lists the profile's
 * merged required software and capabilities, followed by the unapplied removals. getChildren gives
 * each required software entry its catalog installable unit and, when some related catalog
 * software is not yet in the profile, a text node naming it. Each child's parent is recorded so
 * getParent can answer, and inputChanged forgets those records.
 */
package com.privavik.pulse2.client.launcher.ui.providers;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The software tree of a profile: its catalog software and installable units
 * (not its update sites, branding or settings), plus those removed but not
 * yet applied; beneath catalog software the unit it installs and a note when
 * related software is available.
 */
public class BlueprintSoftwareContentProvider implements ITreeContentProvider {

	private final ClientCatalog catalog;
	private final ClientBlueprint blueprint;
	private final ClientBlueprintDiffs unappliedChanges;
	/**
	 * Maps each child handed out to the element it was listed under.
	 */
	private final Map<Object, Object> parents = new HashMap<Object, Object>();

	public BlueprintSoftwareContentProvider(ClientCatalog catalog, ClientBlueprint blueprint,
			ClientBlueprintDiffs unappliedChanges) {
		this.catalog = catalog;
		this.blueprint = blueprint;
		this.unappliedChanges = unappliedChanges;
	}

	public Object[] getElements(Object inputElement) {
		// The linked set keeps the merged requirements before the removals and shows a requirement
		// that is in both only once.
		Set<ClientBlueprintRequirement> shown = new LinkedHashSet<ClientBlueprintRequirement>();
		addSoftware(shown, blueprint.getMergedRequirements(false));
		addSoftware(shown, unappliedChanges.getRemovals());
		return shown.toArray();
	}

	private static void addSoftware(Set<ClientBlueprintRequirement> shown, Collection<ClientBlueprintRequirement> reqs) {
		for (ClientBlueprintRequirement req : reqs) {
			// Every other requirement kind is left out of the tree.
			if (req instanceof ClientBlueprintRequiredSoftware || req instanceof ClientBlueprintRequiredCapability) {
				shown.add(req);
			}
		}
	}

	public Object[] getChildren(Object parentElement) {
		List<Object> children = new ArrayList<Object>();
		if (parentElement instanceof ClientBlueprintRequiredSoftware) {
			ClientBlueprintRequiredSoftware software = (ClientBlueprintRequiredSoftware) parentElement;
			// Software that the catalog does not know gets no children.
			ClientCatalogSoftware entry = catalog.getSoftwareByID(software.getCatalogSoftwareID());
			if (entry != null && entry.getInstallableUnitID() != null) {
				children.add(new ClientBlueprintRelatedSoftware(software, entry.getInstallableUnitID()));
			}
			if (entry != null && entry.hasOptionalSoftware()) {
				StringBuilder available = new StringBuilder();
				Collection<ClientBlueprintRequirement> merged = blueprint.getMergedRequirements(false);
				for (String relatedID : entry.getRelatedSoftwareIDs()) {
					ClientCatalogSoftware related = catalog.getSoftwareByID(relatedID);
					// Related software counts as available when the catalog knows it and the
					// merged requirements hold no equal required software. With related IDs a
					// (already required) and b titled "Docs", the note reads "Related software
					// available: Docs".
					if (related != null && !merged.contains(new ClientBlueprintRequiredSoftware(relatedID))) {
						available.append(available.length() > 0 ? ", " : "").append(related.getTitle()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				if (available.length() > 0) {
					children.add("Related software available: " + available); //$NON-NLS-1$
				}
			}
		}
		for (Object child : children) {
			// getParent only knows elements returned from getChildren since the last input change;
			// top-level elements have no entry and get null.
			parents.put(child, parentElement);
		}
		return children.toArray();
	}

	public Object getParent(Object element) {
		return parents.get(element);
	}

	public boolean hasChildren(Object element) {
		// Builds the children in full, which also records their parents.
		return getChildren(element).length > 0;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		parents.clear();
	}

	public void dispose() {
	}
}
