package games.stendhal.client.gui.wt;

import games.stendhal.client.gui.wt.core.WtPopupMenu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;

abstract class CommandList extends WtPopupMenu {
	private static final long serialVersionUID = -1607102841664745919L;

	protected CommandList(String title, String[] list) {
		super(title);

		// Runs inside the superclass constructor, before subclass fields are set; doAction fires
		// only on later selections.
		populate(list);
	}

	/**
	 * Populates the list with a list of items.
	 *
	 * If an item starts with (*), that item is considered an administrative
	 * item and has a special marking.
	 *
	 * @param list item list
	 */
	private void populate(String[] list) {
		// One listener and one icon are shared by all items.
		ActionSelectedCB cb = new ActionSelectedCB();
		AdminIcon icon = new AdminIcon();

		for(String item : list) {
			Icon image;
			String rep;

			// Items that start with (*) are considered administrative
			// actions.
			if (item.startsWith("(*)")) {
				// Only the display text loses the "(*)" marker.
				image = icon;
				rep = item.substring(3);
			} else {
				image = null;
				rep = item;
			}

			JMenuItem cmd = createItem(rep, image);
			// The action command keeps the full item, marker included, so doAction receives the
			// raw string.
			cmd.setActionCommand(item);
			cmd.addActionListener(cb);
			add(cmd);
		}
	}

	/***
	 * Executes the action selected from the menu.
	 *
	 * @param action selected action
	 */
	protected abstract void doAction(String action);

	/**
	 * Executes a selected menu action.
	 */
	private class ActionSelectedCB implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			doAction(event.getActionCommand());
		}
	}

	/**
	 * An icon that indicates an administration action.
	 */
	private static class AdminIcon implements Icon {
		/*
		 * (non-Javadoc)
		 * @see javax.swing.Icon#getIconHeight()
		 */
		@Override
		public int getIconHeight() {
			return 7;
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.Icon#getIconWidth()
		 */
		@Override
		public int getIconWidth() {
			// The asterisk lines span x..x+6, which is 7 pixels.
			return 7;
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics,
		 * int, int)
		 */
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Color save = g.getColor();

			// just paint a yellow asterisk.
			g.setColor(Color.yellow);
			g.drawLine(x + 3, y, x + 3, y + 6);
			g.drawLine(x, y + 3, x + 6, y + 3);

			g.setColor(Color.red);
			g.drawRect(x + 2, y + 2, 2, 2);

			// The Graphics is shared with the caller, so its colour is put back.
			g.setColor(save);
		}
	}
}
