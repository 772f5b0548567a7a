package games.stendhal.client.gui;

import games.stendhal.client.StendhalClient;
import games.stendhal.client.entity.ActionType;
import games.stendhal.client.gui.j2d.entity.EntityView;
import games.stendhal.client.gui.wt.EntityViewCommandList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import marauroa.common.game.RPAction;

import org.apache.log4j.Logger;

/**
 * Plain stand-in of the game's renderer: draws each entity as a labelled box on a plain
 * ground, one tile being 32 px; a right-click on a box opens the entity's action menu.
 */
public final class GameArea extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(GameArea.class);
	private static final int TILE = 32;

	private final Map<String, Entity> entities = new LinkedHashMap<String, Entity>();

	GameArea() {
		setPreferredSize(new Dimension(800, 600));
		setBackground(new Color(74, 110, 58));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton(e)) {
					return;
				}
				for (final Entity entity : entities.values()) {
					if (entity.x * TILE <= e.getX() && e.getX() < (entity.x + 1) * TILE
							&& entity.y * TILE <= e.getY() && e.getY() < (entity.y + 1) * TILE) {
						final ActionType[] types = ActionType.values();
						final String[] list = new String[types.length];
						for (int i = 0; i < types.length; i++) {
							list[i] = types[i].getRepresentation();
						}
						new EntityViewCommandList(entity.name, list, entity).show(GameArea.this,
								e.getX(), e.getY());
						return;
					}
				}
			}
		});
	}

	/**
	 * Shows an entity, or moves it.
	 *
	 * @param fields id, name, x and y in tiles
	 */
	public void receive(final List<String> fields) {
		if (fields.size() != 4) {
			throw new IllegalArgumentException("Invalid entity packet");
		}
		entities.put(fields.get(0), new Entity(fields.get(0), fields.get(1),
				Integer.parseInt(fields.get(2)), Integer.parseInt(fields.get(3))));
		repaint();
	}

	@Override
	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);
		for (final Entity entity : entities.values()) {
			g.setColor(new Color(200, 170, 110));
			g.fillRect(entity.x * TILE, entity.y * TILE, TILE, TILE);
			g.setColor(Color.BLACK);
			g.drawRect(entity.x * TILE, entity.y * TILE, TILE - 1, TILE - 1);
			g.setColor(Color.WHITE);
			g.drawString(entity.name, entity.x * TILE, (entity.y + 1) * TILE + 14);
		}
	}

	/** An entity and its view: its actions go to the server. */
	private static final class Entity implements EntityView<Entity> {
		private final String id;
		private final String name;
		private final int x;
		private final int y;

		Entity(final String id, final String name, final int x, final int y) {
			this.id = id;
			this.name = name;
			this.x = x;
			this.y = y;
		}

		@Override
		public void onAction(final ActionType at) {
			final RPAction action = new RPAction();
			action.put("type", at.getActionCode());
			action.put("target", id);
			try {
				StendhalClient.get().send(action);
			} catch (final RuntimeException e) {
				LOGGER.warn("Unable to send " + at.getActionCode() + " for entity " + id, e);
			}
		}
	}
}
