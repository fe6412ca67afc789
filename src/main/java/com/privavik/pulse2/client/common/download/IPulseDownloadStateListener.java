package com.privavik.pulse2.client.common.download;

/**
 * Told when p2 starts and stops downloading artifacts.
 */
public interface IPulseDownloadStateListener {

	void downloadsStarted();

	void downloadsStopped();
}
