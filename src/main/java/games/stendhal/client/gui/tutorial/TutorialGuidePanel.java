/*
 * Shows one tutorial step as a framed side panel: a header with a close button and the title, a
 * foldable body holding a progress line, scrollable HTML instructions and a destination line, and
 * a footer with fold and help toggles. showStep takes a TutorialGuideSnapshot, refreshes the
 * labels and calls updateText to rebuild the HTML only when the visible text would differ. The
 * help toggle swaps the step text for a fixed help page. Folding and help both run the resized
 * callback so the owner can re-read getPreferredSize, which depends on body visibility and
 * helpOpen.
 */
package games.stendhal.client.gui.tutorial;

import games.stendhal.client.gui.styled.StyleUtil;
import games.stendhal.client.gui.styled.WoodStyle;
import games.stendhal.common.TutorialGuideSnapshot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicPanelUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.text.DefaultCaret;

public final class TutorialGuidePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * INK, ACCENT and LINE hold the same values as the CSS colours in updateText: 212,215,218 is
	 * #d4d7da, 130,174,214 is #82aed6 and 88,98,107 is #58626b. Change both places together.
	 */
	private static final Color INK = new Color(212, 215, 218);
	private static final Color MUTED = new Color(174, 181, 187);
	private static final Color LINE = new Color(88, 98, 107);
	private static final Color ACCENT = new Color(130, 174, 214);

	private final JLabel title = new JLabel();
	private final JLabel progress = new JLabel();
	private final JLabel destination = new JLabel();
	/**
	 * Its visibility is the folded or expanded state that isExpanded and getPreferredSize read.
	 */
	private final JPanel body = plain(new BorderLayout(0, 10));
	private final JEditorPane instructions = new JEditorPane("text/html", "");
	private final JScrollPane scroll = new JScrollPane(instructions);
	private final JButton fold = button("Zwiń");
	private final JButton help = button("Jak grać?");
	private final Runnable resized;
	/**
	 * Last snapshot shown; while it is null, updateText returns without touching the editor.
	 */
	private TutorialGuideSnapshot current;
	/**
	 * When set, updateText shows the help page instead of the step text and the preferred height
	 * grows. showStep clears it when the step id changes.
	 */
	private boolean helpOpen;

	/**
	 * close is run by the header button; resized is run after a fold or help toggle changes the
	 * preferred size.
	 */
	public TutorialGuidePanel(Runnable close, Runnable resized) {
		this.resized = resized;
		setUI(new BasicPanelUI());
		setOpaque(false);
		setLayout(new BorderLayout(0, 12));
		// The 20 px inset leaves room for the frame that paintComponent draws 10 px inside the
		// edges.
		setBorder(BorderFactory.createEmptyBorder(20, 20, 18, 20));

		JPanel top = plain(new BorderLayout(8, 0));
		title.setFont(new Font(Font.DIALOG, Font.BOLD, 16));
		title.setForeground(INK);
		top.add(title);
		JButton closeButton = button("x");
		closeButton.setToolTipText("Zamknij przewodnik. Otworzysz go ponownie z menu gry.");
		closeButton.addActionListener(e -> close.run());
		JPanel header = plain(new BorderLayout(0, 10));
		JPanel headerTop = plain(new BorderLayout(8, 0));
		headerTop.setOpaque(true);
		headerTop.setBackground(new Color(34, 40, 45));
		headerTop.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(LINE),
			BorderFactory.createEmptyBorder(6, 10, 6, 6)));
		JLabel label = new JLabel("SAMOUCZEK");
		label.setFont(new Font(Font.DIALOG, Font.BOLD, 13));
		label.setForeground(ACCENT);
		headerTop.add(label, BorderLayout.CENTER);
		headerTop.add(closeButton, BorderLayout.EAST);
		header.add(headerTop, BorderLayout.NORTH);
		header.add(top, BorderLayout.SOUTH);
		add(header, BorderLayout.NORTH);
		progress.setFont(new Font(Font.DIALOG, Font.PLAIN, 13));
		progress.setForeground(MUTED);
		body.add(progress, BorderLayout.NORTH);
		instructions.setEditable(false);
		instructions.setFocusable(false);
		instructions.setOpaque(false);
		instructions.setBorder(BorderFactory.createEmptyBorder());
		((DefaultCaret) instructions.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		// With no horizontal bar, the HTML wraps to the viewport width.
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.getVerticalScrollBar().setUnitIncrement(20);
		scroll.getVerticalScrollBar().setPreferredSize(new Dimension(12, 0));
		scroll.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
			@Override
			protected void configureScrollBarColors() {
				trackColor = new Color(38, 43, 48);
				thumbColor = new Color(96, 106, 116);
				thumbDarkShadowColor = LINE;
				thumbLightShadowColor = LINE;
				thumbHighlightColor = LINE;
			}

			@Override
			protected JButton createDecreaseButton(int orientation) {
				// Both ends get the same styled arrow; BasicScrollBarUI passes the direction.
				return arrow(orientation);
			}

			@Override
			protected JButton createIncreaseButton(int orientation) {
				return arrow(orientation);
			}

			private JButton arrow(int direction) {
				return new BasicArrowButton(direction, new Color(45, 52, 59), LINE, INK, LINE);
			}
		});
		body.add(scroll, BorderLayout.CENTER);
		destination.setFont(new Font(Font.DIALOG, Font.PLAIN, 13));
		destination.setForeground(ACCENT);
		body.add(destination, BorderLayout.SOUTH);
		add(body, BorderLayout.CENTER);

		JPanel footer = plain(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// Flips body visibility and the button label, then reports the new height through resized.
		fold.addActionListener(e -> {
			body.setVisible(!body.isVisible());
			fold.setText(body.isVisible() ? "Zwiń" : "Rozwiń");
			resized.run();
		});
		help.addActionListener(e -> setHelpOpen(!helpOpen));
		footer.add(fold);
		footer.add(Box.createHorizontalStrut(8));
		footer.add(help);
		add(footer, BorderLayout.SOUTH);
	}

	public void showStep(TutorialGuideSnapshot snapshot) {
		// An identical wire form returns early, so not even the labels are refreshed. The snapshot
		// must be non-null because its fields are read below.
		if (current != null && current.toWire().equals(snapshot.toWire())) {
			return;
		}
		// Only a new step, text or anchor, or a map target that appears or goes, needs the HTML
		// rebuilt; the other labels are refreshed on every call.
		boolean changed = current == null || !current.step.equals(snapshot.step)
				|| !current.text.equals(snapshot.text) || !current.anchor.equals(snapshot.anchor)
				|| (current.x < 0) != (snapshot.x < 0);
		// Help is closed only on a real step change, not on the first snapshot.
		if (current != null && !current.step.equals(snapshot.step)) {
			helpOpen = false;
			help.setText("Jak grać?");
		}
		current = snapshot;
		title.setText(snapshot.title);
		title.setToolTipText(snapshot.title);
		// Steps named "tips_…" or "finished" hide the progress count; e.g. step "tips_chat" hides
		// it.
		boolean tips = snapshot.step.startsWith("tips_") || "finished".equals(snapshot.step);
		// The total is fixed at 4, so completed = 2 reads as "2 / 4".
		progress.setText("Ukończone zadania: " + snapshot.completed + " / 4");
		progress.setVisible(!tips);
		// A negative x means no map target. For example, x = -1 shows the menu path; x = 5 shows
		// "Cel: " plus the waypoint.
		destination.setText(snapshot.x < 0 ? "Menu > Przewodnik" : "Cel: " + snapshot.waypoint);
		if (changed) {
			updateText();
		}
	}

	/**
	 * Does not run resized; setHelpOpen runs it after calling this.
	 */
	public void expand() {
		body.setVisible(true);
		fold.setText("Zwiń");
	}

	/**
	 * Always expands the body and rebuilds the text, even when open is unchanged.
	 */
	public void setHelpOpen(boolean open) {
		helpOpen = open;
		expand();
		help.setText(open ? "Wróć do celu" : "Jak grać?");
		updateText();
		resized.run();
	}

	public boolean isExpanded() {
		return body.isVisible();
	}

	@Override
	public Dimension getPreferredSize() {
		// Width stays 344. Height is 470 with help open, 414 when expanded and 136 when folded,
		// whatever helpOpen is.
		return new Dimension(344, body.isVisible() ? (helpOpen ? 470 : 414) : 136);
	}

	private void updateText() {
		if (current == null) {
			return;
		}
		String text = "";
		// The action hint paragraph appears only when there is a map target.
		if (current.x >= 0) {
			text = "<p class='action'>" + escape(current.actionHint()) + "</p>";
		}
		// Escaping comes before the newline replacements so the inserted tags are not escaped. For
		// example, "A\n\nB\nC" becomes "<p>A</p><p>B<br>C</p>".
		text += "<p>" + escape(current.text).replace("\n\n", "</p><p>").replace("\n", "<br>") + "</p>";
		// The help page replaces the whole text, including the action hint.
		if (helpOpen) {
			text = "<p class='action'>Jak grać?</p>"
				+ "<p><b>Ruch</b><br>Kliknij wolne miejsce na mapie albo użyj strzałek.</p>"
				+ "<p><b>Rozmowa</b><br>Stań blisko mieszkańca. Kliknij pole czatu na dole, wpisz „cześć” i naciśnij Enter. "
				+ "Potem wybieraj odpowiedzi w oknie rozmowy lub klikaj niebieskie słowa.</p>"
				+ "<p><b>Zakupy</b><br>Poproś sprzedawcę o ofertę. Wybierz towar i ilość, sprawdź cenę i potwierdź zakup.</p>"
				+ "<p><b>Łupy i zdrowie</b><br>Otwórz zwłoki pokonanego potwora i przenieś łupy do plecaka. "
				+ "Pilnuj paska PZ; jedzenie pomaga odzyskać zdrowie.</p>"
				+ "<p><b>Pomoc graczy</b><br>Wpisz na czacie np. <b>/k Gdzie znajdę Mistrza?</b> i naciśnij Enter.</p>";
		}
		instructions.setText("<html><head><style>body{font-family:Dialog;font-size:14px;"
			+ "color:#d4d7da;margin:0;}p{margin:0 0 12px 0;}b{color:#d4d7da}"
			+ ".action{color:#82aed6;font-weight:bold}"
			+ "hr{color:#58626b}</style></head><body>" + text + "</body></html>");
		// Returns the caret to the start of the freshly set document.
		instructions.setCaretPosition(0);
	}

	private static String escape(String text) {
		// The ampersand goes first, otherwise the entities produced by the later replacements
		// would be escaped again, e.g. "<" would become "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;");
	}

	/**
	 * A transparent, borderless container with the basic panel UI, so the wood background shows
	 * through.
	 */
	private static JPanel plain(LayoutManager layout) {
		JPanel plain = new JPanel(layout);
		plain.setUI(new BasicPanelUI());
		plain.setOpaque(false);
		plain.setBorder(BorderFactory.createEmptyBorder());
		return plain;
	}

	private static JButton button(String text) {
		JButton button = new JButton(text);
		button.setUI(new BasicButtonUI());
		// Clicking these buttons does not take keyboard focus.
		button.setFocusable(false);
		button.setFont(new Font(Font.DIALOG, Font.PLAIN, 13));
		button.setForeground(INK);
		button.setBackground(new Color(45, 52, 59));
		button.setOpaque(true);
		button.setContentAreaFilled(true);
		button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(LINE),
			BorderFactory.createEmptyBorder(5, 9, 5, 9)));
		return button;
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Paints the wood fill over the whole area, then a dark fill with alpha 242 of 255 inset
		// 10 px.
		StyleUtil.fillBackground(WoodStyle.getInstance(), g, 0, 0, getWidth(), getHeight());
		Graphics2D graphics = (Graphics2D) g.create();
		graphics.setColor(new Color(38, 43, 48, 242));
		graphics.fillRect(10, 10, getWidth() - 20, getHeight() - 20);
		graphics.setColor(LINE);
		// drawRect covers width plus one pixel, so subtracting 21 rather than 20 keeps the outline
		// on the filled area.
		graphics.drawRect(10, 10, getWidth() - 21, getHeight() - 21);
		// The copy is disposed so the colour change does not reach g before super.paintComponent,
		// which fills nothing because the panel is not opaque.
		graphics.dispose();
		super.paintComponent(g);
	}
}
