/*
 * Escapes text for HTML; for example a<b & c becomes a&lt;b &amp; c.
 */
package games.stendhal.client.gui.progress;

/** Text helpers for quest progress shown as HTML. */
public final class QuestProgressFormatter {
	private QuestProgressFormatter() {
	}

	/**
	 * Escapes text for HTML.
	 *
	 * @param text plain text
	 * @return text with &amp;, &lt;, &gt; and &quot; escaped
	 */
	public static String escape(final String text) {
		// The ampersand goes first, so the entities added after it are not escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
