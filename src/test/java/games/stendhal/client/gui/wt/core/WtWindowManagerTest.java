/*
 * Writes settings through one WtWindowManager and reads them back through a second instance on the
 * same file, so setProperty must already have written to the file. Values that are not numbers,
 * and missing keys, give the default.
 */
package games.stendhal.client.gui.wt.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class WtWindowManagerTest {
	@Test
	public void keepsSettingsInTheFile() throws IOException {
		final File file = new File(Files.createTempDirectory("settings").toFile(), "windows.properties");
		final WtWindowManager written = new WtWindowManager(file);
		written.setProperty("npc_dialogue.width", "700");
		written.setProperty("npc_dialogue.height", "wysoko");
		final WtWindowManager read = new WtWindowManager(file);
		assertEquals(700, read.getPropertyInt("npc_dialogue.width", 1));
		// "wysoko" is not a number, so getPropertyInt returns the default 1 rather than throwing.
		assertEquals(1, read.getPropertyInt("npc_dialogue.height", 1));
		assertEquals(1, read.getPropertyInt("npc_dialogue.absent", 1));
		assertEquals("x", read.getProperty("npc_dialogue.absent", "x"));
	}
}
