/*
 * Shows the server's guide steps in a window over the game area. receive keeps the last step and
 * puts it into a lazily built panel. The open flag decides whether layout hands panel and step to
 * the View, which places the window beside the conversation window for conversation steps and at
 * the game area's top right otherwise. Moving, showing or hiding the conversation window places
 * the guide again.
 */
package games.stendhal.client.gui.tutorial;

import games.stendhal.client.gui.j2DClient;
import games.stendhal.common.TutorialGuideSnapshot;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;
import javax.swing.JWindow;

/**
 * Shows the server's new-player guide steps in a small window over the game area.
 */
public final class TutorialGuideController {
	/**
	 * Built lazily by get with the real window view; the package-private constructor accepts
	 * another View.
	 */
	private static TutorialGuideController instance;

	/**
	 * Window surface of the guide.
	 */
	interface View {
		/** Shows the panel, sized to its preferred size, at the place that fits the step. */
		void show(TutorialGuidePanel panel, TutorialGuideSnapshot step);

		/** Hides the guide. */
		void hide();
	}

	private final View view;
	private TutorialGuidePanel panel;
	private TutorialGuideSnapshot current;
	private boolean open;
	private JDialog conversation;

	/**
	 * Returns the singleton bound to the running client.
	 *
	 * @return guide controller
	 */
	public static synchronized TutorialGuideController get() {
		if (instance == null) {
			instance = new TutorialGuideController(null);
		}
		return instance;
	}

	/**
	 * @param view guide surface; null for the window over the main frame
	 */
	TutorialGuideController(final View view) {
		this.view = view == null ? new WindowView() : view;
	}

	/**
	 * Shows a step. An automatic step also shows the guide, expanded; any other only changes the
	 * content.
	 *
	 * @param step server snapshot
	 */
	public void receive(final TutorialGuideSnapshot step) {
		current = step;
		panel().showStep(step);
		// Only automatic steps open the guide; other steps update it in place and are placed only
		// when it is already open.
		if (step.automatic) {
			panel.expand();
			open = true;
		}
		layout();
	}

	/** Shows the guide again with the last step, if there is one. */
	public void show() {
		// Before any step there is nothing to show, so the menu item does nothing.
		if (current != null) {
			open = true;
			layout();
		}
	}

	/** Forgets the step and hides the guide. */
	public void reset() {
		// The panel and window are kept and reused by the next step.
		current = null;
		open = false;
		view.hide();
	}

	/**
	 * Sets the conversation window, beside which conversation steps are shown.
	 *
	 * @param window conversation window
	 */
	public void setConversationWindow(final JDialog window) {
		conversation = window;
		window.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(final ComponentEvent e) {
				layout();
			}

			@Override
			public void componentHidden(final ComponentEvent e) {
				layout();
			}

			@Override
			public void componentMoved(final ComponentEvent e) {
				layout();
			}
		});
	}

	private TutorialGuidePanel panel() {
		if (panel == null) {
			// The first callback closes the guide; the second lets the panel ask to be placed
			// again.
			panel = new TutorialGuidePanel(() -> {
				open = false;
				view.hide();
			}, this::layout);
		}
		return panel;
	}

	private void layout() {
		// open becomes true only after a step was received, so panel and current are non-null
		// here.
		if (open) {
			view.show(panel, current);
		}
	}

	/**
	 * Place of the guide: the top-right of the game area or, beside a conversation window, on
	 * its left, or on its right where the screen has no room on the left.
	 *
	 * @param size guide size
	 * @param gameArea game area on screen
	 * @param conversation conversation window on screen, or null when the guide does not go
	 * 	beside it
	 * @param screen screen area
	 * @return top-left corner of the guide
	 */
	static Point location(final Dimension size, final Rectangle gameArea,
			final Rectangle conversation, final Rectangle screen) {
		if (conversation == null) {
			return new Point(gameArea.x + gameArea.width - size.width, gameArea.y);
		}
		// Example: a guide 200 wide, a conversation at x 300 and a screen from 0 give left 100, so
		// the guide goes there. With the conversation at x 150, left is -50, so the guide goes at
		// the conversation's right edge.
		final int left = conversation.x - size.width;
		return new Point(left >= screen.x ? left : conversation.x + conversation.width,
				conversation.y);
	}

	/**
	 * Undecorated window owned by the main frame, built on first show.
	 */
	private final class WindowView implements View {
		private JWindow window;

		@Override
		public void show(final TutorialGuidePanel content, final TutorialGuideSnapshot step) {
			final j2DClient client = j2DClient.get();
			// The window is created on first show and keeps the first panel as its content; later
			// shows only move and resize it.
			if (window == null) {
				window = new JWindow(client.getMainFrame());
				window.setContentPane(content);
			}
			final Dimension size = content.getPreferredSize();
			// A conversation step goes beside the conversation window only while that window is on
			// screen.
			final boolean beside = step.isConversationAction() && conversation != null
					&& conversation.isShowing();
			window.setBounds(new Rectangle(location(size, client.getGameAreaBoundsOnScreen(),
					beside ? conversation.getBounds() : null,
					client.getMainFrame().getGraphicsConfiguration().getBounds()), size));
			content.revalidate();
			window.setVisible(true);
		}

		@Override
		public void hide() {
			if (window != null) {
				window.setVisible(false);
			}
		}
	}
}
