/*
 * Tests StendhalClient's tab-separated line codec and its socket behaviour, with a loopback
 * ServerSocket acting as the server. The codec test checks one fixed encoding of tabs, newlines
 * and backslashes, and checks that malformed escapes are refused. The socket tests accept the
 * client's connection and send a version greeting first. They then read what the client writes, or
 * check that it drops the socket and does not reconnect.
 */
package games.stendhal.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import games.stendhal.common.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import marauroa.common.game.RPAction;

import org.junit.Test;

public class StendhalClientTest {
	@Test
	public void roundTripsFieldsWithEscapes() {
		final List<String> fields = Arrays.asList("npc_dialogue", "a\tb", "x\ny", "c:\\d\\n", "");
		final String line = StendhalClient.encode(fields);
		// Fields are joined by single tabs. Inside a field, a tab becomes backslash-t, a newline
		// becomes backslash-n and a backslash is doubled, so "c:\d\n" turns into "c:\\d\\n". The
		// empty last field leaves a trailing tab.
		assertEquals("npc_dialogue\ta\\tb\tx\\ny\tc:\\\\d\\\\n\t", line);
		assertEquals(fields, StendhalClient.decode(line));
		// A trailing lone backslash and an escape letter outside the known set must both throw
		// IllegalArgumentException.
		for (final String wrong : Arrays.asList("a\\", "a\\x")) {
			try {
				StendhalClient.decode(wrong);
				fail("accepted " + wrong);
			} catch (final IllegalArgumentException expected) {
				// refused
			}
		}
	}

	private static ServerSocket server() throws IOException {
		// Port 0 takes any free port. The 5 s accept timeout makes a client that never connects
		// fail the test instead of hanging it.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		return server;
	}

	private static StendhalClient client(final ServerSocket server) {
		final StendhalClient client = new StendhalClient(
				InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort());
		client.start();
		return client;
	}

	@Test
	public void sendsAnActionAsOneLine() throws Exception {
		try (ServerSocket server = server()) {
			final StendhalClient client = client(server);
			try (Socket socket = server.accept()) {
				final Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				// The greeting is "version", a tab and the client's own version. A mismatched
				// version is refused, as the next test shows.
				out.write("version\t" + Version.getVersion() + "\n");
				out.flush();
				// Polls for up to 100 × 50 ms = 5 s, because the connection state changes only
				// after the client has read the greeting, not inside start().
				for (int i = 0; i < 100 && !client.getConnectionState(); i++) {
					Thread.sleep(50);
				}
				final RPAction action = new RPAction();
				action.put("type", "look");
				action.put("target", "5\tż");
				client.send(action);
				final BufferedReader in = new BufferedReader(new InputStreamReader(
						socket.getInputStream(), StandardCharsets.UTF_8));
				// Each entry becomes key=value and the entries are separated by tabs. The tab
				// inside the value is escaped and the non-ASCII letter arrives as UTF-8.
				assertEquals("type=look\ttarget=5\\tż", in.readLine());
			} finally {
				client.close();
			}
		}
	}

	@Test
	public void refusesAServerOfAnotherVersion() throws Exception {
		try (ServerSocket server = server()) {
			final StendhalClient client = client(server);
			try (Socket socket = server.accept()) {
				final Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				out.write("version\t9.0\n");
				out.flush();
				socket.setSoTimeout(5000);
				// read() returning -1 means the client closed its end after seeing version 9.0.
				// The socket timeout turns a client that stays open into an exception instead of a
				// hang.
				assertEquals(-1, socket.getInputStream().read());
			}
			assertFalse(client.getConnectionState());
			// and it tries no more
			server.setSoTimeout(3000);
			try {
				// An accept() that succeeds within the 3 s timeout would mean the client made a
				// new connection attempt.
				server.accept().close();
				fail("connected again");
			} catch (final SocketTimeoutException expected) {
				// no new try
			}
		}
	}
}
