package com.privavik.pulse2.model.properties;

import com.privavik.pulse2.client.common.launcher.model.BrandingServices;

/**
 * The settings of one (branded) installer. Its parent is the default installer
 * scope of the running product, unless it is that scope.
 */
public class InstallerScope extends PropertyScope {

	private final String installerID;

	public InstallerScope(String installerID) {
		this.installerID = installerID;
	}

	public String getInstallerID() {
		return installerID;
	}

	@Override
	public String getID() {
		return "installer:" + installerID; //$NON-NLS-1$
	}

	@Override
	public PropertyScope getParent() {
		PropertyScope defaultScope = BrandingServices.getScope();
		return equals(defaultScope) ? null : defaultScope;
	}
}
