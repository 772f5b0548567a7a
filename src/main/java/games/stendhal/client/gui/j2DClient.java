/*
 * Builds the main window with its game area and menu, and starts the client. main parses host and
 * port, creates the window on the Swing event thread and only then starts the server connection.
 * Other classes reach the window and game area through the static instance set there.
 */
package games.stendhal.client.gui;

import games.stendhal.client.StendhalClient;
import games.stendhal.client.gui.dialogue.NpcDialogueController;
import games.stendhal.client.gui.tutorial.TutorialGuideController;
import games.stendhal.common.Version;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The client's main window and start.
 */
public final class j2DClient {
	/**
	 * Set once in main on the event thread and read by get.
	 */
	private static j2DClient instance;

	private final JFrame frame = new JFrame("Klient gry " + Version.getVersion());
	private final GameArea gameArea = new GameArea();

	private j2DClient() {
		final JMenu menu = new JMenu("Menu");
		final JMenuItem guide = new JMenuItem("Przewodnik");
		guide.addActionListener(e -> TutorialGuideController.get().show());
		menu.add(guide);
		final JMenuItem conversation = new JMenuItem("Rozmowa");
		conversation.addActionListener(e -> NpcDialogueController.get().reopen());
		menu.add(conversation);
		final JMenuBar bar = new JMenuBar();
		bar.add(menu);
		frame.setJMenuBar(bar);
		frame.add(gameArea, BorderLayout.CENTER);
		// Closing is left to the listener, which resets the conversation, closes the server
		// connection when one was started, then exits the JVM.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				NpcDialogueController.get().reset();
				final StendhalClient client = StendhalClient.get();
				if (client != null) {
					client.close();
				}
				System.exit(0);
			}
		});
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/** @return the running client window, or null before the start */
	public static j2DClient get() {
		return instance;
	}

	public JFrame getMainFrame() {
		return frame;
	}

	/** The game area that shows the entities. */
	public GameArea getGameArea() {
		return gameArea;
	}

	/** @return the game area's place on screen and its size */
	public Rectangle getGameAreaBoundsOnScreen() {
		// getLocationOnScreen needs the game area to be showing, or Swing throws
		// IllegalComponentStateException.
		return new Rectangle(gameArea.getLocationOnScreen(), gameArea.getSize());
	}

	/**
	 * Starts the client.
	 *
	 * @param args server host (default localhost) and port (default 32160)
	 */
	public static void main(final String[] args) throws InterruptedException,
			InvocationTargetException {
		final String host = args.length > 0 ? args[0] : "localhost";
		// A port that is not a number makes parseInt throw, so main fails before any window
		// appears.
		final int port = args.length > 1 ? Integer.parseInt(args[1]) : 32160;
		// invokeAndWait sets instance before the connection starts, so messages dispatched to the
		// game area find the window.
		SwingUtilities.invokeAndWait(() -> instance = new j2DClient());
		new StendhalClient(host, port).start();
	}
}
