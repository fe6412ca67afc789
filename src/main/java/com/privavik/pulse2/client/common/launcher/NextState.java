package com.privavik.pulse2.client.common.launcher;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Creates the state that follows a successful sign-in (or anonymous use).
 */
public interface NextState {

	State create(IProgressMonitor monitor) throws TransitionFailedException;
}
