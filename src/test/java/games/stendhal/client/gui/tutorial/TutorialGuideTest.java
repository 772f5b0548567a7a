/*
 * Tests TutorialGuideController with a View that records each show and hide call and keeps the
 * panel last shown, so the tests can click buttons on it. The file also tests the panel on its own
 * and the static placement helper. step() builds snapshots that differ only in the step id, the x
 * value and the automatic flag.
 */
package games.stendhal.client.gui.tutorial;

import static games.stendhal.client.gui.Components.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import games.stendhal.common.TutorialGuideSnapshot;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.Test;

public class TutorialGuideTest {
	private final List<String> calls = new ArrayList<String>();
	private TutorialGuidePanel shownPanel;
	private final TutorialGuideController controller = new TutorialGuideController(
			new TutorialGuideController.View() {
				@Override
				public void show(final TutorialGuidePanel panel, final TutorialGuideSnapshot step) {
					shownPanel = panel;
					// Records whether the panel was expanded when shown, so collapsing and
					// expanding appear in calls.
					calls.add("show " + step.step + (panel.isExpanded() ? " expanded" : ""));
				}

				@Override
				public void hide() {
					calls.add("hide");
				}
			});

	private static TutorialGuideSnapshot step(final String step, final int x,
			final boolean automatic) {
		// The fixed target name "Studnia" is what the "Cel: Studnia" assertion looks for.
		return new TutorialGuideSnapshot(step, "Tytuł " + step, "Tekst", "Wieś", x, 2,
				"Studnia", "", 1, automatic);
	}

	private static AbstractButton button(final Container panel, final String text) {
		for (final Component component : all(panel)) {
			if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
				return (AbstractButton) component;
			}
		}
		throw new AssertionError("no button " + text);
	}

	private static JLabel label(final Container panel, final String start) {
		for (final Component component : all(panel)) {
			if (component instanceof JLabel && ((JLabel) component).getText() != null
					&& ((JLabel) component).getText().startsWith(start)) {
				return (JLabel) component;
			}
		}
		throw new AssertionError("no label " + start);
	}

	private static String instructions(final Container panel) throws BadLocationException {
		for (final Component component : all(panel)) {
			if (component instanceof JEditorPane) {
				final Document document = ((JEditorPane) component).getDocument();
				// Reads the document's content rather than JEditorPane.getText, so markup is not
				// part of the compared text.
				return document.getText(0, document.getLength());
			}
		}
		throw new AssertionError("no instructions");
	}

	@Test
	public void automaticStepsShowTheGuideAndAClosedGuideStaysClosed() {
		controller.reset();
		controller.show();
		// Before any step has arrived, show() only hides the guide.
		assertEquals(Arrays.asList("hide"), calls);
		controller.receive(step("walk_well", 3, true));
		// An automatic step opens the guide expanded.
		assertEquals("show walk_well expanded", calls.get(1));
		button(shownPanel, "Zwiń").doClick();
		assertEquals("show walk_well", calls.get(2));
		// After "x" closes the guide, a step that is not automatic keeps it hidden: the only call
		// after index 2 is the hide from the click.
		button(shownPanel, "x").doClick();
		controller.receive(step("rat_hunt", 3, false));
		assertEquals(Arrays.asList("hide"), calls.subList(3, calls.size()));
		controller.show();
		// An explicit show brings the guide back, collapsed as it was left.
		assertEquals("show rat_hunt", calls.get(4));
		controller.receive(step("rat_return", 3, true));
		// An automatic step reopens a closed guide, expanded.
		assertEquals("show rat_return expanded", calls.get(5));
		controller.reset();
		// reset forgets the step, so show() only hides again.
		controller.show();
		assertEquals(Arrays.asList("hide"), calls.subList(6, calls.size()));
	}

	@Test
	public void placesTheGuideTopRightOrBesideTheConversation() {
		final Dimension size = new Dimension(344, 414);
		final Rectangle screen = new Rectangle(0, 0, 1920, 1080);
		// With no conversation window, the guide sits at the game area's top right: 100 + 1200 −
		// 344 = 956, at the area's top y of 100.
		assertEquals(new Point(956, 100), TutorialGuideController.location(size,
				new Rectangle(100, 100, 1200, 800), null, screen));
		// Next to a conversation window, the guide goes to its left at 500 − 344 = 156, level with
		// its top at 200.
		assertEquals(new Point(156, 200), TutorialGuideController.location(size,
				new Rectangle(100, 100, 1200, 800), new Rectangle(500, 200, 690, 500), screen));
		// With no room on the left (100 − 344 < 0), the guide goes to the right of the
		// conversation instead: 100 + 690 = 790.
		assertEquals(new Point(790, 200), TutorialGuideController.location(size,
				new Rectangle(0, 0, 1200, 800), new Rectangle(100, 200, 690, 500), screen));
	}

	@Test
	public void showsTheStepWithProgressTargetAndHelp() throws BadLocationException {
		final TutorialGuidePanel panel = new TutorialGuidePanel(() -> { }, () -> { });
		panel.showStep(step("walk_well", 3, true));
		// The progress label counts completed tasks for a step that has a map target.
		assertTrue(label(panel, "Ukończone zadania: 1 / 4").isVisible());
		assertEquals("Cel: Studnia", label(panel, "Cel").getText());
		assertTrue(instructions(panel).contains("Sprawdź bieżący cel"));
		// The same step without its map target loses the action hint.
		panel.showStep(step("walk_well", -1, true));
		assertFalse(instructions(panel).contains("Sprawdź bieżący cel"));
		// "Jak grać?" switches to the help view; button() throws if the "Wróć do celu" button is
		// absent.
		button(panel, "Jak grać?").doClick();
		button(panel, "Wróć do celu");
		panel.showStep(step("tips_menu", -1, true));
		// The steps tips_menu and finished hide the progress label, and tips_menu adds a label
		// with the menu path.
		assertFalse(label(panel, "Ukończone zadania").isVisible());
		assertEquals("Menu > Przewodnik", label(panel, "Menu").getText());
		button(panel, "Jak grać?");
		panel.showStep(step("finished", -1, true));
		assertFalse(label(panel, "Ukończone zadania").isVisible());
	}
}
