/*
 * An Equinox application that collects every class file ending in Test inside the test fragment
 * and loads each one through the host bundle. It runs them on a JUnit Platform launcher limited to
 * the Jupiter engine, then prints the failures and the counts. The exit value is EXIT_OK only when
 * tests were found and none failed; otherwise it is 1.
 */
package com.privavik.pulse2.client.launcher.ui.tests;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.engine.discovery.ClassSelector;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;

/**
 * Runs every *Test class of this fragment with the JUnit Platform inside
 * Equinox and prints "N passed, N failed" last.
 */
public class TestApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		Bundle fragment = Platform.getBundle("com.privavik.pulse2.client.launcher.ui.tests"); //$NON-NLS-1$
		Bundle host = Platform.getBundle("com.privavik.pulse2.client.launcher.ui"); //$NON-NLS-1$
		List<ClassSelector> selectors = new ArrayList<>();
		// Searches recursively from the fragment root. findEntries may return null, hence the
		// empty-list fallback.
		Enumeration<URL> entries = fragment.findEntries("/", "*Test.class", true); //$NON-NLS-1$ //$NON-NLS-2$
		for (URL entry : entries == null ? Collections.<URL> emptyList() : Collections.list(entries)) {
			// An entry path such as /a/b/FooTest.class becomes a.b.FooTest: the leading slash is
			// cut, the suffix is dropped and the slashes become dots. Names containing $ belong to
			// nested classes and are skipped.
			String name = entry.getPath().substring(1).replace(".class", "").replace('/', '.'); //$NON-NLS-1$ //$NON-NLS-2$
			if (!name.contains("$")) { //$NON-NLS-1$
				// Loading goes through the host bundle, because a fragment's classes are loaded by
				// its host.
				selectors.add(DiscoverySelectors.selectClass(host.loadClass(name)));
			}
		}
		// Auto-registration is turned off for engines and for every kind of listener and filter,
		// so only the engine added here runs.
		LauncherConfig config = LauncherConfig.builder()
				.enableTestEngineAutoRegistration(false)
				.enableLauncherSessionListenerAutoRegistration(false)
				.enableLauncherDiscoveryListenerAutoRegistration(false)
				.enablePostDiscoveryFilterAutoRegistration(false)
				.enableTestExecutionListenerAutoRegistration(false)
				.addTestEngines(new JupiterTestEngine()).build();
		Launcher launcher = LauncherFactory.create(config);
		LauncherDiscoveryRequest request = LauncherDiscoveryRequestBuilder.request().selectors(selectors).build();
		SummaryGeneratingListener listener = new SummaryGeneratingListener();
		launcher.execute(request, listener);
		TestExecutionSummary summary = listener.getSummary();
		PrintWriter out = new PrintWriter(System.out, true);
		// Each failure is printed with at most 25 stack-trace lines.
		summary.printFailuresTo(out, 25);
		long failed = summary.getTotalFailureCount();
		out.println(summary.getTestsSucceededCount() + " passed, " + failed + " failed"); //$NON-NLS-1$
		// A run that finds no tests, such as one against a wrong fragment name, still exits with
		// 1.
		return failed == 0 && summary.getTestsFoundCount() > 0 ? EXIT_OK : Integer.valueOf(1);
	}

	public void stop() {
	}
}
