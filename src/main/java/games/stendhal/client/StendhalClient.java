/*
 * Keeps a line-based TCP connection to the game server and routes its messages. start publishes
 * the client as the shared instance and runs run on a daemon thread. That thread connects,
 * requires a compatible version line first, then posts each later line to the Swing event thread.
 * There dispatch decodes the line and passes it to the dialogue, guide or game-area receiver. send
 * writes encoded actions through out, which is non-null only while the server is accepted and
 * connected, and close stops the reconnect loop.
 */
package games.stendhal.client;

import games.stendhal.client.gui.dialogue.NpcDialogueController;
import games.stendhal.client.gui.j2DClient;
import games.stendhal.client.gui.tutorial.TutorialGuideController;
import games.stendhal.common.NpcDialogueSnapshot;
import games.stendhal.common.TutorialGuideSnapshot;
import games.stendhal.common.Version;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import marauroa.common.game.RPAction;

import org.apache.log4j.Logger;

/**
 * Connection to the game server: one message a line, fields joined by TAB.
 */
public final class StendhalClient {
	private static final Logger LOGGER = Logger.getLogger(StendhalClient.class);
	private static StendhalClient instance;

	private final String host;
	private final int port;
	private volatile Socket socket;
	private volatile Writer out;
	/**
	 * Only ever set to true, so once set it ends the reconnect loop for good.
	 */
	private volatile boolean closed;

	/**
	 * @param host server host
	 * @param port server port
	 */
	public StendhalClient(final String host, final int port) {
		this.host = host;
		this.port = port;
	}

	/** @return the running client, or null before one started */
	public static synchronized StendhalClient get() {
		return instance;
	}

	/** Makes this the running client and connects in the background. */
	public void start() {
		synchronized (StendhalClient.class) {
			instance = this;
		}
		// A daemon thread, so the connection alone never keeps the JVM running.
		final Thread thread = new Thread(this::run, "server connection");
		thread.setDaemon(true);
		thread.start();
	}

	/** Connects, and again every 2 s after the connection is lost or refused. */
	private void run() {
		while (!closed) {
			try (Socket connection = new Socket(host, port)) {
				socket = connection;
				final BufferedReader in = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), StandardCharsets.UTF_8));
				final String first = in.readLine();
				// A null first line means the server closed at once; the attempt counts as failed
				// and is retried after the pause.
				final List<String> version = first == null ? null : decode(first);
				// Any first line other than a two-field version message with a compatible version
				// refuses the server permanently: closed is set and the thread ends without
				// retrying.
				if (version != null && !(version.size() == 2 && "version".equals(version.get(0))
						&& Version.checkCompatibility(Version.getVersion(), version.get(1)))) {
					LOGGER.error("Refused the server: its version does not match client version "
							+ Version.getVersion() + ": " + first);
					closed = true;
					return;
				}
				if (version != null) {
					out = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(),
							StandardCharsets.UTF_8));
					LOGGER.info("Connected to " + host + ":" + port);
					SwingUtilities.invokeLater(() -> NpcDialogueController.get().connected());
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						// invokeLater keeps messages in arrival order on the event thread.
						final String message = line;
						SwingUtilities.invokeLater(() -> dispatch(message));
					}
				}
			} catch (final IOException | IllegalArgumentException e) {
				LOGGER.debug("Connection to " + host + ":" + port + " failed", e);
			}
			// out is non-null only if this attempt got past the version check, so each lost
			// connection is reported once and failed attempts report nothing.
			if (out != null) {
				out = null;
				LOGGER.warn("Connection to " + host + ":" + port + " lost");
				SwingUtilities.invokeLater(() -> NpcDialogueController.get().disconnected());
			}
			try {
				Thread.sleep(2000);
			} catch (final InterruptedException e) {
				return;
			}
		}
	}

	/** Hands one server message to its receiver; a message that does not parse is skipped. */
	private static void dispatch(final String line) {
		try {
			// decode always returns at least one field, so get(0) exists and rest may be empty.
			final List<String> fields = decode(line);
			final List<String> rest = fields.subList(1, fields.size());
			if (NpcDialogueSnapshot.EVENT.equals(fields.get(0))) {
				NpcDialogueController.get().receive(NpcDialogueSnapshot.fromWire(rest));
			} else if (TutorialGuideSnapshot.EVENT.equals(fields.get(0))) {
				TutorialGuideController.get().receive(TutorialGuideSnapshot.fromWire(rest));
			} else if ("entity".equals(fields.get(0))) {
				j2DClient.get().getGameArea().receive(rest);
			} else {
				LOGGER.warn("Skipped unknown message: " + line);
			}
		} catch (final IllegalArgumentException e) {
			LOGGER.warn("Skipped a message that does not parse: " + line, e);
		}
	}

	/** @return whether the client is connected now */
	public boolean getConnectionState() {
		return out != null;
	}

	/**
	 * Sends an action as one line of key=value fields.
	 *
	 * @param action action
	 * @throws IllegalStateException when not connected
	 * @throws UncheckedIOException when the line cannot be written
	 */
	public void send(final RPAction action) {
		// Read once, so a disconnect that clears out after the check cannot cause a
		// NullPointerException.
		final Writer writer = out;
		if (writer == null) {
			throw new IllegalStateException("No server connection");
		}
		final List<String> fields = new ArrayList<String>();
		for (final String key : action.keySet()) {
			fields.add(key + "=" + action.get(key));
		}
		try {
			// The lock keeps lines from concurrent senders whole.
			synchronized (writer) {
				writer.write(encode(fields) + "\n");
				writer.flush();
			}
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Closes the connection for good. */
	public void close() {
		closed = true;
		final Socket connection = socket;
		if (connection != null) {
			try {
				// This makes the connection thread's blocked readLine fail, so it reports the loss
				// and stops after its pause.
				connection.close();
			} catch (final IOException e) {
				LOGGER.debug("Closing the connection failed", e);
			}
		}
	}

	/**
	 * Writes fields as one line: joined by TAB, with \ written \\, a newline \n and a TAB \t.
	 *
	 * @param fields fields
	 * @return line without its end
	 */
	public static String encode(final List<String> fields) {
		final List<String> escaped = new ArrayList<String>();
		for (final String field : fields) {
			// Backslash goes first so the backslashes added for newline and TAB are not doubled.
			escaped.add(field.replace("\\", "\\\\").replace("\n", "\\n").replace("\t", "\\t"));
		}
		return String.join("\t", escaped);
	}

	/**
	 * Reads the fields of a line written by {@link #encode(List)}.
	 *
	 * @param line line without its end
	 * @return fields, at least one
	 * @throws IllegalArgumentException on an unknown escape
	 */
	public static List<String> decode(final String line) {
		final List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			final char c = line.charAt(i);
			if (c == '\t') {
				fields.add(field.toString());
				field = new StringBuilder();
			} else if (c != '\\') {
				field.append(c);
			} else if (++i < line.length() && "\\nt".indexOf(line.charAt(i)) >= 0) {
				field.append(line.charAt(i) == 'n' ? '\n' : line.charAt(i) == 't' ? '\t' : '\\');
			} else {
				throw new IllegalArgumentException("Invalid escape in line: " + line);
			}
		}
		// Added after the loop, so an empty line yields one empty field and a trailing TAB yields
		// a trailing empty one.
		fields.add(field.toString());
		return fields;
	}
}
