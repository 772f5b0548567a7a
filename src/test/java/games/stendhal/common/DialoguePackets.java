/*
 * Builds the flat string lists that NpcDialogueSnapshot.fromWire parses, so tests only spell out
 * the parts they vary. fields() fixes the 15 leading fields: session at index 1, revision at 2,
 * active at 4, sprite at 7, shop flag at 13 and money at 14. It then appends the lists, which
 * begin at index 15 with the reply count. page(), shop() and with() build on fields().
 */
package games.stendhal.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Builds npc_dialogue packets for tests. */
public final class DialoguePackets {
	/** Two replies, the first linked to the topic "wodę"; no items, no rewards. */
	public static final String[] REPLIES = { "2", "offer", "Pokaż ofertę", "wodę",
		"bye", "Do widzenia", "", "0", "0" };

	private DialoguePackets() {
	}

	/**
	 * Wire fields of a page of Soro.
	 *
	 * @param lists reply count and rows, item count and rows, reward count and rows
	 */
	public static List<String> fields(final String session, final long revision,
			final boolean active, final String speech, final boolean shop, final int money,
			final String... lists) {
		// Index 0 is always "1"; NpcDialogueSnapshotTest expects a packet with "2" there to be
		// refused.
		final List<String> fields = new ArrayList<String>(Arrays.asList("1", session,
				Long.toString(revision), "true", Boolean.toString(active), "Soro",
				"Sprzedawca wody", "npc/soro", "Powitanie", "", speech, "", "",
				Boolean.toString(shop), Integer.toString(money)));
		fields.addAll(Arrays.asList(lists));
		return fields;
	}

	/** A page with {@link #REPLIES}. */
	public static NpcDialogueSnapshot page(final String session, final long revision,
			final boolean active) {
		return NpcDialogueSnapshot.fromWire(fields(session, revision, active,
				"Witaj! Chcesz #wodę?", false, -1, REPLIES));
	}

	/** A shop page: water for sale at 5 (at most 10), cheese asked for, money 20. */
	public static NpcDialogueSnapshot shop(final String session, final long revision) {
		// Item rows have nine fields and reward rows four. Water is for sale at 5 with a maximum
		// of 10, cheese is shown as 1 of 3, and the 250 reward has its flag set.
		return NpcDialogueSnapshot.fromWire(fields(session, revision, true, "Oto oferta.", true,
				20, "1", "bye", "Do widzenia", "",
				"2", "water", "Woda", "items/drink/water", "0", "0", "true", "5", "10", "",
				"cheese", "Ser", "items/food/cheese", "1", "3", "false", "0", "0", "",
				"1", "Monety", "items/money/gold", "250", "true"));
	}

	/** A copy of the fields with one changed. */
	public static List<String> with(final List<String> fields, final int index,
			final String value) {
		// Works on a copy, so the base list that a test reuses for several cases stays unchanged.
		final List<String> changed = new ArrayList<String>(fields);
		changed.set(index, value);
		return changed;
	}
}
