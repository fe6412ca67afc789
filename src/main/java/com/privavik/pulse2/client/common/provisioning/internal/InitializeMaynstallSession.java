package com.privavik.pulse2.client.common.provisioning.internal;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.services.PulseServices;

import java.util.Map;

import org.eclipse.maynstall.client.core.IMaynstallClient;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.common.util.DeploymentDefaults;

/**
 * Starts the Maynstall session of a launcher run: the values every action may need, plus what the Maynstall client
 * in use (e.g. the offline installer's) contributes.
 */
public class InitializeMaynstallSession {

	public static void initialize() {
		Map<String, Object> session = MaynstallActionServices.getInstance().getSession();
		synchronized (session) {
			session.clear();
			session.put("_productName", DeploymentDefaults.getProductName()); //$NON-NLS-1$
			session.put("_configurationDirectory", PulseClientPaths.getInstance().getConfigurationDirectory()); //$NON-NLS-1$
			session.put("_serverURL", PulseServices.getInstance().getServerURL()); //$NON-NLS-1$
			IMaynstallClient client = MaynstallActionServices.getInstance().getMaynstallClient();
			if (client != null) {
				client.initializeSession(session);
			}
		}
	}
}
