package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The settings of a blueprint (the file's "properties." keys, such as the
 * language and the program Launch runs); at most one per blueprint.
 */
public class ClientBlueprintProperties extends ClientBlueprintRequirement {

	public static final String LANGUAGE = "language"; //$NON-NLS-1$
	public static final String LAUNCH = "launch"; //$NON-NLS-1$

	private final Map<String, String> values;

	public ClientBlueprintProperties(Map<String, String> values) {
		this.values = Collections.unmodifiableMap(new TreeMap<String, String>(values));
	}

	public String getLanguage() {
		return values.get(LANGUAGE);
	}

	public String getLaunchCommand() {
		return values.get(LAUNCH);
	}

	public Map<String, String> getValues() {
		return values;
	}

	@Override
	protected String getKey() {
		return "properties"; //$NON-NLS-1$
	}

	@Override
	protected int getKindOrder() {
		return 1;
	}

	@Override
	public String toPrettyString() {
		return "properties " + values; //$NON-NLS-1$
	}
}
