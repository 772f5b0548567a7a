/*
 * Holds one page of an NPC conversation as the dialogue panel shows it: header texts, speech split
 * into plain and linked parts, reply buttons, and shop items, money and rewards using
 * NpcDialogueSnapshot types. Every field is public and final and is set once by a constructor. The
 * lists are stored as given, without copying.
 */
package games.stendhal.client.gui.dialogue;

import games.stendhal.common.NpcDialogueSnapshot;

import java.util.Collections;
import java.util.List;

/** Page model shown by {@link NpcDialoguePanel}. */
public final class DialoguePage {
	public final String npcName;
	public final String description;
	/** Class path of the portrait sheet, or empty for none. */
	public final String sprite;
	public final String topic;
	public final String narration;
	/** The NPC's speech, in parts of plain text and topic links. */
	public final List<Part> words;
	public final List<Reply> replies;
	public final boolean active;
	public final List<NpcDialogueSnapshot.Item> items;
	public final boolean shop;
	/** The player's money, or -1 when unknown. */
	public final int money;
	public final List<NpcDialogueSnapshot.Reward> rewards;

	/** A page with no items, no shop, unknown money and no rewards. */
	public DialoguePage(final String npcName, final String description, final String sprite,
			final String topic, final String narration, final List<Part> words,
			final List<Reply> replies, final boolean active) {
		// Delegates with empty item and reward lists, shop false and money -1.
		this(npcName, description, sprite, topic, narration, words, replies, active,
				Collections.<NpcDialogueSnapshot.Item>emptyList(), false, -1,
				Collections.<NpcDialogueSnapshot.Reward>emptyList());
	}

	public DialoguePage(final String npcName, final String description, final String sprite,
			final String topic, final String narration, final List<Part> words,
			final List<Reply> replies, final boolean active,
			final List<NpcDialogueSnapshot.Item> items, final boolean shop, final int money,
			final List<NpcDialogueSnapshot.Reward> rewards) {
		this.npcName = npcName;
		this.description = description;
		this.sprite = sprite;
		this.topic = topic;
		this.narration = narration;
		this.words = words;
		this.replies = replies;
		this.active = active;
		this.items = items;
		this.shop = shop;
		this.money = money;
		this.rewards = rewards;
	}

	/** The speech as plain text, links included. */
	public String plainText() {
		// Joins every part's text in order, so topic words appear without their links; for example
		// plain Witaj, followed by topic zadanie, gives Witaj, zadanie.
		final StringBuilder text = new StringBuilder();
		for (final Part part : words) {
			text.append(part.text);
		}
		return text.toString();
	}

	/** Plain text, or a topic that links to a reply. */
	public static final class Part {
		public final String text;
		/** Reply chosen by a click on the topic; null for plain text. */
		public final String replyId;

		/**
		 * Private, so parts come only from text and topic, and a null replyId always marks plain
		 * text.
		 */
		private Part(final String text, final String replyId) {
			this.text = text;
			this.replyId = replyId;
		}

		/**
		 * A plain part; a click on it chooses no reply.
		 */
		public static Part text(final String text) {
			return new Part(text, null);
		}

		/**
		 * A linked part; replyId names the reply chosen when the topic is clicked.
		 */
		public static Part topic(final String text, final String replyId) {
			return new Part(text, replyId);
		}
	}

	/** A reply button. */
	public static final class Reply {
		public final String id;
		public final String label;

		public Reply(final String id, final String label) {
			this.id = id;
			this.label = label;
		}
	}
}
