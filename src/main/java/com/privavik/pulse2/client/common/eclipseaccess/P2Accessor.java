package com.privavik.pulse2.client.common.eclipseaccess;

import java.lang.reflect.Field;
import java.net.URI;

import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.repository.IRepositoryManager;

/**
 * Bridges to p2 members the public API does not offer.
 */
public class P2Accessor {

	/** The artifact repositories the context was given (p2 keeps them in a private field). */
	public static URI[] ProvisioningContext_getArtifactRepositories(ProvisioningContext context) {
		if (context == null) {
			return new URI[0];
		}
		try {
			Field field = ProvisioningContext.class.getDeclaredField("artifactRepositories"); //$NON-NLS-1$
			field.setAccessible(true);
			URI[] repositories = (URI[]) field.get(context);
			return repositories == null ? new URI[0] : repositories.clone();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("This p2 version hides the artifact repositories differently", e); //$NON-NLS-1$
		}
	}

	/** The operands of a plan made by the p2 engine. */
	public static Operand[] ProvisioningPlan_getOperands(IProvisioningPlan plan) {
		return plan instanceof ProvisioningPlan ? ((ProvisioningPlan) plan).getOperands() : new Operand[0];
	}

	/**
	 * Forgets the in-memory ({@code memory:}) repositories a manager was given and drops the repositories it has
	 * loaded, so that the next load reads them again.
	 */
	public static void AbstractRepositoryManager_resetInMemoryRepos(AbstractRepositoryManager<?> manager) {
		if (manager == null) {
			return;
		}
		for (URI location : manager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL)) {
			if ("memory".equals(location.getScheme())) { //$NON-NLS-1$
				manager.removeRepository(location);
			}
		}
		manager.flushCache();
	}
}
