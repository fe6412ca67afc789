/*
 * Supplies the "To share" list for blueprint selection from a set and owning page fixed at
 * construction. Unlike the installed list, it does not override getDescription.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

public class BlueprintSelectionToShare extends
		BlueprintSelectionAbstractBlueprintList {

	private Set<ClientBlueprint> toShare;
	private IBlueprintSelectionPage page;

	public BlueprintSelectionToShare(IBlueprintSelectionPage page,
			Set<ClientBlueprint> toShare) {
		this.toShare = toShare;
		this.page = page;
	}

	public String getName() {
		return "To share";
	}

	public String getTitle() {
		return "Choose from one of your profiles:";
	}

	@Override
	protected Set<ClientBlueprint> getBlueprints() {
		return toShare;
	}

	@Override
	protected IBlueprintSelectionPage getPage() {
		return page;
	}
}
