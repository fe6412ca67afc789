/*
 * A blueprint's title and description, kept as a requirement; every branding has the same key, so
 * any two brandings are equal and a set holds one at most, sorted by order 0 ahead of the kinds
 * with higher order; it installs nothing, so isInstalled reports NOTAPPLICABLE.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * Title and description of a blueprint; at most one per blueprint.
 */
public class ClientBlueprintBranding extends ClientBlueprintRequirement {

	private final String title;
	private final String description;

	public ClientBlueprintBranding(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	@Override
	protected String getKey() {
		return "branding"; //$NON-NLS-1$
	}

	@Override
	protected int getKindOrder() {
		return 0;
	}

	@Override
	public String toPrettyString() {
		return "branding " + title; //$NON-NLS-1$
	}
}
