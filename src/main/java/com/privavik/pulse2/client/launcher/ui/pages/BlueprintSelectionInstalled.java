/*
 * Supplies the "Installed" list for blueprint selection from a set and owning page fixed at
 * construction, and describes each entry by its install location.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

public class BlueprintSelectionInstalled extends
		BlueprintSelectionAbstractBlueprintList {

	/**
	 * The constructor stores the caller's set directly, so later changes to that set are visible
	 * through getBlueprints.
	 */
	private Set<ClientBlueprint> installed;
	private IBlueprintSelectionPage page;

	public BlueprintSelectionInstalled(IBlueprintSelectionPage page,
			Set<ClientBlueprint> installed) {
		this.installed = installed;
		this.page = page;
	}

	public String getName() {
		return "Installed";
	}

	public String getTitle() {
		return "Choose from one of your installations:";
	}

	@Override
	protected Set<ClientBlueprint> getBlueprints() {
		return installed;
	}

	@Override
	protected IBlueprintSelectionPage getPage() {
		return page;
	}

	@Override
	protected String getDescription(ClientBlueprint blueprint) {
		// A null blueprint gives an empty description, and a blueprint without an install location
		// gives a fixed placeholder text.
		if (blueprint == null)
			return ""; //$NON-NLS-1$
		String installLocation = blueprint.getInstallLocation();
		if (installLocation != null) {
			return installLocation;
		} else {
			return "Install directory not available"; //$NON-NLS-1$
		}
	}
}
