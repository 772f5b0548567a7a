/*
 * Builds a real NpcDialoguePanel whose listener records each callback as a string in heard, and an
 * NpcDialoguePresenter that feeds snapshots into that panel. The helpers walk the component tree
 * with Components.all. They find components by type and name, find reply buttons by action
 * command, and look for text in labels or editor panes. The tests check page rendering, reply
 * paging, text input, the shop, the hide button and the static toPage conversion.
 */
package games.stendhal.client.gui.dialogue;

import static games.stendhal.common.DialoguePackets.fields;
import static games.stendhal.client.gui.Components.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import games.stendhal.common.DialoguePackets;
import games.stendhal.common.NpcDialogueSnapshot;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.Test;

public class NpcDialoguePanelTest {
	private final List<String> heard = new ArrayList<String>();
	private final NpcDialoguePanel panel = new NpcDialoguePanel(new NpcDialoguePanel.Listener() {
		@Override
		public void replyChosen(final String replyId) {
			heard.add("reply " + replyId);
		}

		@Override
		public void textSubmitted(final String text) {
			heard.add("text " + text);
		}

		@Override
		public void hideRequested() {
			heard.add("hide");
		}

		@Override
		public void purchaseRequested(final String itemId, final int amount) {
			heard.add("buy " + itemId + " " + amount);
		}
	}, () -> true);
	private final NpcDialoguePresenter presenter = new NpcDialoguePresenter(panel);

	private <T extends Component> T named(final Class<T> type, final String name) {
		for (final Component component : all(panel)) {
			// Returns the first match in pre-order. A missing component fails the test with an
			// AssertionError instead of returning null.
			if (type.isInstance(component) && name.equals(component.getName())) {
				return type.cast(component);
			}
		}
		throw new AssertionError("no " + name);
	}

	private JButton reply(final String id) {
		for (final Component component : all(panel)) {
			if (component instanceof JButton && id.equals(((JButton) component).getActionCommand())) {
				return (JButton) component;
			}
		}
		throw new AssertionError("no reply " + id);
	}

	private boolean shows(final String text) {
		for (final Component component : all(panel)) {
			final String shown = component instanceof JLabel ? ((JLabel) component).getText()
					: component instanceof JEditorPane ? ((JEditorPane) component).getText() : "";
			if (shown != null && shown.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void showsAServerPageAndSendsTheChosenReply() {
		// The reply count comes first, then seven rows of id, text and topic. Only r1 is tied to
		// the topic "wodę".
		final List<String> lists = new ArrayList<String>(Arrays.asList("7"));
		for (int i = 1; i <= 7; i++) {
			lists.addAll(Arrays.asList("r" + i, "Odpowiedź " + i, i == 1 ? "wodę" : ""));
		}
		// Next comes one item row for cheese, shown as 1 of 3, then one reward row of 250 whose
		// last flag is false.
		lists.addAll(Arrays.asList("1", "cheese", "Ser", "items/food/cheese", "1", "3", "false",
				"0", "0", "", "1", "Monety", "items/money/gold", "250", "false"));
		presenter.display(NpcDialogueSnapshot.fromWire(fields("s1", 1, true,
				"Witaj! Chcesz #wodę?", false, -1, lists.toArray(new String[0]))));
		assertTrue(shows("Soro"));
		// The "#wodę" topic in the speech matches r1's topic, so the page holds a "reply:r1" link.
		assertTrue(shows("reply:r1"));
		assertTrue(shows("Masz: 1 / 3"));
		assertTrue(named(JLabel.class, "reward-Monety").getText().contains("+250"));
		assertTrue(shows("<b>Soro:</b> Witaj!"));
		// Only five replies are visible at first. The "more" button counts the two hidden replies
		// and reveals them when clicked.
		assertTrue(reply("r5").isVisible());
		assertFalse(reply("r6").isVisible());
		final JButton more = named(JButton.class, "dialogue-more-replies");
		assertEquals("Więcej odpowiedzi (2)", more.getText());
		more.doClick();
		assertTrue(reply("r6").isVisible());

		reply("r2").doClick();
		assertEquals(Arrays.asList("reply r2"), heard);
		// waiting for the server: the replies are off
		assertFalse(reply("r3").isEnabled());
		// A click on a disabled button fires nothing, so heard keeps its single entry.
		reply("r3").doClick();
		assertEquals(1, heard.size());
	}

	@Test
	public void sendsOwnTextTrimmedAndKeepsTooLongText() {
		presenter.display(DialoguePackets.page("s1", 1, true));
		// Takes the first text field that is not inside a JSpinner editor, because a spinner's
		// editor field would also match.
		final JTextField input = (JTextField) all(panel).stream()
				.filter(c -> c instanceof JTextField && !(c.getParent() instanceof JSpinner.DefaultEditor))
				.findFirst().get();
		input.setText("   ");
		input.postActionEvent();
		final char[] tooLong = new char[501];
		Arrays.fill(tooLong, 'a');
		input.setText(new String(tooLong));
		input.postActionEvent();
		assertTrue(heard.isEmpty());
		// A refused text that is too long stays in the field, so the player can shorten it.
		assertEquals(501, input.getText().length());
		input.setText(" cześć  ");
		input.postActionEvent();
		assertEquals(Arrays.asList("text cześć"), heard);
	}

	@Test
	public void buysTheChosenAmountAtItsPrice() {
		presenter.display(DialoguePackets.shop("s1", 1));
		// The wallet shows the snapshot's money value of 20 from DialoguePackets.shop.
		assertEquals("Twoje monety: 20", named(JLabel.class, "shop-wallet").getText());
		named(JSpinner.class, "amount-water").setValue(3);
		// Water costs 5 each, so 3 units cost 15; the player owns 0 units.
		assertTrue(shows("15 monet | Masz: 0 szt."));
		named(JButton.class, "buy-water").doClick();
		assertEquals(Arrays.asList("buy water 3"), heard);
	}

	@Test
	public void closesOnTheHideButton() {
		presenter.display(DialoguePackets.page("s1", 1, true));
		for (final Component component : all(panel)) {
			// Every button labelled "×" is clicked. The single "hide" expected below means there
			// is exactly one such button.
			if (component instanceof AbstractButton && "×".equals(((AbstractButton) component).getText())) {
				((AbstractButton) component).doClick();
			}
		}
		assertEquals(Arrays.asList("hide"), heard);
	}

	@Test
	public void linksOnlyTopicsOfRepliesAndKeepsOnlyNpcSprites() {
		final NpcDialogueSnapshot snapshot = NpcDialogueSnapshot.fromWire(fields("s1", 1, true,
				"Mam #Wodę, #'stary ser' i #chleb.", false, -1,
				"3", "a", "A", "", "b", "B", " wodę ", "c", "C", "Stary Ser", "0", "0"));
		final DialoguePage page = NpcDialoguePresenter.toPage(snapshot);
		final List<String> links = new ArrayList<String>();
		for (final DialoguePage.Part part : page.words) {
			links.add(part.text + "=" + part.replyId);
		}
		assertEquals(Arrays.asList("Mam =null", "Wodę=b", ", =null", "stary ser=c", " i =null",
				"chleb=null", ".=null"), links);
		assertEquals("Mam Wodę, stary ser i chleb.", page.plainText());
		// The sprite field "npc/soro" becomes a full path under data/sprites with a .png suffix.
		assertEquals("data/sprites/npc/soro.png", page.sprite);

		// On a closing page (active false), topics are not linked and no replies are offered.
		final List<String> ended = fields("s1", 2, false, "#Wodę", false, -1, "1", "b", "B",
				"wodę", "0", "0");
		final DialoguePage inactive = NpcDialoguePresenter.toPage(NpcDialogueSnapshot.fromWire(ended));
		assertEquals(null, inactive.words.get(0).replyId);
		assertTrue(inactive.replies.isEmpty());
		for (final String sprite : Arrays.asList("items/food/cheese", "npc/../secret", "npc/a b")) {
			// Index 7 is the sprite field. A path outside npc, a path containing "..", and a path
			// with a space all yield an empty sprite.
			ended.set(7, sprite);
			assertEquals("", NpcDialoguePresenter.toPage(NpcDialogueSnapshot.fromWire(ended)).sprite);
		}
	}
}
