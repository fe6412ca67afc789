package com.privavik.pulse2.client.launcher.ui.providers;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdateType;

import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * "Show All" off: only the updates of features and of the units the user
 * sees in a profile. A feature is a unit whose id ends with
 * {@code .feature.group} or that is a group; a unit the user sees is a root of
 * an installed profile (the units a blueprint asks for), or a unit being added
 * (the plan adds what the blueprint asks for as roots). Units pulled in as
 * dependencies are shown with "Show All" only.
 */
public class SoftwareUpdatesFilter extends ViewerFilter {

	private static final String FEATURE_SUFFIX = ".feature.group"; //$NON-NLS-1$

	private boolean onlyFeatures = true;

	public SoftwareUpdatesFilter() {
	}

	public void setOnlyFeatures(boolean onlyFeatures) {
		this.onlyFeatures = onlyFeatures;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (!onlyFeatures || !(element instanceof SoftwareUpdate)) {
			return true;
		}
		SoftwareUpdate update = (SoftwareUpdate) element;
		if (update.getId().endsWith(FEATURE_SUFFIX) || isGroup(update.getNewIU()) || isGroup(update.getOldIU())) {
			return true;
		}
		if (update.getType() == SoftwareUpdateType.ADD) {
			return true;
		}
		return isProfileRoot(update.getOldIU());
	}

	private static boolean isGroup(IInstallableUnit unit) {
		return unit != null && QueryUtil.isGroup(unit);
	}

	private static boolean isProfileRoot(IInstallableUnit unit) {
		if (unit == null) {
			return false;
		}
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		for (IProfile profile : registry.getProfiles()) {
			if (Boolean.TRUE.toString().equals(profile.getInstallableUnitProperty(unit, IProfile.PROP_PROFILE_ROOT_IU))) {
				return true;
			}
		}
		return false;
	}
}
