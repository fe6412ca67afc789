/*
 * Exercises the profile-editing states of the launcher flow: picking one of the signed-in user's
 * blueprints, adding catalog software to a blueprint's PERSONAL scope, removing installed
 * software, applying changes to the server's copy of rmb-1, and the labels of the details tree.
 * Tests that need installed software build a real p2 profile with install(), which stores the
 * serialized blueprint as a profile property so that ClientBlueprintServices.getBlueprint(profile,
 * M) can read it back. Each such test removes its profile in a finally block, and the apply test
 * writes the server file's original bytes back. PulseServices is process-wide and is initialized
 * once before any test runs.
 */
package com.privavik.pulse2.client.common.launcher.state;

import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement.RequirementInstallState.*;
import static com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.transition.*;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.*;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.launcher.ui.product.UninstallerInitializationCallback;
import com.privavik.pulse2.client.launcher.ui.providers.BlueprintSoftwareContentProvider;
import com.privavik.pulse2.client.launcher.ui.providers.BlueprintSoftwareLabelProvider;
import com.privavik.pulse2.client.services.PulseServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.InputStream;
import java.nio.file.*;
import java.util.*;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.*;
import org.eclipse.equinox.p2.metadata.*;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.*;

/** Selecting and editing a profile through its states, against the server stand-in and a p2 profile. */
public class BlueprintSoftwareDetailsStateTest {

	/**
	 * Monitor passed to every call that takes one; no test cancels it, so it never interrupts
	 * work.
	 */
	private static final NullProgressMonitor M = new NullProgressMonitor();
	/**
	 * JUnit creates a new instance for each test method, so each test gets its own flow with an
	 * empty property map and a SystemOverrideScope.
	 */
	private final LauncherFlow flow = new LauncherFlow(new HashMap<>(), new SystemOverrideScope());

	@BeforeAll
	public static void services() {
		// Skips initializing again when another test class in the same JVM has already set
		// PulseServices up.
		if (!PulseServices.isInitialized()) {
			PulseServices.initialize(new UninstallerInitializationCallback());
		}
	}

	/** A p2 profile holding the blueprint (with docs in PERSONAL when asked) and units of those ids. */
	private static IProfile install(String id, boolean withDocs, String... units) throws Exception {
		// The profile's blueprint is the server's rmb-1; with withDocs, docs is loaded into
		// PERSONAL before serialization, so the profile records docs as part of its blueprint and
		// it reads back as INSTALLED rather than as a pending addition.
		ClientBlueprint blueprint = ClientBlueprintServices.getBlueprint("rmb-1", M);
		if (withDocs) {
			blueprint.load(PERSONAL, new ClientBlueprintRequiredSoftware("docs"));
		}
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		// Drops any profile still registered under this id, so addProfile starts from an empty
		// profile.
		registry.removeProfile(id);
		// Two properties: a new temporary install folder, and the serialized blueprint under
		// PROFILE_BLUEPRINT, which getBlueprint(profile, M) reads back.
		IProfile profile = registry.addProfile(id, Map.of(IProfile.PROP_INSTALL_FOLDER,
				Files.createTempDirectory(id).toString(), ClientBlueprintServices.PROFILE_BLUEPRINT,
				ClientBlueprintServices.serialize(blueprint)));
		IEngine engine = P2Provider.service(IEngine.class);
		// The plan starts empty; the loop adds one synthetic unit for each id passed in.
		IProvisioningPlan plan = engine.createPlan(profile, null);
		for (String unit : units) {
			// Each unit is version 1.0.0 and provides an IU-namespace capability named after
			// itself; for example "pulse.hello" yields unit pulse.hello 1.0.0 providing
			// pulse.hello 1.0.0, so requirement checks that look a unit up by id find it.
			InstallableUnitDescription iu = new InstallableUnitDescription();
			iu.setId(unit);
			iu.setVersion(Version.create("1.0.0"));
			iu.addProvidedCapabilities(List.of(MetadataFactory.createProvidedCapability(
					IInstallableUnit.NAMESPACE_IU_ID, unit, Version.create("1.0.0"))));
			plan.addInstallableUnit(MetadataFactory.createInstallableUnit(iu));
		}
		// The test fails here unless the engine reports OK; the profile is then read again from
		// the registry so the returned object includes the installed units.
		assertTrue(engine.perform(plan, M).isOK());
		return registry.getProfile(id);
	}

	@Test
	public void selectionListsTheUsersServerProfiles() throws Exception {
		// Signs in as the user who owns rmb-1 in the test data; the selection state lists that
		// user's blueprints.
		PulseServices.getInstance().setUser("alice@example.com", "Alice");
		BlueprintSelectionState selection = new BlueprintSelectionState(flow, flow.getScope());
		ClientBlueprint chosen = null;
		// Keeps the last listed blueprint whose primary id is rmb-1; chosen stays null if none is
		// listed, which the assertion below reports.
		for (ClientBlueprint blueprint : selection.getServerBlueprints()) {
			chosen = "rmb-1".equals(blueprint.getPrimaryID()) ? blueprint : chosen;
		}
		assertNotNull(chosen, "rmb-1 is Alice's");
		assertEquals("Hello Tools", chosen.getBranding().getTitle());
		// The Next transition carries the chosen blueprint and leads to a resolving state for that
		// same blueprint.
		SelectBlueprintTransition next = selection.viaNext();
		next.setBlueprint(chosen);
		assertEquals("rmb-1", ((BlueprintResolvingState) next.transition(M)).getBlueprint().getPrimaryID());
	}

	@Test
	public void addFromTheCatalogMarksToInstall() throws Exception {
		// The profile holds hello and its lib but not docs, and its blueprint has no docs
		// requirement.
		IProfile profile = install("test-add", false, "pulse.hello", "pulse.hello.lib");
		try {
			BlueprintSoftwareDetailsState details = new BlueprintSoftwareDetailsState(flow,
					ClientBlueprintServices.getBlueprint(profile, M));
			// Adding software passes through the catalog chooser, whose software root is the
			// catalog for this blueprint.
			ChooseSoftwareFromCatalogState catalogState = (ChooseSoftwareFromCatalogState) details
					.viaAddSoftwareToBlueprint().transition(M);
			ClientCatalog catalog = (ClientCatalog) catalogState.getSoftwareRoot();
			ClientBlueprintRequiredSoftware docs = new ClientBlueprintRequiredSoftware();
			// The requirement takes its id from the catalog entry found for docs, so
			// getSoftwareByID must find docs or the test fails here.
			docs.setCatalogSoftwareID(catalog.getSoftwareByID("docs").getID());
			SelectSoftwareToAddTransition select = catalogState.viaSelectSoftwareToAdd();
			// PERSONAL is the scope ClientBlueprintTest shows to be modifiable.
			select.setTargetScope(PERSONAL);
			select.addSoftware(docs);
			// Selecting returns to the details state with the changed blueprint: docs is required
			// but not yet in the profile, so it reads NOTINSTALLED (shown as To Install), while
			// hello stays INSTALLED.
			ClientBlueprint changed = ((BlueprintSoftwareDetailsState) select.transition(M)).getBlueprint();
			assertEquals(NOTINSTALLED, docs.isInstalled(changed, profile), "To Install");
			assertEquals(INSTALLED, new ClientBlueprintRequiredSoftware("hello").isInstalled(changed, profile));
			// The content provider, given the unapplied changes, lists docs among the blueprint's
			// top-level elements.
			assertTrue(Arrays.asList(new BlueprintSoftwareContentProvider(catalog, changed,
					changed.determineUnappliedChanges()).getElements(changed)).contains(docs));
			// Going Back from the chooser discards the selection: the details state it returns has
			// no docs requirement.
			State back = catalogState.viaBack().transition(M);
			assertFalse(((BlueprintSoftwareDetailsState) back).getBlueprint().getMergedRequirements(false).contains(docs));
		} finally {
			P2Provider.service(IProfileRegistry.class).removeProfile("test-add");
		}
	}

	@Test
	public void removeMarksInstalledSoftwareToRemove() throws Exception {
		// docs is in the profile and in the blueprint's PERSONAL scope, so it starts INSTALLED.
		IProfile profile = install("test-remove", true, "pulse.hello", "pulse.docs");
		try {
			BlueprintSoftwareDetailsState details = new BlueprintSoftwareDetailsState(flow,
					ClientBlueprintServices.getBlueprint(profile, M));
			ClientBlueprintRequiredSoftware docs = new ClientBlueprintRequiredSoftware("docs");
			assertEquals(INSTALLED, docs.isInstalled(details.getBlueprint(), profile));
			RemoveSoftwareFromBlueprintTransition remove = details.viaRemoveSoftwareFromBlueprint();
			// Removal needs both the requirement and the scope that holds it.
			remove.setSoftwareToRemove(docs);
			remove.setSoftwareScope(PERSONAL);
			BlueprintSoftwareDetailsState after = (BlueprintSoftwareDetailsState) remove.transition(M);
			// The blueprint no longer requires docs while the profile still holds pulse.docs, so
			// docs reads REMOVED (shown as To Remove) and appears among the unapplied removals.
			assertEquals(REMOVED, docs.isInstalled(after.getBlueprint(), profile), "To Remove");
			assertTrue(after.getBlueprint().determineUnappliedChanges().getRemovals().contains(docs));
			// hello sits in BASE, which cannot be changed, so this transition throws
			// TransitionFailedException instead of returning a state.
			RemoveSoftwareFromBlueprintTransition base = after.viaRemoveSoftwareFromBlueprint();
			base.setSoftwareToRemove(new ClientBlueprintRequiredSoftware("hello"));
			base.setSoftwareScope(BASE);
			assertThrows(TransitionFailedException.class, () -> base.transition(M));
		} finally {
			P2Provider.service(IProfileRegistry.class).removeProfile("test-remove");
		}
	}

	@Test
	public void applySavesTheProfileOnTheServer() throws Exception {
		// The server's rmb-1 file under the directory named by the pulse.test.data property; its
		// bytes are kept so that finally can write them back for later tests.
		Path file = Paths.get(System.getProperty("pulse.test.data"), "blueprints", "rmb-1.properties");
		byte[] original = Files.readAllBytes(file);
		try {
			ClientBlueprint blueprint = ClientBlueprintServices.getBlueprint("rmb-1", M);
			// An in-memory addition marks the blueprint as having unpersisted changes until the
			// apply transition saves it.
			blueprint.addRequirement(PERSONAL, new ClientBlueprintRequiredSoftware("docs"));
			assertTrue(blueprint.hasUnpersistedChanges());
			// Applying saves the blueprint and moves on to a BlueprintResolvingState.
			State next = new BlueprintSoftwareDetailsState(flow, blueprint).viaApplySoftwareChanges().transition(M);
			assertTrue(next instanceof BlueprintResolvingState);
			Properties saved = new Properties();
			try (InputStream in = Files.newInputStream(file)) {
				saved.load(in);
			}
			// The saved file stores PERSONAL software as PERSONAL.software=docs and keeps entries
			// that were not changed, such as branding.title.
			assertEquals("docs", saved.getProperty("PERSONAL.software"));
			assertEquals("Hello Tools", saved.getProperty("branding.title"));
			assertFalse(blueprint.hasUnpersistedChanges());
		} finally {
			Files.write(file, original);
		}
	}

	@Test
	public void detailsLabelsKeepOneIconPerSoftwareAndNameSites() throws Exception {
		// Needs an SWT display; disposing the shell in finally also disposes the tree viewer it
		// parents.
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			ClientBlueprint blueprint = ClientBlueprintServices.getBlueprint("rmb-1", M);
			TreeViewer viewer = new TreeViewer(shell);
			BlueprintSoftwareLabelProvider labels = new BlueprintSoftwareLabelProvider(viewer, viewer.getTree().getFont(),
					display.getSystemColor(SWT.COLOR_GRAY), ClientCatalogServices.getCatalogForBlueprint(blueprint), blueprint);
			ClientBlueprintRequiredSoftware hello = new ClientBlueprintRequiredSoftware("hello");
			// Asking twice for the same software returns the same Image object, so the provider
			// creates one icon per software and reuses it.
			Image icon = labels.getImage(hello);
			assertSame(icon, labels.getImage(hello));
			ClientBlueprintUpdateSite site = new ClientBlueprintUpdateSite();
			site.setAlias("Tools");
			// An update site's text is built from its alias, here "Tools".
			assertEquals("Update Site Tools (nyi)", labels.getText(site));
			// Disposing the provider disposes the icons it created, as the assertion below shows.
			labels.dispose();
			assertTrue(icon.isDisposed(), "the catalog icon goes with its labels");
		} finally {
			shell.dispose();
		}
	}
}
