/*
 * Checks that a failure report passed to ErrorReporterService.report ends up as a properties file
 * named by the returned id under the reports folder of the pulse.test.data directory. The file
 * must hold the report's type, message and status text, plus the log lines that a
 * CollectingLogListener gathered. Only a warning logged while that listener was registered may
 * appear in the stored log.
 */
package com.privavik.pulse2.client.common.provisioning.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

public class ErrorReporterServiceTest {

	@Test
	public void aFailureIsStoredByTheServerWithTheLogCollectedMeanwhile() throws IOException {
		Logger logger = Logger.getLogger(getClass().getName());
		CollectingLogListener log = CollectingLogListener.registerNewListener();
		try {
			logger.warning("unzip of hello.zip failed");
		} finally {
			// Unregistering in finally ends collection before the second warning, so that warning
			// must be missing from the stored log.
			CollectingLogListener.unregister(log);
		}
		logger.warning("logged after the operation");

		String id = ErrorReporterService.report(ErrorReportType.INSTALLFAILED, "Error installing rmb-1-Hello Tools",
				new Status(IStatus.ERROR, "test", "Install failed", new IOException("disk full")), log);

		assertNotNull(id, "the server stored the report");
		Properties stored = new Properties();
		try (InputStream in = new FileInputStream(
				new File(System.getProperty("pulse.test.data"), "reports/" + id + ".properties"))) {
			stored.load(in);
		}
		assertEquals("INSTALLFAILED", stored.getProperty("type"));
		assertEquals("Error installing rmb-1-Hello Tools", stored.getProperty("message"));
		assertTrue(stored.getProperty("status").contains("Install failed"));
		// The stored status text must carry the exception attached to the Status as well as the
		// status message.
		assertTrue(stored.getProperty("status").contains("java.io.IOException: disk full"));
		assertTrue(stored.getProperty("log").contains("unzip of hello.zip failed"));
		assertFalse(stored.getProperty("log").contains("logged after the operation"));
	}
}
