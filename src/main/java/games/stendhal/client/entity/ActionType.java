/*
 * Lists the entity actions the menu offers, each pairing the code sent to the server with its menu
 * label; getbyRep maps a chosen label back to its action.
 */
package games.stendhal.client.entity;

/** Actions on an entity, each with its server action code and its menu text. */
public enum ActionType {
	LOOK("look", "Zobacz"),
	/** Administrative: "(*)" marks it in the menu. */
	INSPECT("inspect", "(*)Zbadaj");

	private final String actionCode;
	private final String representation;

	ActionType(final String actionCode, final String representation) {
		this.actionCode = actionCode;
		this.representation = representation;
	}

	/** The action's type as the server knows it. */
	public String getActionCode() {
		return actionCode;
	}

	/** The action's menu text. */
	public String getRepresentation() {
		return representation;
	}

	/**
	 * @param representation menu text
	 * @return the action with that menu text, or null
	 */
	public static ActionType getbyRep(final String representation) {
		// Exact, case-sensitive match on the menu text; an unknown label gives null, which callers
		// must handle.
		for (final ActionType type : values()) {
			if (type.representation.equals(representation)) {
				return type;
			}
		}
		return null;
	}
}
