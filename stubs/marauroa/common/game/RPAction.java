package marauroa.common.game;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the networking library's action: an action the client sends to the server, as
 * string attributes in the order they were put.
 */
public class RPAction {
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public void put(final String key, final String value) {
		attributes.put(key, value);
	}

	/** @return the attribute's value, or null */
	public String get(final String key) {
		return attributes.get(key);
	}

	/** @return attribute names, in the order they were first put */
	public Set<String> keySet() {
		return attributes.keySet();
	}
}
