/*
 * Keeps window settings as string properties in one file. The shared instance reads
 * windows.properties from the working folder once, on first use, and every setProperty writes the
 * whole file again. All access goes through synchronized methods, and read or write failures are
 * logged, never thrown.
 */
package games.stendhal.client.gui.wt.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Window settings, kept in windows.properties in the folder the client starts from.
 */
public final class WtWindowManager {
	private static final Logger LOGGER = Logger.getLogger(WtWindowManager.class);
	private static WtWindowManager instance;

	private final File file;
	private final Properties properties = new Properties();

	/**
	 * Reads the settings once.
	 *
	 * @param file settings file; missing is the same as empty
	 */
	WtWindowManager(final File file) {
		this.file = file;
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (final IOException e) {
				LOGGER.warn("Unable to read " + file, e);
			}
		}
	}

	public static synchronized WtWindowManager getInstance() {
		if (instance == null) {
			instance = new WtWindowManager(new File(System.getProperty("user.dir"),
					"windows.properties"));
		}
		return instance;
	}

	public synchronized String getProperty(final String key, final String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * @return the setting as a number, or the default when it is absent or not a number
	 */
	public synchronized int getPropertyInt(final String key, final int defaultValue) {
		try {
			// An absent key reads as an empty string, which fails to parse and gives the default;
			// a value such as 12 with spaces around it gives 12 after trimming.
			return Integer.parseInt(properties.getProperty(key, "").trim());
		} catch (final NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Sets a setting and writes the file. */
	public synchronized void setProperty(final String key, final String value) {
		properties.setProperty(key, value);
		// The store runs inside the lock, so one update is written at a time; after a failed write
		// the new value lives only in memory.
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "Window settings");
		} catch (final IOException e) {
			LOGGER.warn("Unable to write " + file, e);
		}
	}
}
