/*
 * Drives NpcDialogueController with a fake sender and a fake View, which record every sent action
 * and every view call as strings so each test can assert the exact sequence. The sender throws
 * while offline is set, to imitate a lost connection. The third constructor argument supplies
 * whether a new session opens the window by itself. Pages come from DialoguePackets. The static
 * geometry helpers that size and place the dialogue window are tested at the end.
 */
package games.stendhal.client.gui.dialogue;

import static games.stendhal.common.DialoguePackets.page;
import static games.stendhal.common.DialoguePackets.shop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import games.stendhal.common.NpcDialogueSnapshot;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import marauroa.common.game.RPAction;

import org.junit.Test;

public class NpcDialogueControllerTest {
	private final List<String> sent = new ArrayList<String>();
	private final List<String> shown = new ArrayList<String>();
	private boolean offline;
	private boolean autoOpen = true;

	/**
	 * Throwing IllegalStateException while offline lets closesOnceAndRecovers check that a close
	 * which cannot be sent brings the window back.
	 */
	private final NpcDialogueController controller = new NpcDialogueController(action -> {
		if (offline) {
			throw new IllegalStateException("No server connection");
		}
		sent.add(describe(action));
	}, new NpcDialogueController.View() {
		@Override
		public void display(final NpcDialogueSnapshot snapshot) {
			shown.add("page " + snapshot.getSession() + "/" + snapshot.getRevision());
		}

		@Override
		public void reset() {
			shown.add("reset");
		}

		@Override
		public void showWindow() {
			shown.add("show");
		}

		@Override
		public void hideWindow() {
			shown.add("hide");
		}

		@Override
		public void showFeedback(final String message) {
			shown.add("feedback");
		}

		@Override
		public void markEnded(final String message) {
			shown.add("ended");
		}
	}, () -> autoOpen);

	/**
	 * Flattens an action into key=value pairs joined by spaces, in keySet order, so a sent action
	 * compares as one string.
	 */
	private static String describe(final RPAction action) {
		final List<String> fields = new ArrayList<String>();
		for (final String key : action.keySet()) {
			fields.add(key + "=" + action.get(key));
		}
		return String.join(" ", fields);
	}

	@Test
	public void sendsOneReplyAtATimeAndDropsStalePages() {
		controller.receive(page("s1", 1, true));
		// A first page of an unknown session resets the view and displays the page. Because
		// autoOpen is true, it also shows the window.
		assertEquals(Arrays.asList("reset", "page s1/1", "show"), shown);
		controller.replyChosen("offer");
		controller.replyChosen("bye");
		// Only "offer" is sent: after a reply, the controller waits for the server's next page and
		// ignores the second choice.
		assertEquals(Arrays.asList("type=npc_dialogue_reply session=s1 revision=1 reply=offer"),
				sent);
		shown.clear();
		controller.receive(page("s1", 1, true));
		controller.receive(page("s1", 2, true));
		// The repeated revision 1 is dropped as stale, so only revision 2 reaches the view.
		assertEquals(Arrays.asList("page s1/2"), shown);
		controller.replyChosen("gone");
		// REPLIES offers only "offer" and "bye", so "gone" produces feedback and is not sent;
		// index 0 is the "page s1/2" entry.
		assertEquals("feedback", shown.get(1));
		controller.replyChosen("bye");
		// The reply carries the revision of the page it answers, here 2.
		assertEquals("type=npc_dialogue_reply session=s1 revision=2 reply=bye", sent.get(1));
		// a new session retires the old one; a page for it, or a closing page of an unknown
		// session, is dropped
		controller.receive(page("s2", 1, true));
		shown.clear();
		controller.receive(page("s1", 9, true));
		controller.receive(page("s3", 1, false));
		assertEquals(Arrays.asList(), shown);
	}

	@Test
	public void sendsOwnTextTrimmedAndWithinLimit() {
		controller.receive(page("s1", 1, true));
		controller.textSubmitted("   ");
		// A whitespace-only text and a 501-character text are both refused with feedback. They sit
		// at indexes 3 and 4 because reset, page and show come first.
		final char[] tooLong = new char[501];
		Arrays.fill(tooLong, 'a');
		controller.textSubmitted(new String(tooLong));
		assertEquals(Arrays.asList(), sent);
		assertEquals(Arrays.asList("feedback", "feedback"), shown.subList(3, 5));
		controller.textSubmitted("  cześć ");
		// Surrounding spaces are trimmed, and own text goes under the key "text" instead of
		// "reply".
		assertEquals(Arrays.asList("type=npc_dialogue_reply session=s1 revision=1 text=cześć"),
				sent);
	}

	@Test
	public void buysOnlyWhatIsOffered() {
		controller.receive(shop("s1", 1));
		// The shop page sells water at most 10 at a time and does not sell cheese. So an amount of
		// 11, an amount of 0 and any cheese request are all refused without sending.
		controller.purchaseRequested("water", 11);
		controller.purchaseRequested("water", 0);
		controller.purchaseRequested("cheese", 1);
		assertEquals(Arrays.asList(), sent);
		controller.purchaseRequested("water", 10);
		assertEquals(Arrays.asList(
				"type=npc_dialogue_reply session=s1 revision=1 buy=water amount=10"), sent);
	}

	@Test
	public void closesOnceAndRecovers() {
		controller.receive(page("s1", 1, true));
		shown.clear();
		controller.hideRequested();
		// The second hide sends no second close, but it still hides the window.
		controller.hideRequested();
		assertEquals(Arrays.asList("type=npc_dialogue_reply session=s1 revision=1 close=1"), sent);
		assertEquals(Arrays.asList("hide", "hide"), shown);
		// no answer in time: the window comes back
		controller.recoverWaiting();
		assertEquals(Arrays.asList("show", "feedback"), shown.subList(2, 4));
		// a close that cannot be sent brings the window back too
		offline = true;
		shown.clear();
		// With the send failing, the hide is undone at once: hide, then show, then feedback, and
		// nothing is added to sent.
		controller.hideRequested();
		assertEquals(Arrays.asList("hide", "show", "feedback"), shown);
		// the server's closing page hides the window, and the menu brings it back
		controller.receive(page("s1", 2, false));
		assertEquals("hide", shown.get(shown.size() - 1));
		// After the server's closing page, reopen reports true and shows the window again.
		assertTrue(controller.reopen());
		assertEquals("show", shown.get(shown.size() - 1));
	}

	@Test
	public void endsOnDisconnectAndTakesANewSessionAfterConnect() {
		// With autoOpen false, a new session is displayed but the window is not shown.
		autoOpen = false;
		controller.receive(page("s1", 1, true));
		assertEquals(Arrays.asList("reset", "page s1/1"), shown);
		controller.disconnected();
		controller.receive(page("s1", 2, true));
		controller.receive(page("s2", 1, true));
		// After disconnected, the view is marked ended. Pages received before connected are
		// ignored, both for the old session and for a new one.
		assertEquals(Arrays.asList("reset", "page s1/1", "ended"), shown);
		controller.connected();
		controller.receive(page("s1", 3, true));
		controller.receive(page("s2", 1, true));
		// After connected, s1 stays retired while s2 starts afresh with a reset.
		assertEquals(Arrays.asList("reset", "page s2/1"), shown.subList(3, 5));
	}

	@Test
	public void fitsTheWindowOnScreen() {
		final Rectangle screen = new Rectangle(0, 0, 1920, 1040);
		// The test expects the 300×200 box to grow to 540×400 and then move left so that its right
		// edge meets the screen: 1920 − 540 = 1380.
		assertEquals(new Rectangle(1380, 50, 540, 400),
				NpcDialogueController.fitBounds(new Rectangle(1900, 50, 300, 200), screen));
		// A box larger than the screen is cut to the screen's size and moved to its origin.
		assertEquals(new Rectangle(0, 0, 500, 300), NpcDialogueController.fitBounds(
				new Rectangle(-20, -20, 600, 500), new Rectangle(0, 0, 500, 300)));
		// Centring on the screen gives (1920 − 600) / 2 = 660 and (1040 − 500) / 2 = 270. In the
		// next case, centring on the area from 1500 to 2300 gives x 1600, which the screen limit
		// pulls back to 1920 − 600 = 1320.
		assertEquals(new Rectangle(660, 270, 600, 500),
				NpcDialogueController.centeredBounds(new Dimension(600, 500), screen));
		// centred on a game area at the screen's edge, then kept on screen
		assertEquals(new Rectangle(1320, 270, 600, 500), NpcDialogueController.centeredBounds(
				new Dimension(600, 500), new Rectangle(1500, 0, 800, 1040), screen));
		// The width stays 700 in all three cases. With the last flag true, the test expects the
		// height to rise to 684 for an argument of 900 and to 400 for 200. With the flag false,
		// the height stays at 300.
		assertEquals(new Dimension(700, 684), NpcDialogueController.dialogueSize(
				new Dimension(700, 300), 900, 700, true));
		assertEquals(new Dimension(700, 400), NpcDialogueController.dialogueSize(
				new Dimension(700, 300), 200, 700, true));
		assertEquals(new Dimension(700, 300), NpcDialogueController.dialogueSize(
				new Dimension(700, 300), 900, 700, false));
	}
}
