/*
 * Parses and holds one NPC conversation page as the server sends it. fromWire checks the marker,
 * then the private constructor pulls fields through a Fields cursor in a fixed order: page fields
 * first, then the reply, item and reward lists, each as a size followed by its rows. Any bad field
 * throws IllegalArgumentException, which the client's dispatch catches. Once built, a snapshot
 * never changes, and its lists are handed out as unmodifiable views.
 */
package games.stendhal.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Server page of an NPC conversation, as sent under {@link #EVENT}. */
public final class NpcDialogueSnapshot {
	/**
	 * Event name under which this snapshot is sent.
	 */
	public static final String EVENT = "npc_dialogue";

	private final String session;
	private final long revision;
	private final boolean opened;
	private final boolean active;
	private final String npcName;
	private final String description;
	private final String sprite;
	private final String topic;
	private final String narration;
	private final String speech;
	private final String playerText;
	private final String feedback;
	private final boolean shop;
	private final int money;
	private final List<Reply> replies = new ArrayList<Reply>();
	private final List<Item> items = new ArrayList<Item>();
	private final List<Reward> rewards = new ArrayList<Reward>();

	/** A reply the player may choose. */
	public static final class Reply {
		private final String id;
		private final String label;
		private final String topic;

		Reply(final String id, final String label, final String topic) {
			this.id = id;
			this.label = label;
			this.topic = topic;
		}

		public String getId() {
			return id;
		}

		public String getLabel() {
			return label;
		}

		/** Speech word that links to this reply; empty for none. */
		public String getTopic() {
			return topic;
		}
	}

	/** An item the NPC asks for or sells. */
	public static final class Item {
		private final String id;
		private final String name;
		private final String sprite;
		private final int owned;
		private final int required;
		private final boolean forSale;
		private final int price;
		private final int maxAmount;
		private final String replyId;

		Item(final String id, final String name, final String sprite, final int owned,
				final int required, final boolean forSale, final int price, final int maxAmount,
				final String replyId) {
			this.id = id;
			this.name = name;
			this.sprite = sprite;
			this.owned = owned;
			this.required = required;
			this.forSale = forSale;
			this.price = price;
			this.maxAmount = maxAmount;
			this.replyId = replyId;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getSprite() {
			return sprite;
		}

		public int getOwned() {
			return owned;
		}

		public int getRequired() {
			return required;
		}

		public boolean isForSale() {
			return forSale;
		}

		public int getMaxAmount() {
			return maxAmount;
		}

		public String getReplyId() {
			return replyId;
		}

		/**
		 * Price of an amount of this item.
		 *
		 * @param amount number of pieces
		 * @return price for one times the amount
		 */
		public long priceFor(final int amount) {
			// Widened before multiplying, so a price of 1000 for 5000000 pieces gives 5000000000
			// rather than an overflowed int.
			return (long) price * amount;
		}
	}

	/** A reward the player receives. */
	public static final class Reward {
		private final String name;
		private final String sprite;
		private final BigDecimal amount;
		private final boolean onGround;

		Reward(final String name, final String sprite, final BigDecimal amount,
				final boolean onGround) {
			this.name = name;
			this.sprite = sprite;
			this.amount = amount;
			this.onGround = onGround;
		}

		public String getName() {
			return name;
		}

		public String getSprite() {
			return sprite;
		}

		public boolean isOnGround() {
			return onGround;
		}

		/** The amount without a fraction when it is whole: "250", "0.5". */
		public String formatAmount() {
			// stripTrailingZeros turns 250.00 into 2.5E+2, and toPlainString writes that as 250;
			// 0.50 becomes 0.5.
			return amount.stripTrailingZeros().toPlainString();
		}

		/** For example "Monety +250" or "Woda +1 (na ziemi)". */
		public String describe() {
			return name + " +" + formatAmount() + (onGround ? " (na ziemi)" : "");
		}
	}

	/**
	 * The read order here is the wire format, so a field added or moved must match the sender. A
	 * page with no rows has 18 fields: the marker, 14 page fields and three zero counts.
	 */
	private NpcDialogueSnapshot(final Fields in) {
		session = in.text();
		revision = in.number();
		opened = in.flag();
		active = in.flag();
		npcName = in.text();
		description = in.text();
		sprite = in.text();
		topic = in.text();
		narration = in.text();
		speech = in.text();
		playerText = in.text();
		feedback = in.text();
		shop = in.flag();
		money = in.integer();
		for (int i = in.count(3); i > 0; i--) {
			// Java evaluates arguments left to right, so each row's fields are read in constructor
			// order.
			replies.add(new Reply(in.text(), in.text(), in.text()));
		}
		for (int i = in.count(9); i > 0; i--) {
			items.add(new Item(in.text(), in.text(), in.text(), in.integer(), in.integer(),
					in.flag(), in.integer(), in.integer(), in.text()));
		}
		for (int i = in.count(4); i > 0; i--) {
			rewards.add(new Reward(in.text(), in.text(), in.decimal(), in.flag()));
		}
	}

	/**
	 * Reads the wire fields: the format marker "1", the page's fields, then each list as its
	 * size followed by its rows.
	 *
	 * @param fields fields of an {@link #EVENT} message
	 * @return snapshot
	 * @throws IllegalArgumentException on a wrong marker, count, number or boolean
	 */
	public static NpcDialogueSnapshot fromWire(final List<String> fields) {
		// A missing or different marker rejects the packet before any field is read.
		if (fields == null || fields.isEmpty() || !"1".equals(fields.get(0))) {
			throw Fields.invalid();
		}
		final Fields in = new Fields(fields);
		final NpcDialogueSnapshot snapshot = new NpcDialogueSnapshot(in);
		// Fields left over mean a count that does not match the rows sent.
		if (in.next != fields.size()) {
			throw Fields.invalid();
		}
		return snapshot;
	}

	/** Reads wire fields in order, after the marker. */
	private static final class Fields {
		private final List<String> fields;
		/**
		 * Starts at 1, past the marker.
		 */
		private int next = 1;

		Fields(final List<String> fields) {
			this.fields = fields;
		}

		static IllegalArgumentException invalid() {
			return new IllegalArgumentException("Invalid dialogue packet");
		}

		String text() {
			// Running out of fields throws IllegalArgumentException rather than
			// IndexOutOfBoundsException, so dispatch's catch covers short packets.
			if (next >= fields.size()) {
				throw invalid();
			}
			return fields.get(next++);
		}

		long number() {
			try {
				// A field that is not a whole number becomes the same invalid-packet error.
				return Long.parseLong(text());
			} catch (final NumberFormatException e) {
				throw invalid();
			}
		}

		int integer() {
			final long value = number();
			// Casting back detects values outside int range, for example 3000000000.
			if (value != (int) value) {
				throw invalid();
			}
			return (int) value;
		}

		boolean flag() {
			final String value = text();
			// Only lowercase true and false are accepted.
			if (!"true".equals(value) && !"false".equals(value)) {
				throw invalid();
			}
			return "true".equals(value);
		}

		BigDecimal decimal() {
			try {
				// BigDecimal keeps the amount exactly as sent, fractions included.
				return new BigDecimal(text());
			} catch (final NumberFormatException e) {
				throw invalid();
			}
		}

		/** A list size, which the remaining fields must be able to hold. */
		int count(final int width) {
			final int count = integer();
			// The size is checked against the fields left after it, so a huge count fails at once
			// instead of looping. Example: with 18 fields, next is 15 after money; reading the
			// reply count moves it to 16, leaving 2, and 2 / 3 is 0, so only 0 passes. Later lists
			// are not counted here; the final check in fromWire catches leftovers.
			if (count < 0 || count > (fields.size() - next) / width) {
				throw invalid();
			}
			return count;
		}
	}

	public String getSession() {
		return session;
	}

	public long getRevision() {
		return revision;
	}

	public boolean isOpened() {
		return opened;
	}

	public boolean isActive() {
		return active;
	}

	public String getNpcName() {
		return npcName;
	}

	public String getDescription() {
		return description;
	}

	public String getSprite() {
		return sprite;
	}

	public String getTopic() {
		return topic;
	}

	public String getNarration() {
		return narration;
	}

	public String getSpeech() {
		return speech;
	}

	/** The player's words that this page answers; empty for none. */
	public String getPlayerText() {
		return playerText;
	}

	public String getFeedback() {
		return feedback;
	}

	public boolean isShop() {
		return shop;
	}

	/** The player's money, or -1 when unknown. */
	public int getMoney() {
		return money;
	}

	public List<Reply> getReplies() {
		return Collections.unmodifiableList(replies);
	}

	public List<Item> getItems() {
		return Collections.unmodifiableList(items);
	}

	public List<Reward> getRewards() {
		return Collections.unmodifiableList(rewards);
	}
}
