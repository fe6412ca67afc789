package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.transition.ChooseSoftwareFromCatalogBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.SelectSoftwareToAddTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;

/**
 * The user picks software from the catalog and the update sites to add to a
 * profile. Changes (such as added sites) go to a working copy of the profile,
 * so that Back leaves the profile as it was.
 */
public class ChooseSoftwareFromCatalogState extends State {

	private final ClientBlueprint original;
	private final ClientBlueprint working;
	private final ClientCatalog softwareRoot;

	/**
	 * @param softwareRoot the catalog software offered (the whole catalog, or
	 *                     the related software of one entry)
	 */
	public ChooseSoftwareFromCatalogState(LauncherFlow flow, ClientBlueprint blueprint, ClientCatalog softwareRoot) {
		super(flow, blueprint.getPropertyScope());
		this.original = blueprint;
		this.working = blueprint.copy();
		this.softwareRoot = softwareRoot;
	}

	/** The working copy the chosen software is added to. */
	public ClientBlueprint getBlueprint() {
		return working;
	}

	/** The profile as it was before this state. */
	public ClientBlueprint getOriginalBlueprint() {
		return original;
	}

	/** The viewer input: the catalog software offered. */
	public Object getSoftwareRoot() {
		return softwareRoot;
	}

	public ChooseSoftwareFromCatalogBackTransition viaBack() {
		return new ChooseSoftwareFromCatalogBackTransition(this);
	}

	public SelectSoftwareToAddTransition viaSelectSoftwareToAdd() {
		return new SelectSoftwareToAddTransition(this);
	}
}
