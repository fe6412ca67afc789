package com.privavik.pulse2.client.common.launcher;

/**
 * A host that keeps a backgrounded operation running after the launcher
 * window closes (such as the Pulse explorer). The launcher alone has none, so
 * the states hand on null and the pages hide the "run in background" link.
 */
public interface IBackgroundableAware {
}
