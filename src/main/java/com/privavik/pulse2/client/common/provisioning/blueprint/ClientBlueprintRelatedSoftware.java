package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * An installable unit related to a required software (shown beneath it in the
 * software tree), named by the unit's id.
 */
public class ClientBlueprintRelatedSoftware {

	private final ClientBlueprintRequiredSoftware parent;
	private final String name;

	public ClientBlueprintRelatedSoftware(ClientBlueprintRequiredSoftware parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	public ClientBlueprintRequiredSoftware getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ClientBlueprintRelatedSoftware
				&& ((ClientBlueprintRelatedSoftware) obj).parent.equals(parent)
				&& ((ClientBlueprintRelatedSoftware) obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return parent.hashCode() * 31 + name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
