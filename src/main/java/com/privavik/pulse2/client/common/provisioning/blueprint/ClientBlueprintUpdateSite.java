package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.net.URI;

/**
 * An update site the blueprint's software is read from.
 */
public class ClientBlueprintUpdateSite extends ClientBlueprintRequirement {

	private String alias;
	private URI updateSiteURI;
	private boolean metadata = true;
	private boolean artifacts = true;
	private String flag;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public URI getUpdateSiteURI() {
		return updateSiteURI;
	}

	public void setUpdateSiteURI(URI updateSiteURI) {
		this.updateSiteURI = updateSiteURI;
	}

	/** Whether the site is read for metadata (installable units). */
	public boolean isMetadata() {
		return metadata;
	}

	public void setMetadata(boolean metadata) {
		this.metadata = metadata;
	}

	/** Whether the site is read for artifacts (downloads). */
	public boolean isArtifacts() {
		return artifacts;
	}

	public void setArtifacts(boolean artifacts) {
		this.artifacts = artifacts;
	}

	/** A free-form marker the server may attach to a site, or null. */
	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	@Override
	protected String getKey() {
		return updateSiteURI == null ? null : updateSiteURI.toString();
	}

	@Override
	protected int getKindOrder() {
		return 4;
	}

	@Override
	public String toPrettyString() {
		return "update site " + (alias != null ? alias + " (" + updateSiteURI + ')' : String.valueOf(updateSiteURI)); //$NON-NLS-1$
	}
}
