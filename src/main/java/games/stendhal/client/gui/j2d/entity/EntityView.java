package games.stendhal.client.gui.j2d.entity;

import games.stendhal.client.entity.ActionType;

/**
 * View of an entity in the game area.
 *
 * @param <T> type of the viewed entity
 */
public interface EntityView<T> {
	/**
	 * Performs an action on the entity.
	 *
	 * @param at action chosen by the player
	 */
	void onAction(ActionType at);
}
