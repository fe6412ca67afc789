package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * Told when the software of a profile has been installed or updated.
 */
public interface IInstallCompleteListener {

	void installationComplete(ClientBlueprint blueprint);
}
