/*
 * Parses packets built by DialoguePackets through NpcDialogueSnapshot.fromWire. It checks the
 * getters, item pricing, reward formatting, and that every malformed packet is refused with the
 * same IllegalArgumentException message.
 */
package games.stendhal.common;

import static games.stendhal.common.DialoguePackets.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

public class NpcDialogueSnapshotTest {
	@Test
	public void readsAGoodPacket() {
		final NpcDialogueSnapshot shop = DialoguePackets.shop("s1", 7);
		assertEquals("s1", shop.getSession());
		assertEquals(7, shop.getRevision());
		assertTrue(shop.isOpened() && shop.isActive() && shop.isShop());
		assertEquals("Soro", shop.getNpcName());
		assertEquals(20, shop.getMoney());
		assertEquals("bye", shop.getReplies().get(0).getId());
		final NpcDialogueSnapshot.Item water = shop.getItems().get(0);
		assertTrue(water.isForSale());
		assertEquals(10, water.getMaxAmount());
		// 5 per unit × 3 units = 15.
		assertEquals(15, water.priceFor(3));
		assertEquals(3, shop.getItems().get(1).getRequired());
		final NpcDialogueSnapshot.Reward money = shop.getRewards().get(0);
		assertEquals("250", money.formatAmount());
		// The reward's flag is true, which adds "(na ziemi)" to the description.
		assertEquals("Monety +250 (na ziemi)", money.describe());
	}

	@Test
	public void writesAmountsWithoutNeedlessFraction() {
		final List<String> fields = DialoguePackets.fields("s", 1, true, "", false, -1, "0", "0",
				"2", "Woda", "w", "0.50", "false", "Złoto", "g", "12.0", "false");
		final NpcDialogueSnapshot page = NpcDialogueSnapshot.fromWire(fields);
		// "0.50" prints as 0.5 and "12.0" as 12: trailing zeros, and a point left with no digits
		// after it, are dropped.
		assertEquals("Woda +0.5", page.getRewards().get(0).describe());
		assertEquals("12", page.getRewards().get(1).formatAmount());
	}

	@Test
	public void refusesWrongPackets() {
		final List<String> good = DialoguePackets.fields("s", 1, true, "", false, -1,
				"1", "a", "A", "", "0", "0");
		assertFalse(NpcDialogueSnapshot.fromWire(good).getReplies().isEmpty());
		// A null list also gives IllegalArgumentException with the same message.
		refuse(null);
		refuse(with(good, 0, "2"));
		// a count larger or smaller than the rows sent
		refuse(with(good, 15, "2"));
		refuse(with(good, 15, "0"));
		refuse(with(good, 15, "-1"));
		refuse(good.subList(0, good.size() - 1));
		// The cases are a revision that is not a number, money beyond the int range, "TRUE" where
		// only lower-case true or false is accepted, and a reward amount that is not a number.
		refuse(with(good, 2, "x"));
		refuse(with(good, 14, "99999999999"));
		refuse(with(good, 4, "TRUE"));
		refuse(DialoguePackets.fields("s", 1, true, "", false, -1, "0", "0",
				"1", "Woda", "w", "dużo", "false"));
	}

	private static void refuse(final List<String> fields) {
		try {
			NpcDialogueSnapshot.fromWire(fields);
			fail("accepted " + fields);
		} catch (final IllegalArgumentException e) {
			assertEquals("Invalid dialogue packet", e.getMessage());
		}
	}
}
