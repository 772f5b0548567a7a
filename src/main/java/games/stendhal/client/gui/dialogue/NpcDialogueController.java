package games.stendhal.client.gui.dialogue;

import games.stendhal.client.StendhalClient;
import games.stendhal.client.gui.j2DClient;
import games.stendhal.client.gui.tutorial.TutorialGuideController;
import games.stendhal.client.gui.wt.core.WtWindowManager;
import games.stendhal.common.NpcDialogueSnapshot;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import marauroa.common.game.RPAction;

import org.apache.log4j.Logger;

/**
 * Correlates server-authored dialogue pages with keyboard/mouse replies.
 */
public final class NpcDialogueController implements NpcDialoguePanel.Listener {
	/** User preference controlling whether server dialogues open automatically. */
	public static final String AUTO_OPEN_PROPERTY = "npc_dialogue.auto_open";

	/** User preference controlling whether shop dialogues are enabled. */
	public static final String SHOP_ENABLED_PROPERTY = "npc_dialogue.shop_enabled";

	/** User preference controlling whether the window height follows dialogue content. */
	public static final String AUTO_SIZE_PROPERTY = "npc_dialogue.auto_size";

	private static final Logger LOGGER = Logger.getLogger(NpcDialogueController.class);
	private static NpcDialogueController instance;

	/**
	 * Sends a dialogue reply through the active client connection.
	 */
	public interface Transport {
		/**
		 * Sends an action to the server.
		 *
		 * @param action action to send
		 */
		void send(RPAction action);
	}

	/**
	 * Presentation surface used by the controller.
	 */
	public interface View {
		/** Shows a dialogue page. */
		void display(NpcDialogueSnapshot snapshot);

		/** Clears the current dialogue if one remains open. */
		void reset();

		/** Shows the dialogue. */
		void showWindow();

		/** Hides the dialogue without ending it. */
		void hideWindow();

		/** Shows a small non-blocking status message. */
		void showFeedback(String message);

		/** Disables interaction after the conversation has ended. */
		void markEnded(String message);
	}

	/**
	 * Returns the singleton bound to the running client.
	 *
	 * @return dialogue controller
	 */
	public static synchronized NpcDialogueController get() {
		// Created lazily on first call. The default transport throws IllegalStateException when
		// there is no connection, and send(...) turns that into feedback instead of letting it
		// propagate.
		if (instance == null) {
			instance = new NpcDialogueController(action -> {
					StendhalClient client = StendhalClient.get();
					if (client != null && client.getConnectionState()) {
						client.send(action);
					} else {
						throw new IllegalStateException("No server connection");
					}
				});
		}
		return instance;
	}

	private final Transport transport;
	private final View view;
	private final BooleanSupplier autoOpen;
	private final Timer replyTimeout;
	/**
	 * Insertion order lets retire() evict the oldest session first once the cap is reached.
	 */
	private final Set<String> retiredSessions = new LinkedHashSet<>();
	private NpcDialogueSnapshot current;
	private boolean active;
	private boolean pending;
	private boolean connected = true;
	private boolean closing;

	private NpcDialogueController(Transport transport) {
		this.transport = transport;
		this.view = new DialogView(this);
		this.autoOpen = () -> Boolean.parseBoolean(WtWindowManager.getInstance().getProperty(AUTO_OPEN_PROPERTY, "true"));
		this.replyTimeout = createTimeout();
	}

	/**
	 * Creates a controller for tests or alternate presentation surfaces.
	 *
	 * @param transport reply transport
	 * @param view presentation surface
	 */
	public NpcDialogueController(Transport transport, View view) {
		this(transport, view, () -> true);
	}

	NpcDialogueController(Transport transport, View view, BooleanSupplier autoOpen) {
		if (transport == null || view == null || autoOpen == null) {
			throw new IllegalArgumentException("Missing dialogue dependency");
		}
		this.transport = transport;
		this.view = view;
		this.autoOpen = autoOpen;
		this.replyTimeout = createTimeout();
	}

	private Timer createTimeout() {
		// Releases the waiting state if no server reply arrives in time.
		final Timer timeout = new Timer(8000, e -> recoverWaiting());
		timeout.setRepeats(false);
		return timeout;
	}

	/**
	 * Applies a server snapshot, ignoring stale revisions.
	 *
	 * @param snapshot latest server snapshot
	 */
	public void receive(final NpcDialogueSnapshot snapshot) {
		if (!connected || snapshot == null) {
			return;
		}
		// Snapshots for a retired session are dropped, so late pages from a replaced or
		// disconnected conversation never come back.
		if (retiredSessions.contains(snapshot.getSession())) {
			return;
		}
		final boolean sameSession = current != null && current.getSession().equals(snapshot.getSession());
		// Within one session, revisions must strictly increase. A session that became inactive can
		// never be reactivated by a later snapshot.
		if (sameSession && (snapshot.getRevision() <= current.getRevision()
				|| (!active && snapshot.isActive()))) {
			return;
		}
		// A different session is only adopted when it arrives opened and active. A closing page
		// for an unknown session is ignored.
		if (!sameSession && (!snapshot.isOpened() || !snapshot.isActive())) {
			return;
		}
		if (!sameSession) {
			if (current != null) {
				retire(current.getSession());
			}
			closing = false;
			view.reset();
		}
		current = snapshot;
		active = snapshot.isActive();
		// Any accepted snapshot counts as the reply to an outstanding send.
		pending = false;
		replyTimeout.stop();
		view.display(snapshot);
		// An ended session stays in current, so reopen() can still show its last page.
		if (!active) {
			closing = false;
			view.hideWindow();
			return;
		}
		// The player asked to close but the server sent another active page. Keep waiting for the
		// close, with a fresh timeout.
		if (closing) {
			pending = true;
			replyTimeout.restart();
		}
		// Only a new session opens the window. Later revisions of a hidden session stay hidden.
		if (!sameSession && autoOpen.getAsBoolean()) {
			view.showWindow();
		}
	}

	@Override
	public void replyChosen(String replyId) {
		// At most one reply is outstanding. Input is ignored while waiting or closing.
		if (current == null || !active || pending || closing) {
			return;
		}
		for (NpcDialogueSnapshot.Reply reply : current.getReplies()) {
			if (reply.getId().equals(replyId)) {
				send("reply", replyId);
				return;
			}
		}
		view.showFeedback("Ta odpowiedź nie jest już dostępna. Wybierz jedną z widocznych możliwości.");
	}

	@Override
	public void textSubmitted(String text) {
		if (current == null || !active || pending || closing) {
			return;
		}
		// Null counts as empty. The 500-character limit applies to the trimmed text.
		String reply = text == null ? "" : text.trim();
		if (reply.isEmpty()) {
			view.showFeedback("Napisz odpowiedź albo wybierz jedną z podpowiedzi.");
			return;
		}
		if (reply.length() > 500) {
			view.showFeedback("Odpowiedź może mieć najwyżej 500 znaków.");
			return;
		}
		send("text", reply);
	}

	private void send(String kind, String value) {
		send(kind, value, null);
	}

	@Override
	public void purchaseRequested(String item, int amount) {
		// Amount must be between 1 and the offer's maximum, inclusive, for an item currently for
		// sale.
		if (current == null || !active || pending || closing || !current.isShop()) {
			return;
		}
		// Re-check the latest snapshot before crossing the network boundary.
		for (NpcDialogueSnapshot.Item offered : current.getItems()) {
			if (offered.getId().equals(item)
					&& offered.isForSale()
					&& amount >= 1
					&& amount <= offered.getMaxAmount()) {
				send("buy", item, Integer.valueOf(amount));
				return;
			}
		}
		view.showFeedback("Wybierz przedmiot i ilość z aktualnej oferty.");
	}

	private void send(String kind, String value, Integer amount) {
		RPAction action = new RPAction();
		action.put("type", "npc_dialogue_reply");
		// Session and revision come from the snapshot on screen, with the revision sent as text.
		action.put("session", current.getSession());
		action.put("revision", Long.toString(current.getRevision()));
		action.put(kind, value);
		if (amount != null) {
			action.put("amount", Integer.toString(amount.intValue()));
		}
		// The waiting state is set before sending and rolled back if the transport throws. A
		// failed close puts the window back so the conversation stays reachable.
		pending = true;
		replyTimeout.restart();
		try {
			transport.send(action);
		} catch (RuntimeException e) {
			pending = false;
			if (closing) {
				closing = false;
				view.showWindow();
			}
			replyTimeout.stop();
			view.showFeedback("Nie udało się wysłać odpowiedzi. Sprawdź połączenie i spróbuj ponownie.");
			LOGGER.warn("Unable to send NPC dialogue reply", e);
		}
	}

	@Override
	public void hideRequested() {
		// The window hides even when no close is sent, for example for an ended session or while
		// offline.
		view.hideWindow();
		// Hiding an active conversation asks the server to close it.
		if (current != null && active && connected && !closing) {
			closing = true;
			send("close", "1");
		}
	}

	/**
	 * Shows the current hidden session, if any.
	 *
	 * @return {@code true} when a session is available
	 */
	public boolean reopen() {
		if (current == null) {
			return false;
		}
		view.showWindow();
		return true;
	}

	/**
	 * Preserves the session shown before an unexpected disconnect but disables
	 * replies that can no longer reach the server.
	 */
	public void disconnected() {
		// Keeps current so the ended message stays visible. Retiring the session and clearing
		// connected drops every snapshot until connected() is called.
		TutorialGuideController.get().reset();
		replyTimeout.stop();
		pending = false;
		active = false;
		connected = false;
		closing = false;
		if (current != null) {
			retire(current.getSession());
			view.markEnded("Utracono połączenie. Rozpocznij rozmowę ponownie po powrocie do gry.");
		}
	}

	/**
	 * Allows the next server session while keeping stale events from a
	 * disconnected runtime ignored.
	 */
	public void connected() {
		connected = true;
	}

	/**
	 * Removes all transient dialogue state during client teardown.
	 */
	public void reset() {
		// Unlike disconnected(), this forgets the session and all retired ids, so any session may
		// be adopted again.
		TutorialGuideController.get().reset();
		replyTimeout.stop();
		pending = false;
		active = false;
		closing = false;
		current = null;
		connected = true;
		retiredSessions.clear();
		view.reset();
		view.hideWindow();
	}

	/**
	 * Timer callback. A close that got no answer re-shows the window instead of leaving the
	 * conversation hidden and unreachable.
	 */
	void recoverWaiting() {
		if (!pending) {
			return;
		}
		boolean closeRequested = closing;
		pending = false;
		replyTimeout.stop();
		if (closeRequested) {
			closing = false;
			view.showWindow();
		}
		view.showFeedback("Odpowiedź jeszcze nie dotarła. Możesz zaczekać lub spróbować ponownie.");
	}

	private void retire(String session) {
		retiredSessions.add(session);
		// Keep the guard bounded across long play sessions.
		if (retiredSessions.size() > 256) {
			// Cap of 256 ids. The oldest is removed first. Re-adding an existing id does not move
			// it.
			retiredSessions.remove(retiredSessions.iterator().next());
		}
	}

	/**
	 * Clamps dialogue bounds to the visible desktop work area, enforcing a
	 * minimum size of 540x400 where the work area allows it.
	 */
	static Rectangle fitBounds(final Rectangle requested, final Rectangle workArea) {
		// Example: requested (1900,50,300x200) in work area (0,0,1920x1040) gives width 540,
		// height 400, x = min(1900, 1380) = 1380, y = 50. When the work area is narrower than 540,
		// the width falls to the area width.
		int width = Math.min(Math.max(540, requested.width), workArea.width);
		int height = Math.min(Math.max(400, requested.height), workArea.height);
		int x = Math.max(workArea.x, Math.min(requested.x, workArea.x + workArea.width - width));
		int y = Math.max(workArea.y, Math.min(requested.y, workArea.y + workArea.height - height));
		return new Rectangle(x, y, width, height);
	}

	/**
	 * Fits the requested dialogue size to the area and places it in the
	 * middle of that area.
	 */
	static Rectangle centeredBounds(final Dimension size, final Rectangle area) {
		// Example: size 600x500 in area (0,0,1920x1040) gives x = 660, y = 270.
		final Rectangle centered = fitBounds(
				new Rectangle(area.x, area.y, size.width, size.height),
				area);
		centered.x = area.x + (area.width - centered.width) / 2;
		centered.y = area.y + (area.height - centered.height) / 2;
		return centered;
	}

	/**
	 * Centers the requested size in the game area, then clamps it only if it
	 * would leave the monitor work area.
	 */
	static Rectangle centeredBounds(final Dimension size, final Rectangle gameArea,
			final Rectangle screenArea) {
		// Size is fitted to the screen, centred over the game area, then clamped again so a game
		// area near a monitor edge cannot push it off screen.
		final Rectangle visible = fitBounds(
				new Rectangle(screenArea.x, screenArea.y, size.width, size.height),
				screenArea);
		visible.x = gameArea.x + (gameArea.width - visible.width) / 2;
		visible.y = gameArea.y + (gameArea.height - visible.height) / 2;
		return fitBounds(visible, screenArea);
	}

	static Dimension dialogueSize(final Dimension desired, final int preferredHeight,
			final int screenHeight, final boolean autoSize) {
		// Auto height is the content height, at least 400 and at most screenHeight - 16 (never
		// below 400). Example: preferred 900, screenHeight 700 gives 684. Width is unchanged.
		return new Dimension(
				desired.width,
				autoSize ? Math.min(Math.max(400, screenHeight - 16),
						Math.max(400, preferredHeight)) : desired.height);
	}

	/**
	 * JDialog-backed view.
	 */
	private static final class DialogView implements View {
		private final NpcDialogueController listener;
		private JDialog window;
		private NpcDialoguePanel panel;
		private NpcDialoguePresenter presenter;
		private boolean geometryReady;
		private boolean resizeQueued;

		DialogView(final NpcDialogueController listener) {
			this.listener = listener;
		}

		/**
		 * Built lazily on first display or show, because it needs the main frame.
		 */
		private void ensureWindow() {
			if (window != null) {
				return;
			}
			j2DClient client = j2DClient.get();
			window = new JDialog(client.getMainFrame(), "Rozmowa");
			TutorialGuideController.get().setConversationWindow(window);
			// The close button goes through hideRequested(), which asks the server to end the
			// conversation instead of disposing the dialog.
			window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			panel = new NpcDialoguePanel(listener);
			// Content-size changes are coalesced into one re-layout per event-queue pass.
			panel.addPropertyChangeListener("dialogue.contentSize",
					e -> queueContentResize());
			presenter = new NpcDialoguePresenter(panel);
			window.setContentPane(panel);
			window.pack();
			window.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					listener.hideRequested();
				}
			});
			WtWindowManager manager = WtWindowManager.getInstance();
			int width = manager.getPropertyInt("npc_dialogue.width", window.getWidth());
			// With automatic sizing the stored height is ignored.
			int height = automaticSize() ? window.getHeight()
					: manager.getPropertyInt("npc_dialogue.height", window.getHeight());
			manager.setProperty("npc_dialogue.layout_version", "3");
			// Stored sizes of zero or below are raised to 1.
			window.setSize(Math.max(1, width), Math.max(1, height));
			positionAtCenter();
			// Set before the resize listener is added. rememberBounds() and queued resizes do
			// nothing until the first placement is done.
			geometryReady = true;
			window.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					rememberBounds();
				}
			});
		}

		private void positionAtCenter() {
			GraphicsConfiguration graphics = j2DClient.get().getMainFrame().getGraphicsConfiguration();
			// The work area is the monitor bounds minus screen insets.
			Rectangle screen = new Rectangle(graphics.getBounds());
			Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(graphics);
			screen.x += insets.left;
			screen.y += insets.top;
			screen.width -= insets.left + insets.right;
			screen.height -= insets.top + insets.bottom;
			// The minimum size is capped by the work area so it cannot exceed a small screen.
			window.setMinimumSize(new Dimension(Math.min(540, screen.width), Math.min(400, screen.height)));
			Rectangle gameArea = j2DClient.get().getGameAreaBoundsOnScreen();
			// Content height plus the window's top and bottom insets gives the outer height. The
			// cap uses the game area height.
			Dimension size = dialogueSize(window.getSize(),
					panel.getPreferredSize().height + window.getInsets().top + window.getInsets().bottom,
					gameArea.height, automaticSize());
			window.setBounds(centeredBounds(size, gameArea, screen));
		}

		private boolean automaticSize() {
			return Boolean.parseBoolean(WtWindowManager.getInstance().getProperty(
					NpcDialogueController.AUTO_SIZE_PROPERTY, "true"));
		}

		private void queueContentResize() {
			if (resizeQueued) {
				return;
			}
			resizeQueued = true;
			SwingUtilities.invokeLater(() -> {
				resizeQueued = false;
				if (window != null && geometryReady && automaticSize()) {
					positionAtCenter();
				}
			});
		}

		private void rememberBounds() {
			if (!geometryReady || window == null) {
				return;
			}
			Rectangle bounds = window.getBounds();
			WtWindowManager manager = WtWindowManager.getInstance();
			manager.setProperty("npc_dialogue.width", Integer.toString(bounds.width));
			// In auto mode the height follows content, so only the width is persisted.
			if (!automaticSize()) {
				manager.setProperty("npc_dialogue.height", Integer.toString(bounds.height));
			}
		}

		@Override
		public void display(NpcDialogueSnapshot snapshot) {
			ensureWindow();
			presenter.display(snapshot);
		}

		@Override
		public void reset() {
			if (presenter != null) {
				presenter.reset();
			}
		}

		@Override
		public void showWindow() {
			ensureWindow();
			// Size and position are recomputed only when the window becomes visible. An already
			// visible window is not moved.
			if (!window.isVisible()) {
				if (!automaticSize()) {
					window.setSize(window.getWidth(), Math.max(1, WtWindowManager.getInstance()
							.getPropertyInt("npc_dialogue.height", window.getHeight())));
				}
				positionAtCenter();
			}
			window.setVisible(true);
		}

		@Override
		public void hideWindow() {
			if (window != null) {
				rememberBounds();
				window.setVisible(false);
			}
		}

		@Override
		public void showFeedback(String message) {
			if (panel != null) {
				panel.showFeedback(message);
			}
		}

		@Override
		public void markEnded(String message) {
			if (panel != null) {
				panel.markEnded(message);
			}
		}
	}
}
