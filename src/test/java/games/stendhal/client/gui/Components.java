/*
 * Collects every descendant of an AWT container so tests can search a panel for components by
 * type, name or text.
 */
package games.stendhal.client.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

/** Finds components in a tree, for tests. */
public final class Components {
	private Components() {
	}

	/** @return every component below the container, depth first */
	public static List<Component> all(final Container container) {
		final List<Component> found = new ArrayList<Component>();
		for (final Component child : container.getComponents()) {
			found.add(child);
			if (child instanceof Container) {
				// Each child is added before its own children, so the list is in pre-order and
				// never contains the container itself.
				found.addAll(all((Container) child));
			}
		}
		return found;
	}
}
