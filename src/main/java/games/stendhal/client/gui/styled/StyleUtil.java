/*
 * Paints plain rectangles in a WoodStyle's background colour; the Graphics keeps that colour after
 * the call.
 */
package games.stendhal.client.gui.styled;

import java.awt.Graphics;

/** Painting helpers for styled panels. */
public final class StyleUtil {
	private StyleUtil() {
	}

	/** Fills an area with the style's background. */
	public static void fillBackground(final WoodStyle style, final Graphics g, final int x,
			final int y, final int width, final int height) {
		g.setColor(style.getBackground());
		g.fillRect(x, y, width, height);
	}
}
