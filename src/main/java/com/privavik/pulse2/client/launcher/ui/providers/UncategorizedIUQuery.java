package com.privavik.pulse2.client.launcher.ui.providers;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.MatchQuery;

/**
 * Matches group units that are neither one of the given categories nor required by any of them.
 */
public class UncategorizedIUQuery extends MatchQuery<IInstallableUnit> {
	private IInstallableUnit[] categoryIUs;

	public UncategorizedIUQuery(IInstallableUnit[] categoryIUs) {
		this.categoryIUs = categoryIUs;
	}

	public boolean isMatch(IInstallableUnit candidate) {
		// Only units whose group property is exactly "true" can match.
		if (!"true".equals(candidate.getProperty("org.eclipse.equinox.p2.type.group"))) //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		// The array must not be null; with no categories, every group unit matches.
		for (IInstallableUnit category : categoryIUs) {
			// check whether candidate is a category
			if (category == candidate)
				return false;
			// check whether candidate is required by the category
			for (IRequirement requirement : category.getRequirements()) {
				for (IProvidedCapability capability : candidate
						.getProvidedCapabilities()) {
					if (requirement.isMatch(candidate))
						return false;
				}
			}
		}

		// candidate is not a category nor is a requirement of any category
		return true;
	}
}
