/*
 * Checks Version's string helpers. cut keeps the given number of dot-separated parts. compare
 * orders versions part by part, treating missing or empty parts as 0 and ordering "a" before "b".
 * checkCompatibility looks only at the first two parts.
 */
package games.stendhal.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {
	@Test
	public void cutsToTheGivenNumberOfDots() {
		assertEquals("1.2", Version.cut("1.2.3", 2));
		assertEquals("8.0", Version.cut("8.0", 2));
		// Cutting "8.0" to one part drops ".0".
		assertEquals("8", Version.cut("8.0", 1));
	}

	@Test
	public void comparesPartByPart() {
		assertEquals(0, Version.compare("1", "1.0"));
		assertEquals(0, Version.compare("1..2", "1.0.2"));
		// 9 is less than 10 numerically, although "1.9" sorts after "1.10" as text.
		assertTrue(Version.compare("1.9", "1.10") < 0);
		assertTrue(Version.compare("2.0", "1.99") > 0);
		assertTrue(Version.compare("1.0.1", "1.0") > 0);
		assertTrue(Version.compare("1.a", "1.b") < 0);
	}

	@Test
	public void checksMajorAndMinorOnly() {
		assertTrue(Version.checkCompatibility("8.0.1", "8.0.5"));
		assertFalse(Version.checkCompatibility("8.0", "9.0"));
		assertFalse(Version.checkCompatibility("8.0", "8.1"));
	}
}
