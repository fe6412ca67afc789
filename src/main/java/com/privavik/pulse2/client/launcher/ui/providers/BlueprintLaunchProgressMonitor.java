package com.privavik.pulse2.client.launcher.ui.providers;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

/**
 * Progress of an install or launch: the operation's own task name stays
 * ("Installing Hello Tools"), the p2 engine's task names (phases, artifacts)
 * are shown below it; empty names are dropped.
 */
public class BlueprintLaunchProgressMonitor extends ProgressMonitorWrapper {

	public BlueprintLaunchProgressMonitor(IProgressMonitor monitor) {
		super(monitor);
	}

	@Override
	public void setTaskName(String name) {
		subTask(name);
	}

	@Override
	public void subTask(String name) {
		if (name != null && name.trim().length() > 0) {
			super.subTask(name);
		}
	}
}
