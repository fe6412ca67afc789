/*
 * Specializes the resolving page for update flows: the blueprint comes from a
 * BlueprintResolvingUpdateState and the first transition resolves an update. The continue path,
 * reached only after the bad-update-site dialog, throws instead of transitioning.
 */
package com.privavik.pulse2.client.launcher.ui.pages;

import com.privavik.pulse2.client.common.launcher.state.BlueprintResolvingUpdateState;
import com.privavik.pulse2.client.common.launcher.transition.AbstractTransition;
import com.privavik.pulse2.client.common.launcher.transition.FatalErrorTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public class BlueprintResolvingUpdatePage extends BlueprintResolvingPage {

	private BlueprintResolvingUpdateState getBlueprintResolvingUpdateState() {
		return (BlueprintResolvingUpdateState) getState();
	}

	@Override
	protected ClientBlueprint getBlueprint() {
		return getBlueprintResolvingUpdateState().getBlueprint();
	}

	@Override
	protected AbstractTransition getContinueTransition() {
		// The parent's job does not catch this unchecked exception, so choosing to continue ends
		// the job with only its finally block run and no page change.
		throw new IllegalStateException(
				"Bad update sites are not reported during offline update flows; unable to proceed");
	}

	@Override
	protected FatalErrorTransition getFatalErrorTransition() {
		return super.getFatalErrorTransition();
	}

	@Override
	protected AbstractTransition getNormalTransition() {
		return getBlueprintResolvingUpdateState().viaResolveUpdate();
	}
}
