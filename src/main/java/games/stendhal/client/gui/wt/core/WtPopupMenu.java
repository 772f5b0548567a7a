/*
 * Builds a popup menu whose first rows are its title in bold and a separator, so items added later
 * appear below them. createItem only builds an item, and adding it is up to the caller.
 */
package games.stendhal.client.gui.wt.core;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** Popup menu headed by its title. */
public class WtPopupMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;

	public WtPopupMenu(final String title) {
		super(title);
		final JLabel heading = new JLabel(title);
		heading.setFont(heading.getFont().deriveFont(Font.BOLD));
		heading.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		add(heading);
		addSeparator();
	}

	/**
	 * Creates a menu item; the caller adds it.
	 *
	 * @param label text
	 * @param icon icon, or null for none
	 * @return item
	 */
	protected JMenuItem createItem(final String label, final Icon icon) {
		return new JMenuItem(label, icon);
	}
}
