/*
 * Opens the catalog choice limited to the related software of one entry in the profile. transition
 * looks up the catalog for the source's blueprint and finds the catalog software matching the
 * parent's catalog software ID. It then builds a catalog subset from that software's related IDs.
 * It fails if the catalog lookup throws, if setParentSoftware was never called, if the ID is not
 * in the catalog, or if the software found has no optional software.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSoftwareDetailsState;
import com.privavik.pulse2.client.common.launcher.state.ChooseSoftwareFromCatalogState;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Modify: offers the optional related software of one catalog software.
 */
public class ChangeRelatedSoftwareTransition extends AbstractTransition {

	/**
	 * Stays null until setParentSoftware is called.
	 */
	private ClientBlueprintRequiredSoftware parentSoftware;

	public ChangeRelatedSoftwareTransition(BlueprintSoftwareDetailsState source) {
		super(source);
	}

	public void setParentSoftware(ClientBlueprintRequiredSoftware parentSoftware) {
		this.parentSoftware = parentSoftware;
	}

	@Override
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		ClientBlueprint blueprint = ((BlueprintSoftwareDetailsState) getSource()).getBlueprint();
		ClientCatalog catalog;
		try {
			catalog = ClientCatalogServices.getCatalogForBlueprint(blueprint);
		} catch (CoreException e) {
			throw new TransitionFailedException(e.getStatus());
		}
		// A null parent is not looked up; it falls into the same error as an ID the catalog does
		// not know.
		ClientCatalogSoftware parent = parentSoftware == null ? null
				: catalog.getSoftwareByID(parentSoftware.getCatalogSoftwareID());
		// The test uses hasOptionalSoftware, while the subset below is built from
		// getRelatedSoftwareIDs.
		if (parent == null || !parent.hasOptionalSoftware()) {
			throw new TransitionFailedException(new Status(IStatus.ERROR,
					"com.privavik.pulse2.client.common.provisioning", //$NON-NLS-1$
					"The selected software has no related software to choose from")); //$NON-NLS-1$
		}
		// The blueprint is passed unchanged; only the catalog offered is narrowed.
		return new ChooseSoftwareFromCatalogState(getSource().getFlow(), blueprint,
				catalog.subset(parent.getRelatedSoftwareIDs()));
	}
}
