/*
 * Holds one validated, immutable snapshot of a player's tutorial objective and turns it to and
 * from a flat list of 11 strings. The constructor enforces non-null, length-limited text and
 * bounded numbers, and fromWire goes through that same constructor. actionHint picks a fixed hint
 * text, checking anchor before step.
 */
package games.stendhal.common;

import java.util.Arrays;
import java.util.List;

/** Server snapshot for the localized new-player objective HUD. */
public final class TutorialGuideSnapshot {
	public static final String EVENT = "tutorial_guide";

	public final String step;
	public final String title;
	public final String text;
	public final String zone;
	public final String waypoint;
	public final String anchor;
	public final int x;
	public final int y;
	public final int completed;
	public final boolean automatic;

	public TutorialGuideSnapshot(final String step, final String title, final String text,
			final String zone, final int x, final int y, final String waypoint,
			final String anchor, final int completed, final boolean automatic) {
		// bounded rejects null, so every text field is non-null; step.endsWith in actionHint
		// depends on this.
		this.step = bounded(step, 80);
		this.title = bounded(title, 160);
		this.text = bounded(text, 2400);
		this.zone = bounded(zone, 160);
		this.waypoint = bounded(waypoint, 200);
		this.anchor = bounded(anchor, 30);
		// x and y must be within -1..10000, and completed within 0..4. Anything else throws before
		// any numeric field is assigned.
		if (x < -1 || y < -1 || x > 10000 || y > 10000 || completed < 0 || completed > 4) {
			throw new IllegalArgumentException("Invalid guide coordinates/progress");
		}
		this.x = x;
		this.y = y;
		this.completed = completed;
		this.automatic = automatic;
	}

	private static String bounded(final String value, final int maximumLength) {
		if (value == null || value.length() > maximumLength) {
			throw new IllegalArgumentException("Invalid guide field");
		}
		return value;
	}

	/** Short imperative for the current action. */
	public String actionHint() {
		// Anchor checks come before step checks. For example, anchor "walk" with step "water_buy"
		// returns the walk hint.
		if ("walk".equals(anchor)) {
			return "Przejd\u017a t\u0119dy";
		}
		if ("greet".equals(anchor)) {
			return "Przywitaj si\u0119: \u201ecze\u015b\u0107\u201d";
		}
		if ("wait".equals(anchor)) {
			return "Poczekaj na swoj\u0105 kolej";
		}
		if ("shop".equals(anchor)) {
			return "Wybierz wod\u0119 w sklepie";
		}
		if ("purchase".equals(anchor)) {
			return "Potwierd\u017a zakup wody";
		}
		if ("cancel_purchase".equals(anchor)) {
			return "Wr\u00f3\u0107 do zakupu jednej wody";
		}
		if ("farewell".equals(anchor)) {
			return "Zako\u0144cz rozmow\u0119";
		}
		if ("reply".equals(anchor)) {
			return "Wybierz odpowied\u017a w rozmowie";
		}
		// Exact step names are tested before the suffix rules, so "cheese_hunt" gets its own hint
		// instead of the generic "_hunt" one.
		if ("water_buy".equals(step)) {
			return "Kup 1 wod\u0119 za 5 monet";
		}
		if ("water_return".equals(step)) {
			return "Oddaj butelk\u0119 wody";
		}
		if ("cheese_return".equals(step)) {
			return "Oddaj sery Soro";
		}
		if ("cheese_hunt".equals(step)) {
			return "Zbierz ser ze zw\u0142ok szczur\u00f3w";
		}
		if (step.endsWith("_hunt")) {
			return "Pokonaj wskazane potwory";
		}
		if (step.endsWith("_return")) {
			return "Odbierz nagrod\u0119";
		}
		if ("barrier".equals(step)) {
			return "Przejd\u017a na wsch\u00f3d";
		}
		return "Sprawd\u017a bie\u017c\u0105cy cel";
	}

	/** Whether server-managed NPC conversation controls are active. */
	public boolean isConversationAction() {
		// Anchors such as "walk", "greet" and "wait" return false here.
		return Arrays.asList("reply", "shop", "purchase", "cancel_purchase",
				"farewell").contains(anchor);
	}

	/**
	 * Field order must match the indices fromWire reads: index 0 is the "1" marker and index 10 is
	 * automatic.
	 */
	public List<String> toWire() {
		return Arrays.asList("1", step, title, text, zone, Integer.toString(x),
				Integer.toString(y), waypoint, anchor, Integer.toString(completed),
				Boolean.toString(automatic));
	}

	public static TutorialGuideSnapshot fromWire(final List<String> fields) {
		// The boolean is checked literally because Boolean.parseBoolean would turn any other text
		// into false. Non-integer numeric fields still throw NumberFormatException, which is an
		// IllegalArgumentException.
		if (fields == null || fields.size() != 11 || !"1".equals(fields.get(0))
				|| !("true".equals(fields.get(10)) || "false".equals(fields.get(10)))) {
			throw new IllegalArgumentException("Invalid guide packet");
		}
		// Decoding through the constructor applies the same length and range limits to received
		// packets.
		return new TutorialGuideSnapshot(fields.get(1), fields.get(2), fields.get(3),
				fields.get(4), Integer.parseInt(fields.get(5)), Integer.parseInt(fields.get(6)),
				fields.get(7), fields.get(8), Integer.parseInt(fields.get(9)),
				Boolean.parseBoolean(fields.get(10)));
	}
}
