/*
 * Checks that EntityViewCommandList strips the "(*)" mark from a command's text and adds an icon
 * for it. The full string is kept as the action command, and the callback receives the ActionType
 * of the item clicked.
 */
package games.stendhal.client.gui.wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import games.stendhal.client.entity.ActionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenuItem;

import org.junit.Test;

public class CommandListTest {
	@Test
	public void marksAdministrativeItemsAndPassesTheChosenAction() {
		final List<ActionType> chosen = new ArrayList<ActionType>();
		final EntityViewCommandList menu = new EntityViewCommandList("Soro",
				new String[] { "Zobacz", "(*)Zbadaj" }, chosen::add);
		final List<JMenuItem> items = new ArrayList<JMenuItem>();
		for (final java.awt.Component component : menu.getComponents()) {
			if (component instanceof JMenuItem) {
				items.add((JMenuItem) component);
			}
		}
		assertEquals("Zbadaj", items.get(1).getText());
		assertNotNull(items.get(1).getIcon());
		assertEquals("(*)Zbadaj", items.get(1).getActionCommand());
		assertEquals("Zobacz", items.get(0).getText());
		assertNull(items.get(0).getIcon());
		// The items are clicked in reverse order, so the recorded order proves that each item maps
		// to its own type. doClick(0) presses without a delay.
		items.get(1).doClick(0);
		items.get(0).doClick(0);
		assertEquals(Arrays.asList(ActionType.INSPECT, ActionType.LOOK), chosen);
	}
}
