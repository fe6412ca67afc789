package com.privavik.pulse2.client.launcher.ui.product;

import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;

import java.net.URI;
import java.util.Map;

import org.eclipse.maynstall.client.core.IMaynstallClient;

/**
 * The Maynstall client of an offline installer: sessions take their software from the installer's bundle.
 */
public class OfflineInstallerPulseClient implements IMaynstallClient {

	public void initializeSession(Map<String, Object> session) {
		OfflineInstallerBundleService service = OfflineInstallerBundleService.getInstance();
		URI repository = service.getRepositoryLocation();
		session.put("_offline", Boolean.TRUE); //$NON-NLS-1$
		session.put("_extraArtifacts", service.isExtraArtifacts()); //$NON-NLS-1$
		if (repository != null) {
			session.put("_repository", repository); //$NON-NLS-1$
		}
	}
}
