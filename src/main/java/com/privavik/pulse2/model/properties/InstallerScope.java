package com.privavik.pulse2.model.properties;

/**
 * The settings of one (branded) installer. Its parent is the default installer
 * scope of the running product, unless it is that scope.
 */
public class InstallerScope extends PropertyScope {

	private final String installerID;

	public InstallerScope(String installerID) {
		this.installerID = installerID;
	}

	@Override
	public String getID() {
		return "installer:" + installerID; //$NON-NLS-1$
	}
}
