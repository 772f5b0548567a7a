/*
 * Loads a PNG sprite from the class path once, at construction, and paints the top-left square
 * frame of it scaled to a fixed square size. A sprite that is missing or unreadable gives an icon
 * that keeps its size but paints nothing.
 */
package games.stendhal.client.gui.dialogue;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.apache.log4j.Logger;

/** Square icon showing the first frame of a sprite, scaled to fit. */
public final class DialogueItemIcon implements Icon {
	private static final Logger LOGGER = Logger.getLogger(DialogueItemIcon.class);

	private final int size;
	private BufferedImage image;

	/**
	 * @param sprite sprite id, such as "items/food/apple", under data/sprites/
	 */
	public DialogueItemIcon(final String sprite) {
		this(sprite, 32);
	}

	/**
	 * @param sprite sprite id, such as "items/food/apple", under data/sprites/
	 * @param size width and height in pixels
	 */
	public DialogueItemIcon(final String sprite, final int size) {
		this.size = size;
		// The id is resolved from the class path root, so items/food/apple maps to
		// data/sprites/items/food/apple.png.
		final URL url = DialogueItemIcon.class.getClassLoader().getResource(
				"data/sprites/" + sprite + ".png");
		// A missing or unreadable sprite leaves the icon empty.
		if (url != null) {
			try {
				image = ImageIO.read(url);
			} catch (final IOException e) {
				LOGGER.warn("Unable to read sprite " + url, e);
			}
		}
	}

	@Override
	public int getIconWidth() {
		return size;
	}

	@Override
	public int getIconHeight() {
		return size;
	}

	@Override
	public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
		if (image == null) {
			return;
		}
		// Sprite sheets hold square frames; the first one is in the top-left corner.
		final int frame = Math.min(image.getWidth(), image.getHeight());
		// The hint is set on a copy of the Graphics, so the caller's Graphics is left as it was;
		// nearest neighbour keeps scaled pixels hard-edged.
		final Graphics2D graphics = (Graphics2D) g.create();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		graphics.drawImage(image, x, y, x + size, y + size, 0, 0, frame, frame, null);
		graphics.dispose();
	}
}
