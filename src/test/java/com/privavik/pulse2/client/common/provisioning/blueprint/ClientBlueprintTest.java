/*
 * Checks ClientBlueprint's rules on parsed text: which scopes may change, which requirements are
 * refused, how scopes merge, and how a save made while the server cannot be reached is queued and
 * sent later. The queue test points PulseServices at an unreachable server and restores the server
 * URL, user and server file in finally.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.diff.ClientBlueprintDiffEntry;
import com.privavik.pulse2.client.launcher.ui.product.UninstallerInitializationCallback;
import com.privavik.pulse2.client.services.PulseServices;

import java.net.URI;
import java.nio.file.*;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.*;

/** The rules of a blueprint's requirements, and changes queued while the server is unreachable. */
public class ClientBlueprintTest {

	/**
	 * Software hello in BASE, a capability on unit pulse.docs with a version range in SHARED, and
	 * an update site aliased Mine in PERSONAL; capability lines read namespace|name|range| and
	 * site lines alias|URI.
	 */
	private static final String TEXT = "id=rmb-7\nrealm=7\nbranding.title=T\nBASE.software=hello\n"
			+ "SHARED.capability.0=org.eclipse.equinox.p2.iu|pulse.docs|[1.0.0,2.0.0)|\n"
			+ "PERSONAL.site.0=Mine|file:/tmp/mine\n";

	@BeforeAll
	public static void services() {
		if (!PulseServices.isInitialized()) {
			PulseServices.initialize(new UninstallerInitializationCallback());
		}
	}

	@Test
	public void onlyPersonalRequirementsCanBeChanged() throws Exception {
		// Only PERSONAL is modifiable; BASE changes throw UnmodifiableScopeException, and adding
		// then removing docs leaves PERSONAL with just its site.
		ClientBlueprint blueprint = ClientBlueprintServices.parse(TEXT);
		assertTrue(blueprint.isScopeModifiable(PERSONAL));
		assertFalse(blueprint.isScopeModifiable(SHARED));
		assertThrows(UnmodifiableScopeException.class,
				() -> blueprint.addRequirement(BASE, new ClientBlueprintRequiredSoftware("docs")));
		assertThrows(UnmodifiableScopeException.class,
				() -> blueprint.removeRequirement(BASE, new ClientBlueprintRequiredSoftware("hello")));
		blueprint.addRequirement(PERSONAL, new ClientBlueprintRequiredSoftware("docs"));
		blueprint.removeRequirement(PERSONAL, new ClientBlueprintRequiredSoftware("docs"));
		assertEquals(1, blueprint.getRequirementsByScope(PERSONAL).size());
	}

	@Test
	public void conflictingAndInvalidRequirementsAreRefused() {
		ClientBlueprint blueprint = ClientBlueprintServices.parse(TEXT);
		// hello is already required in BASE, so requiring it again in PERSONAL conflicts.
		assertThrows(ConflictingRequirementsException.class,
				() -> blueprint.addRequirement(PERSONAL, new ClientBlueprintRequiredSoftware("hello")));
		// A capability on pulse.docs without a range still conflicts with SHARED's ranged
		// capability on the same unit.
		ClientBlueprintRequiredCapability sameUnit = new ClientBlueprintRequiredCapability();
		sameUnit.setNamespace("org.eclipse.equinox.p2.iu");
		sameUnit.setName("pulse.docs");
		assertThrows(ConflictingRequirementsException.class, () -> blueprint.addRequirement(PERSONAL, sameUnit));
		// Software without an id, a capability without a name and a site without an address are
		// each invalid.
		assertThrows(InvalidRequirementException.class,
				() -> blueprint.addRequirement(PERSONAL, new ClientBlueprintRequiredSoftware()));
		assertThrows(InvalidRequirementException.class,
				() -> blueprint.addRequirement(PERSONAL, new ClientBlueprintRequiredCapability()));
		assertThrows(InvalidRequirementException.class,
				() -> blueprint.addRequirement(PERSONAL, new ClientBlueprintUpdateSite()));
	}

	@Test
	public void mergedRequirementsAreTheUnionOfTheScopes() {
		ClientBlueprint blueprint = ClientBlueprintServices.parse(TEXT);
		// Four merged entries: the branding, hello, the docs capability and the site.
		assertEquals(4, blueprint.getMergedRequirements(false).size(), "branding, software, capability, site");
		assertEquals("T", blueprint.getMergedRequirement(ClientBlueprintBranding.class).getTitle());
		// Software hello appears in the required units as pulse.hello, beside the capability's
		// pulse.docs.
		assertTrue(blueprint.getRequiredUnits().keySet().containsAll(Set.of("pulse.hello", "pulse.docs")));
		assertTrue(blueprint.getUpdateSiteURIs().contains(URI.create("file:/tmp/mine")));
		// At least two site URIs: PERSONAL's site plus one coming from the catalog software.
		assertTrue(blueprint.getUpdateSiteURIs().size() >= 2, "with the catalog software's site");
	}

	@Test
	public void changesAreQueuedWhileTheServerIsUnreachable() throws Exception {
		Path file = Paths.get(System.getProperty("pulse.test.data"), "blueprints", "rmb-1.properties");
		byte[] original = Files.readAllBytes(file);
		String url = System.getProperty(PulseServices.SERVER_URL_PROPERTY);
		// The signed-in user, saved because restore() signs the same user back in after
		// PulseServices is initialized again.
		String[] user = { PulseServices.getInstance().getUserID(), PulseServices.getInstance().getDisplayName() };
		ClientBlueprint blueprint = ClientBlueprintServices.getBlueprint("rmb-1", new NullProgressMonitor());
		ClientBlueprintRequiredSoftware docs = new ClientBlueprintRequiredSoftware("docs");
		blueprint.addRequirement(PERSONAL, docs);
		// Initializing PulseServices again with this server URL leaves the server unreachable, so
		// the save queues the change.
		System.setProperty(PulseServices.SERVER_URL_PROPERTY, "http://127.0.0.1:1/");
		PulseServices.initialize(new UninstallerInitializationCallback());
		try {
			ClientBlueprintServices.save(blueprint);
			assertTrue(blueprint.hasQueuedChanges());
			// Once queued, the change no longer counts as unpersisted; the queue holds exactly the
			// docs addition in PERSONAL.
			assertFalse(blueprint.hasUnpersistedChanges());
			Set<ClientBlueprintDiffEntry> queued = blueprint.getQueuedChanges().getDifferencesForScope(PERSONAL);
			assertEquals(1, queued.size());
			assertEquals(docs, queued.iterator().next().getRequirement());
			// While the server is unreachable, loading rmb-1 returns the queued version, which
			// includes docs.
			assertTrue(ClientBlueprintServices.getBlueprint("rmb-1", null).getMergedRequirements(false).contains(docs),
					"offline, the queued version is used");
			restore(url, user);
			// With the server reachable again, loading rmb-1 sends the queued change: the queue is
			// empty and the server file holds PERSONAL.software=docs.
			ClientBlueprint online = ClientBlueprintServices.getBlueprint("rmb-1", null);
			assertFalse(online.hasQueuedChanges(), "sent once the server is back");
			assertTrue(online.getMergedRequirements(false).contains(docs));
			// The file is read as ISO-8859-1, the encoding java.util.Properties uses for such
			// files.
			assertTrue(new String(Files.readAllBytes(file), "ISO-8859-1").contains("PERSONAL.software=docs"));
		} finally {
			restore(url, user);
			// Removes the queue file and restores the server file so later tests see the original
			// data.
			ClientBlueprintServices.getQueueFile("rmb-1").delete();
			Files.write(file, original);
		}
	}

	/**
	 * Restores the server URL property, clearing it when it was unset, then initializes
	 * PulseServices again and signs the saved user back in.
	 */
	private static void restore(String url, String[] user) {
		if (url == null) {
			System.clearProperty(PulseServices.SERVER_URL_PROPERTY);
		} else {
			System.setProperty(PulseServices.SERVER_URL_PROPERTY, url);
		}
		PulseServices.initialize(new UninstallerInitializationCallback());
		PulseServices.getInstance().setUser(user[0], user[1]);
	}
}
