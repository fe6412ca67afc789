package com.privavik.pulse2.client.common.launcher.model;

import java.net.URI;

/**
 * A tree node for an update site, identified by its URI; its data is the
 * blueprint's update-site requirement when the site comes from the blueprint.
 */
public class UpdateSiteReference {

	private final URI uri;
	private final String alias;
	private final boolean readOnly;
	private Object data;

	/**
	 * @param readOnly whether the user may not remove the site
	 */
	public UpdateSiteReference(URI uri, String alias, boolean readOnly) {
		this.uri = uri;
		this.alias = alias;
		this.readOnly = readOnly;
	}

	public URI getURI() {
		return uri;
	}

	public String getAlias() {
		return alias != null ? alias : uri.toString();
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UpdateSiteReference && ((UpdateSiteReference) obj).uri.equals(uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return getAlias();
	}
}
