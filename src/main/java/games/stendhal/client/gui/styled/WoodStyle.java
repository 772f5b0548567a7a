/*
 * Supplies one shared WoodStyle, created when the class loads, whose wood colour and bevelled
 * border are built once and returned as the same objects on every call.
 */
package games.stendhal.client.gui.styled;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/** The wooden look of the game's panels, in plain colours. */
public final class WoodStyle {
	private static final WoodStyle INSTANCE = new WoodStyle();

	private final Color wood = new Color(109, 77, 48);
	private final Border border = BorderFactory.createBevelBorder(0, new Color(158, 118, 78),
			new Color(64, 43, 25));

	private WoodStyle() {
	}

	public static WoodStyle getInstance() {
		return INSTANCE;
	}

	/** Raised wooden frame. */
	public Border getBorder() {
		return border;
	}

	/** Colour of the wood. */
	public Color getBackground() {
		return wood;
	}
}
