package com.privavik.pulse2.client.common.provisioning.errors;

/**
 * The kind of failure an error report tells the server about.
 */
public enum ErrorReportType {
	/** installing or updating a blueprint's software failed */
	INSTALLFAILED,
	/** resolving a blueprint against its update sites failed */
	RESOLVEFAILED
}
