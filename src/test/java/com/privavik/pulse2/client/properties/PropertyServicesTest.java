/*
 * Writes scope property files into the scopes folder of the pulse.test.data directory, appends one
 * key to its system.properties, and switches the branding scope. It then checks the lookup order:
 * a -D system property first, then the system override scope, the requested scope, and the
 * installer parent, and last the shipped or caller's default. Every change is undone in finally,
 * with system.properties restored byte for byte. A second test resolves a shipped image name
 * through BinaryCache.
 */
package com.privavik.pulse2.client.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.client.common.launcher.model.BrandingServices;
import com.privavik.pulse2.model.properties.InstallerScope;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmMemberBlueprintScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

public class PropertyServicesTest {

	/**
	 * Both keys also have shipped defaults, so they show defaults losing to the parent and scope
	 * files.
	 */
	private static final String TITLE = "com.privavik.pulse.explorer.credentials.login.title";
	private static final String ADD = "com.privavik.pulse.explorer.choose.software.from.catalog.title";

	@Test
	public void lookUpOrderAcrossScopesAndDefaults() throws IOException {
		Path scopes = Paths.get(System.getProperty("pulse.test.data"), "scopes");
		Path system = scopes.resolve("system.properties");
		// The old file is kept as raw bytes, or as null when it is absent, so cleanup can restore
		// it exactly or delete it.
		byte[] systemBefore = Files.exists(system) ? Files.readAllBytes(system) : null;
		PropertyScope before = BrandingServices.getScope();
		try {
			// The test relies on this being the file of InstallerScope("ptest"), and on rmb-901
			// being that of RealmMemberBlueprintScope(901).
			write(scopes.resolve("installer:ptest.properties"),
					"ptest.a=parent\nptest.b=parent\nptest.flag=true\nptest.count=12\n" + TITLE + "=Parent title\n");
			write(scopes.resolve("rmb-901.properties"), "ptest.a=scope\nptest.sys=scope\n" + ADD + "=Scoped add\n");
			// ISO-8859-1 maps every byte to one character, so the old content is rewritten
			// unchanged. The leading newline keeps the new key off a last line that lacks a line
			// break.
			Files.write(system, ((systemBefore == null ? "" : new String(systemBefore, StandardCharsets.ISO_8859_1))
					+ "\nptest.sys=system\n").getBytes(StandardCharsets.ISO_8859_1));
			BrandingServices.setScope(new InstallerScope("ptest"));
			PropertyScope scope = new RealmMemberBlueprintScope(901);

			assertTrue(PropertyServices.loadPropertiesForScope(new SystemOverrideScope()));
			assertTrue(PropertyServices.loadPropertiesForScope(scope));

			assertEquals("scope", PropertyServices.getStringProperty("ptest.a", scope), "scope beats parent");
			assertEquals("parent", PropertyServices.getStringProperty("ptest.b", scope), "parent when the scope has none");
			assertEquals("Parent title", PropertyServices.getStringProperty(TITLE, scope), "parent beats defaults");
			assertEquals("system", PropertyServices.getStringProperty("ptest.sys", scope), "server system scope first");
			assertTrue(PropertyServices.getProperty("ptest.flag", scope, false));
			assertEquals(12, PropertyServices.getIntegerProperty("ptest.count", scope, 3));
			assertEquals("caller", PropertyServices.getStringProperty("ptest.none", scope, "caller"));
			assertEquals(7, (int) PropertyServices.getProperty("ptest.none", scope, 7));

			// a scope override applies to that scope only; others get the shipped default
			assertEquals("Scoped add", PropertyServices.getStringProperty(ADD, scope));
			PropertyScope other = new RealmMemberBlueprintScope(902);
			// Scope 902 has no file of its own, so ADD must fall back to the shipped default.
			PropertyServices.loadPropertiesForScope(other);
			assertEquals("Add Software", PropertyServices.getStringProperty(ADD, other));

			// a -D setting overrides everything
			System.setProperty("ptest.a", "command line");
			try {
				assertEquals("command line", PropertyServices.getStringProperty("ptest.a", scope));
			} finally {
				System.clearProperty("ptest.a");
			}
		} finally {
			BrandingServices.setScope(before);
			Files.deleteIfExists(scopes.resolve("installer:ptest.properties"));
			Files.deleteIfExists(scopes.resolve("rmb-901.properties"));
			if (systemBefore != null) {
				Files.write(system, systemBefore);
			} else {
				Files.deleteIfExists(system);
			}
		}
	}

	@Test
	public void shippedImagesResolveThroughTheBinaryCache() {
		String name = PropertyServices.getStringProperty("com.privavik.pulse.explorer.image.bullet", null);
		assertNotNull(name);
		byte[] png = BinaryCache.getBinary(name);
		assertNotNull(png, "image file " + name + " ships with the client");
		// 0x89 is the first byte of the PNG file signature.
		assertEquals((byte) 0x89, png[0]);
	}

	private static void write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		// ISO-8859-1 is the encoding that Properties.load reads from a byte stream.
		Files.write(file, text.getBytes(StandardCharsets.ISO_8859_1));
	}
}
