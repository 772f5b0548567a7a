package games.stendhal.client.gui.wt;

import games.stendhal.client.entity.ActionType;
import games.stendhal.client.gui.j2d.entity.EntityView;

public class EntityViewCommandList extends CommandList {
	private static final long serialVersionUID = -1607102841664745919L;

	private final EntityView<?> view;

	public EntityViewCommandList(String title, String[] list, EntityView<?> view) {
		super(title, list);
		this.view = view;
	}

	/**
	 * Performs an action on the entity view.
	 *
	 * @param action action to perform
	 */
	@Override
	protected void doAction(String action) {
		// For administrative items the action still carries the "(*)" prefix, which is passed on
		// unchanged.
		view.onAction(ActionType.getbyRep(action));
	}
}
