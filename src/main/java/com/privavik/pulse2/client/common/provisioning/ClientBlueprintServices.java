/*
 * Loads blueprints from the Pulse server and from installed p2 profiles, converts them to and from
 * a properties-based file format, and saves them to the server. An installed profile stores the
 * blueprint text under PROFILE_BLUEPRINT, and load() merges three possible copies: the installed
 * one, one queued in the configuration area's "queued" folder, and the server's. save() writes to
 * the queue file only when the server call fails while offline, and the next online load() sends
 * that file before reading the server copy. toProperties() and parse(Properties) are mirror
 * images, so a blueprint read back from serialize() or a queue file keeps its scopes,
 * requirements, settings and branding.
 */
package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.VersionRange;

/**
 * Loads blueprints from the Pulse server and from installed p2 profiles,
 * reads and writes the blueprint file format, and saves blueprints to the
 * server (queued in the configuration area while the server is unreachable).
 */
public class ClientBlueprintServices {

	/**
	 * Profile property holding the blueprint text in the file format; profiles without it are not
	 * treated as blueprint installations.
	 */
	public static final String PROFILE_BLUEPRINT = "pulse.blueprint"; //$NON-NLS-1$
	/**
	 * Profile property naming the blueprint id, used to find an installation whose p2 profile id
	 * differs from the blueprint id.
	 */
	public static final String PROFILE_BLUEPRINT_ID = "pulse.blueprintid"; //$NON-NLS-1$
	private static final String PLUGIN_ID = "com.privavik.pulse2.client.common.provisioning"; //$NON-NLS-1$
	/**
	 * Key prefixes of the file format: branding.title and branding.description, and
	 * properties.<name> for each blueprint setting.
	 */
	private static final String BRANDING = "branding."; //$NON-NLS-1$
	private static final String PROPERTIES = "properties."; //$NON-NLS-1$
	private static final Logger LOGGER = Logger.getLogger(ClientBlueprintServices.class.getName());

	/** The blueprint stored in an installed profile, or null. */
	public static ClientBlueprint getBlueprint(IProfile profile, IProgressMonitor monitor) {
		String text = profile.getProperty(PROFILE_BLUEPRINT);
		if (text == null) {
			return null;
		}
		ClientBlueprint blueprint = parse(text);
		blueprint.setProfileID(profile.getProfileId());
		// An installed copy is its own applied state and is already persisted, so it starts with
		// no pending changes.
		blueprint.markApplied(blueprint);
		blueprint.markPersisted();
		return blueprint;
	}

	/**
	 * The blueprint from the server (with the changes queued locally, which are
	 * sent first); when offline, the queued or installed one.
	 */
	public static ClientBlueprint getBlueprint(String id, IProgressMonitor monitor) throws CoreException {
		// The installed profile is looked up before loading so that offline use can fall back to
		// it.
		return load(id, findInstalledProfile(id));
	}

	/** Like {@link #getBlueprint(String, IProgressMonitor)} for a given installation. */
	public static ClientBlueprint getBlueprint(ClientBlueprint installed, IProgressMonitor monitor) throws CoreException {
		IProfile profile = installed.getProfile();
		// Without a profile of its own, the installation is resolved again through the registry by
		// its primary id.
		return profile == null ? getBlueprint(installed.getPrimaryID(), monitor) : load(installed.getPrimaryID(), profile);
	}

	private static ClientBlueprint load(String id, IProfile profile) throws CoreException {
		ClientBlueprint installed = profile == null ? null : getBlueprint(profile, null);
		ClientBlueprint queued = getQueuedBlueprint(id);
		ClientBlueprint server = null;
		String failure = null;
		boolean orphaned = false;
		boolean reachable = true;
		// Queued offline changes are sent first; on success the queue file is deleted and queued
		// is cleared, so the fresh server copy below wins.
		if (queued != null) {
			try {
				PulseServices.getInstance().call("saveBlueprint", toProperties(queued)); //$NON-NLS-1$
				getQueueFile(id).delete();
				queued = null;
			} catch (CoreException e) {
				// A failure while offline skips the server read below; a failure while online
				// keeps the server's message as the sync failure to report.
				reachable = !isOffline();
				failure = reachable ? e.getStatus().getMessage() : null;
			}
		}
		if (reachable) {
			try {
				Properties args = new Properties();
				args.setProperty("id", id); //$NON-NLS-1$
				server = parse(PulseServices.getInstance().call("blueprint", args)); //$NON-NLS-1$
			} catch (CoreException e) {
				// A server failure is fatal only when there is no installed or queued copy to fall
				// back on.
				if (installed == null && queued == null) {
					throw e;
				}
				// Online but not readable from the server means the blueprint is kept locally
				// though the server no longer serves it.
				orphaned = !isOffline();
				LOGGER.log(Level.WARNING, "Profile " + id + " not read from the server", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Precedence is queued, then server, then installed; for example, offline with a queue
		// file and an installation, the queued copy is returned.
		ClientBlueprint result = queued != null ? queued : server != null ? server : installed;
		if (result == null) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "The profile " + id //$NON-NLS-1$
					+ " is not available while the Pulse server cannot be reached")); //$NON-NLS-1$
		}
		result.markPersisted();
		if (queued != null) {
			// A still-queued result remembers the newest copy known from the server side, falling
			// back to the installed or queued copy itself.
			result.markServerVersion(server != null ? server : installed != null ? installed : queued);
			result.setSyncFailure(failure);
		}
		// The applied state always comes from the installation when there is one, so changes not
		// yet installed remain visible as pending.
		if (installed != null) {
			result.setProfileID(installed.getProfileID());
			result.markApplied(installed);
		} else {
			result.markApplied(result);
		}
		result.setOrphanedFromServer(orphaned);
		return result;
	}

	/** The profile installed for the blueprint (preferring the one named like it), or null. */
	private static IProfile findInstalledProfile(String id) {
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		// A profile named exactly like the blueprint is preferred; otherwise the first registered
		// profile with matching PROFILE_BLUEPRINT_ID and blueprint text is used.
		IProfile named = registry.getProfile(id);
		if (named != null && named.getProperty(PROFILE_BLUEPRINT) != null) {
			return named;
		}
		for (IProfile profile : registry.getProfiles()) {
			if (id.equals(profile.getProperty(PROFILE_BLUEPRINT_ID)) && profile.getProperty(PROFILE_BLUEPRINT) != null) {
				return profile;
			}
		}
		return null;
	}

	/** The signed-in user's blueprints on the server (none when anonymous). */
	public static List<ClientBlueprint> getServerBlueprints(IProgressMonitor monitor) throws CoreException {
		// An anonymous user gets an empty list without contacting the server.
		List<ClientBlueprint> result = new ArrayList<ClientBlueprint>();
		String user = PulseServices.getInstance().getUserID();
		if (user == null) {
			return result;
		}
		Properties args = new Properties();
		args.setProperty("user", user); //$NON-NLS-1$
		String ids = PulseServices.getInstance().call("blueprints", args).getProperty("ids"); //$NON-NLS-1$ //$NON-NLS-2$
		// Each id goes through getBlueprint(String, ...), so queued changes of each one are sent
		// and installed copies merged.
		for (String id : ClientCatalogServices.list(ids)) {
			result.add(getBlueprint(id, monitor));
		}
		return result;
	}

	/** The blueprints of all installed profiles. */
	public static List<ClientBlueprint> getInstalledBlueprints() {
		List<ClientBlueprint> result = new ArrayList<ClientBlueprint>();
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		for (IProfile profile : registry.getProfiles()) {
			try {
				ClientBlueprint blueprint = getBlueprint(profile, null);
				if (blueprint != null) {
					result.add(blueprint);
				}
			} catch (RuntimeException e) {
				LOGGER.log(Level.WARNING, "Unreadable profile " + profile.getProfileId(), e); //$NON-NLS-1$
			}
		}
		return result;
	}

	/**
	 * Saves the blueprint to the server; when the server cannot be reached it
	 * is queued locally and sent when the blueprint is next loaded online.
	 */
	public static void save(ClientBlueprint blueprint) throws CoreException {
		try {
			PulseServices.getInstance().call("saveBlueprint", toProperties(blueprint)); //$NON-NLS-1$
			// A successful save discards any older queued changes of the same blueprint.
			getQueueFile(blueprint.getPrimaryID()).delete();
			blueprint.markPersisted();
			blueprint.setSyncFailure(null);
			return;
		} catch (CoreException e) {
			// Only connection failures fall through to queueing; a server that answers with an
			// error still fails the save.
			if (!isOffline()) {
				throw e;
			}
		}
		// The queue file holds the same properties as sent to the server, so getQueuedBlueprint()
		// can parse it back directly.
		File queue = getQueueFile(blueprint.getPrimaryID());
		queue.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(queue)) {
			toProperties(blueprint).store(out, null);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Could not queue the changes of " //$NON-NLS-1$
					+ blueprint.getPrimaryID() + " in " + queue, e)); //$NON-NLS-1$
		}
		blueprint.markQueued();
		LOGGER.info("Pulse server not reachable; changes of " + blueprint.getPrimaryID() + " queued in " + queue); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Whether the last contact with the server failed to connect. */
	private static boolean isOffline() {
		return PulseServices.getInstance().isOffline();
	}

	public static File getQueueFile(String id) {
		return new File(new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "queued"), id + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The blueprint as queued locally for the server, or null when nothing is queued. */
	public static ClientBlueprint getQueuedBlueprint(String id) {
		File queue = getQueueFile(id);
		if (!queue.isFile()) {
			return null;
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(queue)) {
			properties.load(in);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Unreadable queued changes " + queue, e); //$NON-NLS-1$
			return null;
		}
		return parse(properties);
	}

	/** The blueprint in the blueprint file format (properties text, sorted keys). */
	public static String serialize(ClientBlueprint blueprint) {
		StringWriter out = new StringWriter();
		try {
			toProperties(blueprint).store(out, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder text = new StringBuilder();
		// Properties.store writes a timestamp comment line, which is dropped so the same blueprint
		// always serializes to the same text; trimming also removes a trailing carriage return.
		for (String line : out.toString().split("\n")) { //$NON-NLS-1$
			if (!line.startsWith("#")) { //$NON-NLS-1$
				text.append(line.trim()).append('\n');
			}
		}
		return text.toString();
	}

	public static ClientBlueprint parse(String text) {
		Properties properties = new Properties();
		try {
			properties.load(new StringReader(text));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return parse(properties);
	}

	public static ClientBlueprint parse(Properties properties) {
		// Keys are sorted into settings (properties. prefix) and free attributes; id, realm,
		// branding and scoped requirement keys are read separately below.
		Map<String, String> attributes = new HashMap<String, String>();
		Map<String, String> settings = new TreeMap<String, String>();
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith(PROPERTIES)) {
				settings.put(key.substring(PROPERTIES.length()), properties.getProperty(key));
			} else if (!key.equals("id") && !key.equals("realm") && !key.startsWith(BRANDING) //$NON-NLS-1$ //$NON-NLS-2$
					&& scopeOf(key) == null) {
				attributes.put(key, properties.getProperty(key));
			}
		}
		String id = properties.getProperty("id"); //$NON-NLS-1$
		// A missing realm is read as 0.
		ClientBlueprint blueprint = new ClientBlueprint(id,
				Integer.parseInt(properties.getProperty("realm", "0").trim()), attributes); //$NON-NLS-1$ //$NON-NLS-2$
		// The title defaults to the id and the description to empty text, so every parsed
		// blueprint has branding.
		blueprint.load(ClientBlueprintRequirementScope.BASE, new ClientBlueprintBranding(
				properties.getProperty(BRANDING + "title", id), properties.getProperty(BRANDING + "description", ""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (!settings.isEmpty()) {
			blueprint.load(ClientBlueprintRequirementScope.BASE, new ClientBlueprintProperties(settings));
		}
		for (String key : properties.stringPropertyNames()) {
			ClientBlueprintRequirementScope scope = scopeOf(key);
			if (scope == null) {
				continue;
			}
			// The rest of the key after the scope name and dot, for example "capability.0" for the
			// key "BASE.capability.0".
			String kind = key.substring(scope.name().length() + 1);
			String value = properties.getProperty(key).trim();
			try {
				if (kind.equals("software")) { //$NON-NLS-1$
					for (String software : ClientCatalogServices.list(value)) {
						blueprint.load(scope, new ClientBlueprintRequiredSoftware(software));
					}
				} else if (kind.startsWith("capability.")) { //$NON-NLS-1$
					// The limit -1 keeps empty trailing fields, so "ns|name||" yields four parts
					// and an empty range or site reads as null.
					String[] parts = value.split("\\|", -1); //$NON-NLS-1$
					ClientBlueprintRequiredCapability capability = new ClientBlueprintRequiredCapability();
					capability.setNamespace(parts[0]);
					capability.setName(parts[1]);
					capability.setOmniRange(parts.length > 2 && parts[2].length() > 0 ? new VersionRange(parts[2]) : null);
					capability.setUpdateSiteURI(parts.length > 3 && parts[3].length() > 0 ? new URI(parts[3]) : null);
					blueprint.load(scope, capability);
				} else if (kind.startsWith("site.")) { //$NON-NLS-1$
					String[] parts = value.split("\\|", -1); //$NON-NLS-1$
					ClientBlueprintUpdateSite site = new ClientBlueprintUpdateSite();
					site.setAlias(parts[0]);
					site.setUpdateSiteURI(new URI(parts[1]));
					// Metadata and artifact flags are read only from the long form with at least
					// four fields; the short form "alias|uri" keeps the site's own defaults.
					if (parts.length > 3) {
						site.setMetadata(Boolean.parseBoolean(parts[2]));
						site.setArtifacts(Boolean.parseBoolean(parts[3]));
					}
					site.setFlag(parts.length > 4 && parts[4].length() > 0 ? parts[4] : null);
					blueprint.load(scope, site);
				}
			} catch (URISyntaxException | RuntimeException e) {
				LOGGER.log(Level.WARNING, "Skipping unreadable requirement " + key + "=" + value + " of " + id, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		return blueprint;
	}

	/**
	 * Returns the first scope whose name plus a dot starts the key, or null for keys outside all
	 * scopes.
	 */
	private static ClientBlueprintRequirementScope scopeOf(String key) {
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			if (key.startsWith(scope.name() + '.')) {
				return scope;
			}
		}
		return null;
	}

	/** The blueprint in the file format, as sent with saveBlueprint. */
	public static Properties toProperties(ClientBlueprint blueprint) {
		Properties properties = new SortedProperties();
		// Attributes go in first, so the id, realm, branding and scoped keys written next replace
		// any attribute of the same name.
		properties.putAll(blueprint.getAttributes());
		properties.setProperty("id", blueprint.getPrimaryID()); //$NON-NLS-1$
		properties.setProperty("realm", Integer.toString(blueprint.getRealmID())); //$NON-NLS-1$
		ClientBlueprintBranding branding = blueprint.getBranding();
		properties.setProperty(BRANDING + "title", branding.getTitle()); //$NON-NLS-1$
		properties.setProperty(BRANDING + "description", branding.getDescription()); //$NON-NLS-1$
		ClientBlueprintProperties settings = blueprint.getMergedRequirement(ClientBlueprintProperties.class);
		if (settings != null) {
			for (Map.Entry<String, String> setting : settings.getValues().entrySet()) {
				properties.setProperty(PROPERTIES + setting.getKey(), setting.getValue());
			}
		}
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			StringBuilder software = new StringBuilder();
			// Capability and site keys are numbered from 0 within each scope, for example
			// BASE.site.0 and BASE.site.1.
			int capabilities = 0;
			int sites = 0;
			for (ClientBlueprintRequirement req : blueprint.getRequirementsByScope(scope)) {
				if (req instanceof ClientBlueprintRequiredSoftware) {
					software.append(software.length() > 0 ? "," : "") //$NON-NLS-1$ //$NON-NLS-2$
							.append(((ClientBlueprintRequiredSoftware) req).getCatalogSoftwareID());
				} else if (req instanceof ClientBlueprintRequiredCapability) {
					ClientBlueprintRequiredCapability capability = (ClientBlueprintRequiredCapability) req;
					properties.setProperty(scope.name() + ".capability." + capabilities++, //$NON-NLS-1$
							capability.getNamespace() + '|' + capability.getName() + '|' + capability.getOmniRange() + '|'
									+ (capability.getUpdateSiteURI() == null ? "" : capability.getUpdateSiteURI())); //$NON-NLS-1$
				} else if (req instanceof ClientBlueprintUpdateSite) {
					ClientBlueprintUpdateSite site = (ClientBlueprintUpdateSite) req;
					// A '|' in the alias becomes '/' so the alias stays one field; a missing alias
					// is written as the site's URI.
					String alias = site.getAlias() == null ? site.getUpdateSiteURI().toString() : site.getAlias().replace('|', '/');
					String value = alias + '|' + site.getUpdateSiteURI();
					// The long form is written only when a value differs from the defaults of
					// metadata and artifacts both true and no flag; otherwise "alias|uri" is
					// enough.
					if (!site.isMetadata() || !site.isArtifacts() || site.getFlag() != null) {
						value += "|" + site.isMetadata() + '|' + site.isArtifacts() + '|' + (site.getFlag() == null ? "" : site.getFlag()); //$NON-NLS-1$ //$NON-NLS-2$
					}
					properties.setProperty(scope.name() + ".site." + sites++, value); //$NON-NLS-1$
				}
			}
			// A scope without software gets no software key, matching parse(), which loads
			// software only when that key exists.
			if (software.length() > 0) {
				properties.setProperty(scope.name() + ".software", software.toString()); //$NON-NLS-1$
			}
		}
		return properties;
	}
}
