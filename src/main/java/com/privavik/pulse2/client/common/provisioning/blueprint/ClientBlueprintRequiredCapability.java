/*
 * Names a p2 capability by namespace and name with a version range. Identity is namespace|name, so
 * two capabilities that differ only in range are equal. It becomes a p2 requirement either with
 * its range or with any version.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.net.URI;

import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.VersionRange;

/**
 * A p2 capability (usually an installable unit by id) with a version range,
 * optionally with the update site that provides it.
 */
public class ClientBlueprintRequiredCapability extends ClientBlueprintRequirement {

	private String namespace;
	private String name;
	/**
	 * Never null, because setOmniRange turns null into the empty range, which is also the range
	 * toP2Requirement uses when versions are ignored.
	 */
	private VersionRange range = VersionRange.emptyRange;
	private URI updateSiteURI;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public URI getUpdateSiteURI() {
		return updateSiteURI;
	}

	public void setUpdateSiteURI(URI updateSiteURI) {
		this.updateSiteURI = updateSiteURI;
	}

	public VersionRange getOmniRange() {
		return range;
	}

	public void setOmniRange(VersionRange range) {
		this.range = range == null ? VersionRange.emptyRange : range;
	}

	/**
	 * isInstalled calls this first without versions to find any unit of this name, then with
	 * versions to tell INSTALLED from NEEDSUPDATE; the requirement has no filter and is neither
	 * optional nor multiple.
	 */
	@Override
	protected IRequirement toP2Requirement(ClientBlueprint blueprint, boolean withVersions) {
		return MetadataFactory.createRequirement(namespace, name,
				withVersions ? range : VersionRange.emptyRange, null, false, false);
	}

	/**
	 * Null when either part is unset, so hasIdentity is false; e.g. namespace
	 * org.eclipse.equinox.p2.iu and name a.b give org.eclipse.equinox.p2.iu|a.b.
	 */
	@Override
	protected String getKey() {
		return namespace == null || name == null ? null : namespace + '|' + name;
	}

	@Override
	protected int getKindOrder() {
		return 3;
	}

	@Override
	public String toPrettyString() {
		return name + ' ' + range;
	}
}
