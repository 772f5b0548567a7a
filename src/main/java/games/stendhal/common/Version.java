package games.stendhal.common;

/**
 * A class for getting the version of this distribution.
 */
public class Version {
	/**
	 * Stendhal version.
	 */
	public static final String VERSION = "8.0";

	private Version() {
	}

	/**
	 * Get version of this distribution.
	 *
	 * @return version
	 */
	public static String getVersion() {
		return VERSION;
	}


	/**
	 * Cut version string. Leaves x versions decimal points
	 *
	 * @param text version
	 * @param dots How many dots to retain (at least 1)
	 * @return cut string
	 */
	public static String cut(final String text, final int dots) {
		// The search starts at pos + 1, so a leading dot is never a cut point.
		int pos = 0;
		for (int loop = 0; loop < dots; loop++) {
			int newpos = text.indexOf(".", pos + 1);
			if (newpos < 0) {
				// When there are fewer dots than requested, the whole string is kept. For example,
				// cut("8.0", 2) gives "8.0" and cut("1.2.3", 2) gives "1.2".
				pos = text.length();
				break;
			}
			pos = newpos;
		}

		return text.substring(0, pos);
	}

	/**
	 * Compare two versions to see which one is newer.
	 *
	 * @param first first version
	 * @param second second version
	 * @return 0 if versions are the same, a negative value if first is older, a positive value if second is older
	 */
	public static int compare(String first, String second) {
		// A missing or empty component counts as 0, so "1" equals "1.0" and the loop ends once
		// both strings are used up.
		while (true) {
			/* If both have reached the end of the string, then the versions are equal */
			if (first.equals("") && second.equals("")) {
				return 0;
			}
			int pos = first.indexOf(".");
			String first_comp;
			/* Isolate first component */
			if (pos > -1) {
            	first_comp = first.substring(0, pos);
            	/* Next iteration: Look at part after the first dot */
            	first = first.substring(pos + 1);
            } else {
            	first_comp = first;
            	first = "";
            }
        	/* Treat empty components as 0 */
	        if (first_comp.equals("")) {
	        	first_comp = "0";
	        }
	        pos = second.indexOf(".");
			String second_comp;
			/* Isolate first component */
			if (pos > -1) {
            	second_comp = second.substring(0, pos);
            	/* Next iteration: Look at part after the first dot */
            	second = second.substring(pos + 1);
            } else {
            	second_comp = second;
            	second = "";
            }
        	/* Treat empty components as 0 */
	        if (second_comp.equals("")) {
	        	second_comp = "0";
	        }
	        int res = 0;
			try {
	            /* Check, which one is bigger (lower versions are less important).
	             * A result other than 0 means that one version is bigger than
	             * the other, and thus further examination is unnecessary.
	             */
	            res = Integer.parseInt(first_comp.trim()) - Integer.parseInt(second_comp.trim());
            } catch (NumberFormatException e) {
	            /* Not integers. Just compare alphabetically. */
	            res = first_comp.compareTo(second_comp);
            }
			/* Components differ, so the versions differ */
	        if (res != 0) {
	        	return res;
	        }
        }
	}
	
	/**
	 * Checks version major and minor version compatibility.
	 * 
	 * @param client client version
	 * @param server server version
	 * @return true if versions are compatible, false otherwise
	 */
	public static boolean checkCompatibility(String client, String server) {
		// Only the first two components must match, so "8.0.1" and "8.0.5" are compatible.
		return cut(client, 2).equals(cut(server, 2));
	}
}
