package com.privavik.pulse2.client.common.p2;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.Collector;

/**
 * Collects installable units from several query results (such as the
 * results of one query over several update sites).
 */
public class IUCollector extends Collector<IInstallableUnit> {
}
