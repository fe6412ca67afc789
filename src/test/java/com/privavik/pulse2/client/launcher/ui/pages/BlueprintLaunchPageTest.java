package com.privavik.pulse2.client.launcher.ui.pages;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse2.client.common.p2.PulseSizing;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class BlueprintLaunchPageTest {

	/** Installing needs the plan's disk size plus half of it again, the extra capped at 50 MB. */
	@Test
	public void diskSpaceRule() throws Exception {
		Method rule = BlueprintLaunchPage.class.getDeclaredMethod("needsMoreDiskSpace", PulseSizing.class, long.class);
		rule.setAccessible(true);
		BlueprintLaunchPage page = new BlueprintLaunchPage();
		// Half of 10 MB is 5 MB, so 15,000,000 bytes are needed; one byte less is too little.
		PulseSizing small = new PulseSizing(10_000_000L, 1L);
		assertTrue((Boolean) rule.invoke(page, small, 14_999_999L));
		assertFalse((Boolean) rule.invoke(page, small, 15_000_000L));
		// Half of 400 MB is 200 MB, capped at 50 MB, so 450,000,000 bytes are needed.
		PulseSizing large = new PulseSizing(400_000_000L, 1L);
		assertTrue((Boolean) rule.invoke(page, large, 449_999_999L));
		assertFalse((Boolean) rule.invoke(page, large, 450_000_000L));

		// the free space compared with: that of the nearest existing folder of a new location
		File dir = Files.createTempDirectory("pulse-space").toFile();
		// The path does not exist, so the space is that of the nearest existing folder, the temp
		// dir.
		long free = PlatformServices.getInstance().calculateDiskspace(new File(dir, "not/yet/there")).getBytesAvailable();
		long usable = dir.getUsableSpace();
		dir.delete();
		// Free space can change between the two reads, so they only need to agree within 100 MB.
		assertTrue(free > 0 && Math.abs(free - usable) < 100_000_000L, free + " vs " + usable);
	}
}
