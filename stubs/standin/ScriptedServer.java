package standin;

import games.stendhal.client.StendhalClient;
import games.stendhal.common.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plain stand-in of the game server, with no game logic: it plays a script to one client at a
 * time. On each connection it sends "version", then the script's first turn; each line it
 * receives it prints, then it sends the next turn; after the last turn it only prints.
 *
 * Script: UTF-8, each line one server message as on the wire; a line starting with # is a
 * comment; a blank line ends a turn.
 */
public final class ScriptedServer {
	private ScriptedServer() {
	}

	/**
	 * @param args port, script file, and optionally the version reported
	 */
	public static void main(final String[] args) throws IOException {
		final int port = Integer.parseInt(args[0]);
		final List<List<String>> turns = new ArrayList<List<String>>();
		List<String> turn = new ArrayList<String>();
		for (final String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty()) {
				if (!turn.isEmpty()) {
					turns.add(turn);
					turn = new ArrayList<String>();
				}
			} else if (!line.startsWith("#")) {
				turn.add(line);
			}
		}
		if (!turn.isEmpty()) {
			turns.add(turn);
		}
		final String version = args.length > 2 ? args[2] : Version.getVersion();
		// Binds to the loopback address only, with a backlog of one, so unlike the real game
		// server it can't be reached from other machines.
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			System.out.println("Listening on port " + port + ", " + turns.size() + " turns");
			while (true) {
				try (Socket client = server.accept()) {
					System.out.println("Client connected");
					final BufferedReader in = new BufferedReader(new InputStreamReader(
							client.getInputStream(), StandardCharsets.UTF_8));
					final Writer out = new OutputStreamWriter(client.getOutputStream(),
							StandardCharsets.UTF_8);
					out.write(StendhalClient.encode(Arrays.asList("version", version)) + "\n");
					int next = 0;
					String line = null;
					do {
						if (line != null) {
							System.out.println(line);
						}
						if (next < turns.size()) {
							for (final String message : turns.get(next++)) {
								out.write(message + "\n");
							}
						}
						out.flush();
						line = in.readLine();
					} while (line != null);
				} catch (final IOException e) {
					System.out.println("Connection failed: " + e);
				}
				System.out.println("Client gone");
			}
		}
	}
}
