/*
 * Checks that a TutorialGuideSnapshot survives toWire and fromWire unchanged, that malformed field
 * lists are refused, and that the action hint is chosen by anchor first, then by exact step id,
 * then by step suffix.
 */
package games.stendhal.common;

import static games.stendhal.common.DialoguePackets.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TutorialGuideSnapshotTest {
	private static TutorialGuideSnapshot step(final String step, final String anchor) {
		return new TutorialGuideSnapshot(step, "Tytuł", "Tekst", "Wieś", 3, 2, "Studnia", anchor,
				1, true);
	}

	@Test
	public void roundTripsTheWire() {
		final TutorialGuideSnapshot sent = new TutorialGuideSnapshot("water_buy", "Kup wodę",
				"a\nb", "", -1, 10000, "", "shop", 4, false);
		final TutorialGuideSnapshot read = TutorialGuideSnapshot.fromWire(sent.toWire());
		assertEquals(sent.toWire(), read.toWire());
		assertFalse(read.automatic);
		assertTrue(read.isConversationAction());
		assertFalse(step("walk_well", "walk").isConversationAction());
	}

	@Test
	public void refusesWrongPackets() {
		final List<String> good = step("walk_well", "walk").toWire();
		// Each case changes one field of a valid list. The 31-letter value at index 8 must be
		// refused, so that field takes at most 30 characters.
		refuse(with(good, 0, "2"));
		refuse(good.subList(0, 10));
		refuse(with(good, 10, "yes"));
		refuse(with(good, 5, "-2"));
		refuse(with(good, 9, "5"));
		refuse(with(good, 6, "x"));
		final char[] longAnchor = new char[31];
		Arrays.fill(longAnchor, 'a');
		refuse(with(good, 8, new String(longAnchor)));
		refuse(with(good, 2, null));
	}

	@Test
	public void hintsByAnchorFirstThenExactStepThenSuffix() {
		// The anchor "reply" wins over the step id. cheese_hunt and cheese_return have hints of
		// their own, rat_hunt and rat_return fall back to suffix hints, and an unknown step gets
		// the default hint.
		assertEquals("Wybierz odpowied\u017a w rozmowie", step("cheese_hunt", "reply").actionHint());
		assertEquals("Zbierz ser ze zw\u0142ok szczur\u00f3w", step("cheese_hunt", "").actionHint());
		assertEquals("Pokonaj wskazane potwory", step("rat_hunt", "").actionHint());
		assertEquals("Oddaj sery Soro", step("cheese_return", "").actionHint());
		assertEquals("Odbierz nagrod\u0119", step("rat_return", "").actionHint());
		assertEquals("Sprawd\u017a bie\u017c\u0105cy cel", step("other", "").actionHint());
	}

	private static void refuse(final List<String> fields) {
		try {
			TutorialGuideSnapshot.fromWire(fields);
			fail("accepted " + fields);
		} catch (final IllegalArgumentException expected) {
			// refused
		}
	}
}
