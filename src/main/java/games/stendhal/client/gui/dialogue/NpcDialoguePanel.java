/*
 * Shows one NPC dialogue page at a time in a styled Swing panel: a header with portrait, name and
 * description, the NPC's speech with clickable reply links, tiles for quest items and rewards, a
 * card deck that switches between reply buttons and a shop catalogue, a foldable history and a
 * free-text input. display() is the entry point, and it rebuilds every dynamic section from the
 * given DialoguePage. Every player action (reply button, speech link, typed text, Buy) passes the
 * same guard on page, page.active and waiting, logs to the transcript, sets pendingEcho and
 * waiting, and then calls the Listener. Controls stay disabled until the next display() or
 * showFeedback(). Size changes are announced as a "dialogue.contentSize" property change, and
 * adaptLayout() shrinks sections when the panel is short.
 */
package games.stendhal.client.gui.dialogue;

import games.stendhal.client.gui.progress.QuestProgressFormatter;
import games.stendhal.client.gui.styled.StyleUtil;
import games.stendhal.client.gui.styled.WoodStyle;
import games.stendhal.client.gui.wt.core.WtWindowManager;
import games.stendhal.common.NpcDialogueSnapshot;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicPanelUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.plaf.basic.BasicToggleButtonUI;
import javax.swing.text.DefaultCaret;
import javax.swing.text.View;

/** Styled NPC dialogue panel with replies, shop offer and conversation history. */
public final class NpcDialoguePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * The HTML stylesheet in html() and the speech markup repeat these colours as hex literals:
	 * INK is #d4d7da, MUTED is #aeb5bb and ACCENT is #82aed6. If a constant changes, those strings
	 * need the same change.
	 */
	private static final Color INK = new Color(212, 215, 218);
	private static final Color MUTED = new Color(174, 181, 187);
	private static final Color LINE = new Color(88, 98, 107);
	private static final Color ACCENT = new Color(130, 174, 214);

	/**
	 * Callbacks for player actions. purchaseRequested has an empty default body, so an implementer
	 * that ignores the shop still compiles. A Buy click still sets waiting, though, and the panel
	 * stays disabled until display() or showFeedback() is called.
	 */
	public interface Listener {
		void replyChosen(String replyId);

		void textSubmitted(String text);

		void hideRequested();

		default void purchaseRequested(final String itemId, final int amount) {
		}
	}

	private final Listener listener;
	/**
	 * Read again on every display() call, so a changed shop switch takes effect with the next
	 * page.
	 */
	private final BooleanSupplier shopEnabled;
	private final JLabel name = new JLabel();
	private final JEditorPane description = htmlPane(12);
	private final JLabel topic = new JLabel();
	private final Portrait portrait = new Portrait();
	private final JEditorPane speech = htmlPane(14);
	private final JLabel lastReply = new JLabel();
	private final JScrollPane speechScroll = scroll(speech);
	private final JPanel ingredients = transparent(new GridLayout(1, 0, 6, 0));
	private final JScrollPane ingredientsScroll = scroll(ingredients);
	private final JPanel replies = column();
	private final JScrollPane repliesScroll = scroll(replies);
	private final JPanel catalog = column();
	private final JScrollPane catalogScroll = scroll(catalog);
	/**
	 * CardLayout deck holding the cards "replies" and "shop". showReplyCard() switches between
	 * them by those names, so the strings must match.
	 */
	private final JPanel replyCards = transparent(new CardLayout());
	private final JLabel answerLabel = new JLabel("TWOJA ODPOWIEDŹ");
	private final JButton shopToggle = new JButton();
	private final JLabel wallet = new JLabel();
	private final JButton moreReplies = new JButton();
	/**
	 * Reset to false by each display(), so every new page starts with at most five reply buttons
	 * shown.
	 */
	private boolean repliesExpanded;
	private boolean viewingShop;
	/**
	 * Set by adaptLayout() when the panel is short. It lowers the caps on the speech, history,
	 * reply and reward heights.
	 */
	private boolean compact;
	private final JPanel historyContainer = transparent(new BorderLayout());
	private final JEditorPane history = htmlPane(13);
	private final JToggleButton historyToggle = new JToggleButton("Historia rozmowy");
	private final JTextField input = new JTextField();
	private final JButton send = new JButton("Powiedz");
	private final JTextArea status = new JTextArea(2, 0);
	/**
	 * Ready-made HTML paragraphs, one per spoken line. appendHistory() keeps at most 100 of them.
	 */
	private final List<String> transcript = new ArrayList<String>();
	/**
	 * Null before the first display() and after resetHistory(). Every action handler returns early
	 * while it is null.
	 */
	private DialoguePage page;
	/**
	 * True from a player action until the next display() or showFeedback(). While true,
	 * updateEnabled() disables every control.
	 */
	private boolean waiting;
	/**
	 * An empty string means the status line is worked out from page state. Any other value is
	 * shown instead, in ACCENT.
	 */
	private String feedback = "";
	/**
	 * The text of the last player action that was already written to the history.
	 * recordPlayerReply() skips logging when the server echoes exactly this text back.
	 */
	private String pendingEcho;
	private final JButton hide = new JButton("×");
	private final JPanel rewardsGrid = transparent(new GridLayout(0, 3, 8, 4));
	private final JScrollPane rewardsScroll = scroll(rewardsGrid);
	private final JPanel rewardsSection = transparent(new BorderLayout(0, 5));

	/** @param listener receives the player's chosen reply */
	public NpcDialoguePanel(final Listener listener) {
		// Boolean.parseBoolean returns true only for "true" in any letter case. An unset property
		// falls back to "true", while any other stored value turns the shop off.
		this(listener, () -> Boolean.parseBoolean(WtWindowManager.getInstance()
				.getProperty(NpcDialogueController.SHOP_ENABLED_PROPERTY, "true")));
	}

	/**
	 * Takes the shop switch as a supplier instead of reading the window-manager property, so
	 * callers in the package can decide it themselves.
	 */
	NpcDialoguePanel(final Listener listener,
			final BooleanSupplier shopEnabled) {
		this.listener = listener;
		this.shopEnabled = shopEnabled;
		setUI(new BasicPanelUI());
		setLayout(new BorderLayout(0, 8));
		setBorder(BorderFactory.createCompoundBorder(
				WoodStyle.getInstance().getBorder(), BorderFactory.createEmptyBorder(12, 16, 12, 16)));
		setMinimumSize(new Dimension(520, 380));
		// Not opaque because paintComponent paints the wood background and the dark inner panel
		// itself.
		setOpaque(false);

		final JPanel header = transparent(new BorderLayout(16, 0));
		header.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, LINE),
				BorderFactory.createEmptyBorder(0, 0, 12, 0)));
		// Portrait scales one sprite frame into this box minus a 6 px margin on each side, which
		// leaves 52 x 64 px.
		portrait.setPreferredSize(new Dimension(64, 76));
		header.add(portrait, BorderLayout.WEST);
		final JPanel titleBox = transparent(new BorderLayout(0, 5));
		final JPanel titleRow = transparent(new BorderLayout());
		name.setFont(new Font(Font.DIALOG, Font.BOLD, 22));
		name.setForeground(INK);
		titleRow.add(name, BorderLayout.CENTER);
		hide.setUI(new BasicButtonUI());
		hide.setFont(new Font(Font.DIALOG, Font.PLAIN, 22));
		hide.setForeground(MUTED);
		hide.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 2));
		hide.setContentAreaFilled(false);
		hide.setToolTipText("Pożegnaj się i zamknij rozmowę (Esc)");
		hide.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Does the same thing as the Escape binding set up further below.
		hide.addActionListener(e -> listener.hideRequested());
		titleRow.add(hide, BorderLayout.EAST);
		titleBox.add(titleRow, BorderLayout.NORTH);
		titleBox.add(description, BorderLayout.CENTER);
		// Width 0 lets the BorderLayout centre stretch the description across the panel. The
		// height is fixed at 46 px, so long descriptions are clipped, and the full text is still
		// available as a tooltip.
		description.setPreferredSize(new Dimension(0, 46));
		topic.setFont(new Font(Font.DIALOG, Font.BOLD, 12));
		topic.setForeground(MUTED);
		topic.setVisible(false);
		header.add(titleBox, BorderLayout.CENTER);
		add(header, BorderLayout.NORTH);

		// A single-column GridBag where each section takes the next gridy. Only the reply card
		// deck gets weighty 1, so any extra vertical space goes to the replies.
		final JPanel center = transparent(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		lastReply.setName("last-player-reply");
		lastReply.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
		lastReply.setForeground(MUTED);
		// The minimum height is set to one text line so GridBag does not squeeze the label to
		// nothing while it is visible.
		lastReply.setMinimumSize(new Dimension(0,
				lastReply.getFontMetrics(lastReply.getFont()).getHeight()));
		lastReply.setVisible(false);
		c.insets = new Insets(0, 2, 7, 0);
		center.add(lastReply, c);
		c.gridy++;
		c.weighty = 0;
		c.insets = new Insets(0, 0, 0, 0);
		// Only a starting value. sizeSpeechToContent() replaces both preferred and minimum size on
		// every page and resize.
		speechScroll.setMinimumSize(new Dimension(0, 100));
		center.add(speechScroll, c);
		ingredientsScroll.setName("dialogue-ingredients-scroll");
		ingredientsScroll.setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		ingredientsScroll.setVerticalScrollBarPolicy(
				JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		// 126 px is one tile step: tiles are at least 120 px wide and GridLayout adds a 6 px gap.
		ingredientsScroll.getHorizontalScrollBar().setUnitIncrement(126);
		ingredientsScroll.setVisible(false);
		c.gridy++;
		c.insets = new Insets(5, 0, 0, 0);
		center.add(ingredientsScroll, c);
		final JLabel rewardsTitle = new JLabel("OTRZYMUJESZ",
				new DialogueItemIcon("gui/dialogue/complete", 20), SwingConstants.LEFT);
		rewardsTitle.setFont(new Font(Font.DIALOG, Font.BOLD, 11));
		rewardsTitle.setForeground(INK);
		rewardsSection.setName("dialogue-rewards");
		rewardsSection.setVisible(false);
		rewardsSection.add(rewardsTitle, BorderLayout.NORTH);
		rewardsSection.add(rewardsScroll, BorderLayout.CENTER);
		c.gridy++;
		center.add(rewardsSection, c);

		answerLabel.setForeground(MUTED);
		answerLabel.setFont(new Font(Font.DIALOG, Font.BOLD, 11));
		final JPanel answerHeader = transparent(new BorderLayout());
		answerHeader.add(answerLabel, BorderLayout.WEST);
		styleButton(shopToggle);
		shopToggle.setFont(new Font(Font.DIALOG, Font.PLAIN, 11));
		shopToggle.setVisible(false);
		// Flips between the offer and the replies for the current page only. display() may
		// override the choice when the next page arrives.
		shopToggle.addActionListener(e -> {
			viewingShop = !viewingShop;
			showReplyCard();
		});
		answerHeader.add(shopToggle, BorderLayout.EAST);
		c.gridy++;
		c.weighty = 0;
		c.insets = new Insets(10, 2, 6, 0);
		center.add(answerHeader, c);
		c.gridy++;
		c.weighty = 1;
		c.insets = new Insets(0, 0, 0, 0);
		replyCards.add(repliesScroll, "replies");
		replyCards.add(catalogScroll, "shop");
		repliesScroll.setName("dialogue-replies-scroll");
		// Fixed height, so the card deck does not size itself to its largest card.
		replyCards.setMinimumSize(new Dimension(0, 90));
		// updateReplyVisibility() replaces this preferred height once a page is shown.
		replyCards.setPreferredSize(new Dimension(0, 90));
		center.add(replyCards, c);
		styleButton(moreReplies);
		moreReplies.setName("dialogue-more-replies");
		moreReplies.setActionCommand("more_replies");
		moreReplies.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
		moreReplies.setVisible(false);
		// Toggles between the first five replies and all of them, then reports the new content
		// size so the parent can resize.
		moreReplies.addActionListener(e -> {
			repliesExpanded = !repliesExpanded;
			updateReplyVisibility();
			notifyContentSize();
		});
		c.gridy++;
		c.weighty = 0;
		c.insets = new Insets(4, 0, 0, 0);
		center.add(moreReplies, c);
		wallet.setName("shop-wallet");
		wallet.setFont(new Font(Font.DIALOG, Font.PLAIN, 13));
		wallet.setForeground(INK);
		wallet.setIcon(new DialogueItemIcon("items/money/gold", 20));
		wallet.setIconTextGap(8);
		wallet.setVisible(false);
		c.gridy++;
		c.weighty = 0;
		c.insets = new Insets(7, 5, 0, 0);
		center.add(wallet, c);
		add(center, BorderLayout.CENTER);

		final JPanel bottom = transparent(new BorderLayout(0, 8));
		historyToggle.setUI(new BasicToggleButtonUI());
		historyToggle.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
		historyToggle.setForeground(ACCENT);
		historyToggle.setContentAreaFilled(false);
		historyToggle.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
		historyToggle.setHorizontalAlignment(SwingConstants.LEFT);
		historyToggle.addActionListener(e -> setHistoryVisible(historyToggle.isSelected()));
		final JPanel historyBox = transparent(new BorderLayout(0, 4));
		historyBox.add(historyToggle, BorderLayout.NORTH);
		historyContainer.setOpaque(false);
		historyContainer.setPreferredSize(new Dimension(0, 70));
		historyContainer.add(scroll(history), BorderLayout.CENTER);
		historyContainer.setVisible(false);
		historyBox.add(historyContainer, BorderLayout.CENTER);
		bottom.add(historyBox, BorderLayout.NORTH);
		final JPanel inputRow = transparent(new BorderLayout(8, 5));
		final JLabel freeTextLabel = new JLabel("Możesz też napisać własną odpowiedź:");
		freeTextLabel.setForeground(MUTED);
		freeTextLabel.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
		inputRow.add(freeTextLabel, BorderLayout.NORTH);
		input.setFont(new Font(Font.DIALOG, Font.PLAIN, 14));
		input.setBackground(new Color(35, 38, 41));
		input.setForeground(INK);
		input.setCaretColor(INK);
		input.setDisabledTextColor(MUTED);
		input.setSelectionColor(new Color(82, 100, 116));
		input.setSelectedTextColor(Color.WHITE);
		input.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(LINE),
				BorderFactory.createEmptyBorder(7, 9, 7, 9)));
		input.getAccessibleContext().setAccessibleName("Własna odpowiedź do NPC");
		// Pressing Enter in the field and clicking the send button both go through submitText(),
		// so they share its guard and its length limit.
		input.addActionListener(e -> submitText());
		inputRow.add(input, BorderLayout.CENTER);
		styleButton(send);
		send.addActionListener(e -> submitText());
		inputRow.add(send, BorderLayout.EAST);
		status.setForeground(MUTED);
		status.setFont(new Font(Font.DIALOG, Font.PLAIN, 11));
		status.setEditable(false);
		status.setFocusable(false);
		status.setOpaque(false);
		status.setLineWrap(true);
		status.setWrapStyleWord(true);
		// A wrapping, non-focusable text area, so long feedback messages break over lines instead
		// of widening the panel.
		inputRow.add(status, BorderLayout.SOUTH);
		bottom.add(inputRow, BorderLayout.CENTER);
		add(bottom, BorderLayout.SOUTH);

		// Speech links are built in display() as "reply:<id>". For example, "reply:job" becomes
		// choose("job"), and choose() ignores any id that is not among the page's replies.
		speech.addHyperlinkListener(event -> {
			if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				final String href = event.getDescription();
				if (href != null && href.startsWith("reply:")) {
					choose(href.substring("reply:".length()));
				}
			}
		});
		// Bound for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Escape works while any child, such as
		// the text field, has focus.
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"),
				"hide-dialogue");
		getActionMap().put("hide-dialogue", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				listener.hideRequested();
			}
		});
		// Each resize re-runs the compact check and the speech and reward sizing.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(final ComponentEvent e) {
				adaptLayout();
			}
		});
	}

	/** Replaces the currently visible dialogue with a fresh server page. */
	public void display(final DialoguePage page) {
		display(page, true);
	}

	/** Replaces the currently visible dialogue, optionally logging it to the history. */
	public void display(final DialoguePage page, final boolean logHistory) {
		// A new NPC name, or no previous page, counts as a new conversation. Further down, that
		// clears the transcript, the input and the last-reply line.
		final boolean changed = this.page == null || !this.page.npcName.equals(page.npcName);
		// wasShop and wasConfirmation describe the previous page, so they must be read before
		// this.page is replaced.
		final boolean wasShop = this.page != null && this.page.shop;
		final boolean wasConfirmation = this.page != null && isConfirmation(this.page);
		this.page = page;
		// A new page always ends any wait and clears old feedback.
		waiting = false;
		feedback = "";
		repliesExpanded = false;
		final boolean showShop = page.shop && shopEnabled.getAsBoolean() && page.active;
		// A negative money value hides the wallet and blanks its text. Zero is still shown.
		wallet.setVisible(showShop && page.money >= 0);
		wallet.setText(page.money >= 0 ? "Twoje monety: " + page.money : "");
		wallet.setToolTipText("Monety, które masz przy sobie i możesz wydać w sklepie.");
		// Confirmation pages, meaning pages with a "confirm" reply, always show the reply card so
		// the player can answer. Otherwise the shop card opens on its own only when coming from a
		// page that was not a shop, from a confirmation, or from another NPC. On later shop pages
		// the player's own toggle choice is kept.
		if (showShop && !isConfirmation(page)) {
			if (!wasShop || wasConfirmation || changed) {
				viewingShop = true;
			}
		} else {
			viewingShop = false;
		}
		shopToggle.setVisible(showShop && !isConfirmation(page));
		if (changed) {
			transcript.clear();
			input.setText("");
			pendingEcho = null;
			setLastReply("");
			setHistoryVisible(false);
		}
		name.setText(page.npcName);
		topic.setText(page.topic);
		description.setText(html(12, "<p>" + escape(page.description) + "</p>"));
		description.setToolTipText(page.description);
		description.setCaretPosition(0);
		// Portrait skips the reload when the sprite path has not changed, so redisplaying the same
		// NPC does not read the image again.
		portrait.load(page.sprite, page.npcName);
		final StringBuilder line = new StringBuilder();
		// Narration goes into a separate, smaller italic paragraph before the spoken words.
		if (!page.narration.isEmpty()) {
			line.append("<p style='color:#aeb5bb; font-size:12px; margin-bottom:10px'><i>")
					.append(escape(page.narration)).append("</i></p>");
		}
		line.append("<p>");
		for (final DialoguePage.Part part : page.words) {
			// Parts become links only while the page is active, so an ended page shows the same
			// words as plain text.
			if (part.replyId != null && page.active) {
				line.append("<a href='reply:").append(part.replyId)
						.append("' title='Kliknij, aby zapytać'>").append(escape(part.text)).append("</a>");
			} else {
				line.append(escape(part.text));
			}
		}
		line.append("</p>");
		buildIngredientList(page.items);
		buildRewards(page.rewards);
		speech.setText(html(14, line.toString()));
		speech.setCaretPosition(0);
		// Called after setText so the root view measures the new text.
		sizeSpeechToContent();
		replies.removeAll();
		for (final DialoguePage.Reply reply : page.replies) {
			final JButton option = new JButton("<html>" + escape(reply.label) + "</html>");
			styleButton(option);
			option.setActionCommand(reply.id);
			// A reply's icon is the sprite of the first non-sale item whose reply id matches. If
			// none matches, topicSprite() picks an icon from the reply id.
			for (final NpcDialogueSnapshot.Item row : page.items) {
				if (!row.isForSale() && reply.id.equals(row.getReplyId())) {
					option.setIcon(new DialogueItemIcon(row.getSprite(), 28));
					option.setIconTextGap(9);
					break;
				}
			}
			if (option.getIcon() == null) {
				final String sprite = topicSprite(reply.id);
				option.setIcon(new DialogueItemIcon(sprite, 28));
				option.setIconTextGap(9);
			}
			// Does not depend on the reply. It is true when the player owns at least one of any
			// item that is not for sale.
			boolean needsOptionalSupplies = false;
			for (final NpcDialogueSnapshot.Item row : page.items) {
				needsOptionalSupplies |= !row.isForSale() && row.getOwned() > 0;
			}
			// Example: "supplies" counts as actionable only when needsOptionalSupplies is true.
			// "give_coal" always counts through its prefix, and "job" never counts.
			final boolean actionableReply = (!"supplies".equals(reply.id)
					|| needsOptionalSupplies)
					&& (Arrays.asList("quest", "ingredients", "accept",
							"supplies", "wood", "hair")
									.contains(reply.id)
							|| reply.id.startsWith("give_"));
			// The count is zero only before the first button is added, because each pass adds a
			// button and a strut. So only the first reply can be highlighted, and only when it is
			// actionable.
			if (replies.getComponentCount() == 0 && actionableReply) {
				option.putClientProperty("dialogue.recommended", Boolean.TRUE);
				option.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createLineBorder(new Color(88, 109, 126)),
						BorderFactory.createEmptyBorder(4, 9, 4, 9)));
			}
			option.setHorizontalAlignment(SwingConstants.LEFT);
			option.setAlignmentX(Component.LEFT_ALIGNMENT);
			// 42 px per button plus the 4 px strut gives the 46 px row height that
			// updateReplyVisibility() uses.
			final int h = 42;
			option.setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
			option.setPreferredSize(new Dimension(350, h));
			option.addActionListener(e -> choose(reply.id));
			replies.add(option);
			replies.add(Box.createVerticalStrut(4));
		}
		// The glue pushes the buttons to the top when the card is taller than its content.
		replies.add(Box.createVerticalGlue());
		buildCatalog(page.items);
		// Must run after the reply buttons and the catalogue are rebuilt, because it counts and
		// hides the buttons it finds.
		showReplyCard();
		// markEnded() passes logHistory false, so showing an ended page again does not log the
		// same speech a second time.
		if (logHistory && !page.plainText().isEmpty()) {
			appendHistory(page.npcName, page.plainText());
		}
		if (logHistory && !page.rewards.isEmpty()) {
			final List<String> text = new ArrayList<String>();
			for (final NpcDialogueSnapshot.Reward reward : page.rewards) {
				text.add(reward.describe());
			}
			appendHistory("Otrzymujesz", String.join(", ", text));
		}
		// Runs after the rebuild so the new buttons and catalogue controls get the current enabled
		// state.
		updateEnabled();
		revalidate();
		repaint();
		notifyContentSize();
		// Deferred until after the pending layout pass, so adaptLayout() sees real sizes and the
		// scroll bars reset against the new content. The ingredient strip keeps its horizontal
		// position unless the NPC changed.
		SwingUtilities.invokeLater(() -> {
			adaptLayout();
			speechScroll.getVerticalScrollBar().setValue(0);
			repliesScroll.getVerticalScrollBar().setValue(0);
			catalogScroll.getVerticalScrollBar().setValue(0);
			if (changed) {
				ingredientsScroll.getHorizontalScrollBar().setValue(0);
			}
		});
	}

	/** Clears the conversation history and forgets the current page. */
	public void resetHistory() {
		// Setting page to null also makes the next display() treat its page as a new conversation.
		transcript.clear();
		input.setText("");
		pendingEcho = null;
		feedback = "";
		setLastReply("");
		renderHistory();
		setHistoryVisible(false);
		viewingShop = false;
		page = null;
		shopToggle.setVisible(false);
	}

	/** Shows the player's reply and logs it unless it was already logged as pending. */
	public void recordPlayerReply(final String text) {
		// Example: choose() logs "Yes" and sets pendingEcho to "Yes". When the server echo then
		// calls this with "Yes", the label is updated but nothing is logged. pendingEcho is
		// cleared either way, so a second identical echo would be logged.
		if (text == null || text.isEmpty()) {
			return;
		}
		setLastReply(text);
		if (!text.equals(pendingEcho)) {
			appendHistory("Ty", text);
		}
		pendingEcho = null;
	}

	/** Stops waiting for the server without replacing the current text. */
	public void showFeedback(final String message) {
		waiting = false;
		// A null message becomes the empty string, so updateEnabled() falls back to the
		// state-based status text.
		feedback = message == null ? "" : message;
		updateEnabled();
	}

	/** Shows the current page as ended and disables all conversation choices. */
	public void markEnded(final String message) {
		if (page != null) {
			// Copies each part as plain text without a reply id, then shows the page with no
			// replies and active set to false. Links and buttons disappear and nothing is logged
			// again.
			final List<DialoguePage.Part> words = new ArrayList<DialoguePage.Part>();
			for (final DialoguePage.Part part : page.words) {
				words.add(DialoguePage.Part.text(part.text));
			}
			display(new DialoguePage(page.npcName, page.description, page.sprite, page.topic,
					page.narration, words, Collections.<DialoguePage.Reply>emptyList(), false), false);
		}
		// Runs after display(), which had cleared feedback, so the end message stays visible. With
		// no page, only the message is shown.
		showFeedback(message);
	}

	/** Shows or hides the history and lets the parent recalculate its height. */
	public void setHistoryVisible(final boolean visible) {
		historyToggle.setSelected(visible);
		historyContainer.setVisible(visible);
		historyToggle.setText(visible ? "Zwiń historię rozmowy" : "Historia rozmowy");
		// The history's visibility changes the compact threshold in adaptLayout(), which is 650 px
		// instead of 480 px, so the layout is re-evaluated first.
		adaptLayout();
		revalidate();
		notifyContentSize();
	}

	private void choose(final String replyId) {
		if (page == null || !page.active || waiting) {
			return;
		}
		// An id that is not among the page's replies is ignored and logs nothing. The listener is
		// called last, so a display() or showFeedback() it makes synchronously is not overwritten
		// by the state set here.
		for (final DialoguePage.Reply reply : page.replies) {
			if (reply.id.equals(replyId)) {
				appendHistory("Ty", reply.label);
				pendingEcho = reply.label;
				setLastReply(reply.label);
				feedback = "";
				waiting = true;
				updateEnabled();
				listener.replyChosen(replyId);
				return;
			}
		}
	}

	private void submitText() {
		if (page == null || !page.active || waiting) {
			return;
		}
		// The text is trimmed, so input made only of spaces is ignored.
		final String text = input.getText().trim();
		if (text.isEmpty()) {
			return;
		}
		// For example, 501 characters are rejected with a feedback message, and the text stays in
		// the field for editing.
		if (text.length() > 500) {
			showFeedback("Odpowiedź jest za długa. Napisz najwyżej 500 znaków.");
			return;
		}
		input.setText("");
		appendHistory("Ty", text);
		pendingEcho = text;
		setLastReply(text);
		feedback = "";
		waiting = true;
		updateEnabled();
		listener.textSubmitted(text);
	}

	private void updateEnabled() {
		// The reply list also holds struts and glue, and enabling or disabling them has no visible
		// effect.
		final boolean enabled = page != null && page.active && !waiting;
		for (final Component button : replies.getComponents()) {
			button.setEnabled(enabled);
		}
		enableTree(catalog, enabled);
		input.setEnabled(enabled);
		send.setEnabled(enabled);
		status.setForeground(feedback.isEmpty() ? MUTED : ACCENT);
		// Priority order: explicit feedback first, then the ended-conversation notice, then the
		// waiting notice, then the default hint.
		status.setText(!feedback.isEmpty() ? feedback
				: page != null && !page.active ? "Rozmowa dobiegła końca. Możesz przejrzeć jej historię."
				: waiting ? "Czekasz na odpowiedź…"
				: "Kliknij niebieskie słowo, aby zapytać.");
	}

	/**
	 * Any reply with the id "confirm" marks the page as a confirmation, wherever it appears in the
	 * list.
	 */
	private static boolean isConfirmation(final DialoguePage candidate) {
		for (final DialoguePage.Reply reply : candidate.replies) {
			if ("confirm".equals(reply.id)) {
				return true;
			}
		}
		return false;
	}

	private void sizeSpeechToContent() {
		final Insets insets = getInsets();
		// Before the first layout the width is 0, so the fixed preferred width of 690 is used
		// instead. 14 px is taken off for the vertical scroll bar, with a floor of 240 px.
		final int available = Math.max(240, (getWidth() > 0 ? getWidth() : getPreferredSize().width)
				- insets.left - insets.right - 14);
		speech.setSize(available, Short.MAX_VALUE);
		final View root = speech.getUI().getRootView(speech);
		// Laying out the root view at the chosen width lets its preferred Y span give the wrapped
		// text height.
		root.setSize(available, 32767.0f);
		// Example: text measuring 200 px becomes 204 px, which is capped at 156 px (72 px when
		// compact). The minimum size then becomes min(80, 156) = 80 px. A short line is never less
		// than 34 px tall.
		final int contentHeight = Math.max(34, (int) Math.ceil(root.getPreferredSpan(View.Y_AXIS)) + 4);
		final int maxSpeechHeight = compact ? 72 : 156;
		final int preferredHeight = Math.min(maxSpeechHeight, contentHeight);
		// Cap the speech height; longer text scrolls.
		speechScroll.setPreferredSize(new Dimension(0, preferredHeight));
		speechScroll.setMinimumSize(new Dimension(0, Math.min(compact ? 44 : 80, preferredHeight)));
		revalidate();
	}

	private void adaptLayout() {
		// A height of 0, meaning not yet laid out, never counts as short. Otherwise the panel is
		// short below 480 px, or below 650 px while the history is open.
		final boolean shortWindow = getHeight() > 0
				&& (getHeight() < 480 || (historyContainer.isVisible() && getHeight() < 650));
		// Sizes and ingredient tiles are rebuilt only when the compact state actually flips.
		// Speech and rewards are resized on every call.
		if (compact != shortWindow) {
			compact = shortWindow;
			historyContainer.setPreferredSize(new Dimension(0, compact ? 40 : 70));
			replyCards.setMinimumSize(new Dimension(0, compact ? 46 : 90));
			if (page != null) {
				buildIngredientList(page.items);
			}
		}
		sizeSpeechToContent();
		sizeRewards();
	}


	/**
	 * Checks run in order and the first match wins, so the "xxv_" prefix takes priority over every
	 * exact id. Unknown ids fall back to the conversation icon.
	 */
	private String topicSprite(final String id) {
		if (id.startsWith("xxv_")) {
			return "gui/dialogue/quest";
		}
		if ("instructions".equals(id)) {
			return "gui/dialogue/hint";
		}
		if ("cooldown".equals(id)) {
			return "gui/dialogue/hint";
		}
		if ("food".equals(id)) {
			return "items/food/sandwich";
		}
		if ("offer".equals(id)) {
			return "items/money/gold";
		}
		if ("heal".equals(id)) {
			return "gui/dialogue/health";
		}
		if ("arandula".equals(id)) {
			return "items/herb/arandula";
		}
		if ("mushrooms".equals(id)) {
			return "items/food/porcini";
		}
		if ("champignons".equals(id)) {
			return "items/food/button_mushroom";
		}
		if ("apples".equals(id)) {
			return "items/food/apple";
		}
		if ("wood".equals(id) || "wood_hint".equals(id)) {
			return "items/resource/wood";
		}
		if ("hair".equals(id) || "ouchit".equals(id)) {
			return "items/resource/horsehair";
		}
		if ("supplies".equals(id)) {
			return "gui/dialogue/handover";
		}
		if ("quest".equals(id) || "ingredients".equals(id)) {
			return "gui/dialogue/quest";
		}
		if ("hints".equals(id) || "karl".equals(id)) {
			return "gui/dialogue/hint";
		}
		if ("journal".equals(id)) {
			return "items/book/book_blue";
		}
		if ("rats".equals(id)) {
			return "monsters/small_animal/rat";
		}
		if ("gnomes".equals(id)) {
			return "monsters/gnome/gnome";
		}
		if ("job".equals(id) || "introduce".equals(id)) {
			// "job" and "introduce" reuse the NPC's own sprite when it lies under
			// data/sprites/npc/. For example, "data/sprites/npc/smith.png" becomes "npc/smith".
			return page != null && page.sprite.startsWith("data/sprites/npc/")
					? page.sprite.substring("data/sprites/".length()).replace(".png", "")
					: "gui/dialogue/conversation";
		}
		if ("goodbye".equals(id) || "later".equals(id)) {
			return "gui/dialogue/farewell";
		}
		if ("cancel".equals(id) || "decline".equals(id)) {
			return "gui/dialogue/decline";
		}
		if ("accept".equals(id) || "confirm".equals(id)
				|| "know".equals(id) || "interest".equals(id)) {
			return "gui/dialogue/confirm";
		}
		if ("help".equals(id) || "guide".equals(id)
				|| "neighborhood".equals(id) || "philomena".equals(id)) {
			return "gui/dialogue/hint";
		}
		if ("back".equals(id)) {
			return "gui/dialogue/back";
		}
		if ("greeting".equals(id)) {
			return "gui/dialogue/greeting";
		}
		return "gui/dialogue/conversation";
	}

	private void showReplyCard() {
		((CardLayout) replyCards.getLayout()).show(replyCards, viewingShop ? "shop" : "replies");
		answerLabel.setText(viewingShop ? "OFERTA" : "TWOJA ODPOWIEDŹ");
		shopToggle.setText(viewingShop ? "Pokaż odpowiedzi" : "Sklep");
		updateReplyVisibility();
		notifyContentSize();
	}

	private void updateReplyVisibility() {
		int visibleButtons = 0;
		for (final Component component : replies.getComponents()) {
			if (component instanceof JButton) {
				// The post-increment counts only while collapsed, so buttons 0 to 4 stay visible.
				// The strut after the fifth button still shows, and later struts and the trailing
				// glue are hidden once the count passes 5.
				component.setVisible(repliesExpanded || visibleButtons++ < 5);
			} else {
				// Struts and glue stay visible up to the last shown button.
				component.setVisible(repliesExpanded || visibleButtons <= 5);
			}
		}
		final int total = page == null ? 0 : page.replies.size();
		// The label shows how many replies are hidden: with 7 replies it reads "(2)".
		moreReplies.setVisible(!viewingShop && total > 5);
		moreReplies.setText(repliesExpanded ? "Zwiń odpowiedzi"
				: "Więcej odpowiedzi (" + (total - 5) + ")");
		int saleItems = 0;
		if (page != null) {
			for (final NpcDialogueSnapshot.Item item : page.items) {
				if (item.isForSale()) {
					saleItems++;
				}
			}
		}
		// Example: 7 replies collapsed give 5 × 46 = 230 px, and expanded give 7 × 46 = 322 px.
		// Two sale items give 2 × 54 = 108 px. Zero rows still get 46 px. 54 px matches a
		// catalogue row's preferred height.
		final int rows = viewingShop ? Math.min(5, saleItems)
				: Math.min(repliesExpanded ? 8 : 5, total);
		final int h = Math.max(46, rows * (viewingShop ? 54 : 46));
		replyCards.setPreferredSize(new Dimension(0, h));
		revalidate();
		repaint();
	}

	private void notifyContentSize() {
		// The old and new values always differ, so every call delivers an event to
		// "dialogue.contentSize" listeners.
		firePropertyChange("dialogue.contentSize", false, true);
	}

	@Override
	public Dimension getPreferredSize() {
		// The width is fixed at 690 px, and the height follows the children but never drops below
		// 400 px.
		return new Dimension(690, Math.max(400, super.getPreferredSize().height));
	}

	private void buildRewards(final List<NpcDialogueSnapshot.Reward> rewardRows) {
		rewardsGrid.removeAll();
		for (final NpcDialogueSnapshot.Reward reward : rewardRows) {
			// The unlock sprite shows a fixed unlock word instead of "+amount". Rewards lying on
			// the ground get an extra suffix.
			final JLabel label = new JLabel("<html>" + escape(reward.getName()) + "<br><b>"
					+ ("gui/dialogue/unlock".equals(reward.getSprite()) ? "Odblokowano"
							: "+" + reward.formatAmount()) + "</b>"
					+ (reward.isOnGround() ? " (na ziemi)" : "") + "</html>",
					new DialogueItemIcon(reward.getSprite(), 28), SwingConstants.LEFT);
			label.setName("reward-" + reward.getName());
			label.setForeground(INK);
			label.setFont(new Font(Font.DIALOG, Font.PLAIN, 11));
			label.setIconTextGap(5);
			label.setToolTipText(reward.describe());
			rewardsGrid.add(label);
		}
		// The whole section, title included, is hidden when there are no rewards.
		rewardsSection.setVisible(!rewardRows.isEmpty());
		sizeRewards();
	}

	private void sizeRewards() {
		// Before layout the width is 0, which gives 3 columns. Only a laid-out width below 600 px
		// switches to 2 columns.
		final int columns = getWidth() > 0 && getWidth() < 600 ? 2 : 3;
		((GridLayout) rewardsGrid.getLayout()).setColumns(columns);
		// Ceiling division: 5 rewards in 3 columns gives (5 + 2) / 3 = 2 rows, or 84 px. The
		// scroll pane then prefers min(170, 84) = 84 px and needs at least min(80, 84) = 80 px.
		final int rows = (rewardsGrid.getComponentCount() + columns - 1) / columns;
		final int gridHeight = rows * 42;
		rewardsGrid.setPreferredSize(new Dimension(0, gridHeight));
		rewardsScroll.setPreferredSize(new Dimension(0, Math.min(compact ? 100 : 170, gridHeight)));
		rewardsScroll.setMinimumSize(new Dimension(0, Math.min(80, gridHeight)));
	}

	private void buildIngredientList(final List<NpcDialogueSnapshot.Item> rows) {
		ingredients.removeAll();
		for (final NpcDialogueSnapshot.Item item : rows) {
			final boolean examFish = "exam_fish".equals(item.getId());
			final boolean huntMember = item.getId().startsWith("hunt_member_");
			final boolean huntTotal = "hunt_total".equals(item.getId());
			final boolean provisioning = item.getId().startsWith("survey_")
					|| item.getId().startsWith("prepare_");
			// Sale items belong to the catalogue. Rows with nothing required are skipped, except
			// "exam_fish" and "hunt_member_" rows, which show without a count.
			if (item.isForSale() || (item.getRequired() == 0 && !examFish && !huntMember)) {
				continue;
			}
			final boolean monster = item.getSprite().startsWith("monsters/")
					|| "sheep".equals(item.getSprite())
					|| "baby_dragon".equals(item.getSprite());
			// The label is chosen by id prefix. Monster sprites get no prefix, and everything else
			// reads as an owned count. Example: owned 3 of required 5 gives "Masz: 3 / 5".
			final String progressLabel = huntTotal ? "Pokonano: "
					: item.getId().startsWith("journey_visit_") ? "Spotkano: "
					: item.getId().startsWith("journey_news_") ? "Przekazano: "
					: item.getId().startsWith("survey_") ? "Zbadano: "
					: item.getId().startsWith("prepare_") ? "Ukończono: "
					: monster ? "" : "Masz: ";
			final JLabel supply = new JLabel("<html><div style='width:108px;text-align:center'>"
					+ escape(item.getName()) + "<br>"
					+ (examFish ? "" : huntMember ? "Wlicza się do sumy" :
							progressLabel + item.getOwned()
							+ " / " + item.getRequired()) + "</div></html>",
					new DialogueItemIcon(item.getSprite(), 24), SwingConstants.CENTER);
			supply.setFont(new Font(Font.DIALOG, Font.PLAIN, 11));
			supply.setForeground(MUTED);
			supply.setVerticalTextPosition(SwingConstants.BOTTOM);
			supply.setHorizontalTextPosition(SwingConstants.CENTER);
			supply.setIconTextGap(3);
			// Tiles are at least 120 px wide and fit their content.
			final Dimension preferred = supply.getPreferredSize();
			// Example: content 100 px wide gives a 120 px tile, while 130 px content gives 138 px.
			// Six extra pixels of height leave room around the icon and text.
			final Dimension tile = new Dimension(Math.max(120, preferred.width + 8),
					preferred.height + 6);
			supply.setPreferredSize(tile);
			supply.setMinimumSize(tile);
			supply.setToolTipText(huntMember
					? item.getName() + ": zalicza się do wspólnego celu wyprawy."
					: huntTotal ? "Łączny wynik wszystkich przeciwników z wykazu: "
							+ item.getOwned() + " / " + item.getRequired()
							: examFish
							? "Rozpoznaj rybę i wpisz nazwę gatunku."
							: item.getId().startsWith("journey_visit_")
									|| item.getId().startsWith("journey_news_")
									? item.getName() + ": " + progressLabel
											+ item.getOwned() + " / " + item.getRequired()
									: monster
									? item.getName() + ": pokonano " + item.getOwned()
											+ " z " + item.getRequired()
									: item.getName() + ": masz " + item.getOwned()
											+ ", do przekazania NPC zostało " + item.getRequired() + ".");
			ingredients.add(supply);
			// Survey and prepare rows replace the tooltip chosen above with a plain progress
			// tooltip.
			if (provisioning) {
				supply.setToolTipText(item.getName() + ": " + progressLabel
						+ item.getOwned() + " / " + item.getRequired());
			}
		}
		final boolean hasRows = ingredients.getComponentCount() > 0;
		ingredientsScroll.setVisible(hasRows);
		if (hasRows) {
			// Single-line icon row for all supplies in the current state.
			final int h = ingredients.getPreferredSize().height + 14;
			ingredientsScroll.setPreferredSize(new Dimension(0, h));
			ingredientsScroll.setMinimumSize(new Dimension(0, h));
		}
	}

	private void buildCatalog(final List<NpcDialogueSnapshot.Item> rows) {
		catalog.removeAll();
		for (final NpcDialogueSnapshot.Item item : rows) {
			if (!item.isForSale()) {
				continue;
			}
			final JPanel row = transparent(new BorderLayout(8, 0));
			row.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 1, 0, LINE),
					BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 58));
			row.setPreferredSize(new Dimension(500, 54));
			row.setAlignmentX(Component.LEFT_ALIGNMENT);
			row.add(new JLabel(new DialogueItemIcon(item.getSprite())), BorderLayout.WEST);
			final JLabel info = new JLabel();
			info.setForeground(INK);
			info.setFont(new Font(Font.DIALOG, Font.PLAIN, 13));
			row.add(info, BorderLayout.CENTER);
			final JPanel controls = transparent(new FlowLayout(FlowLayout.RIGHT, 5, 3));
			// The spinner runs from 1 up to the item's maximum. A maximum below 1 is raised to 1,
			// so the model is always valid.
			final JSpinner amount = new JSpinner(new SpinnerNumberModel(1, 1,
					Math.max(1, item.getMaxAmount()), 1));
			amount.setName("amount-" + item.getId());
			amount.setPreferredSize(new Dimension(60, 30));
			final JFormattedTextField amountField = ((JSpinner.DefaultEditor) amount.getEditor())
					.getTextField();
			amountField.setBackground(new Color(35, 38, 41));
			amountField.setForeground(INK);
			amountField.setCaretColor(INK);
			amountField.setFont(new Font(Font.DIALOG, Font.PLAIN, 13));
			// Recomputes the price through priceFor on every spinner change, so the row always
			// shows the cost of the chosen amount.
			final Runnable refresh = () -> info.setText("<html>" + escape(item.getName())
							+ "<br><span style='color:#aeb5bb;font-size:11px'>"
							+ item.priceFor((Integer) amount.getValue()) + " monet | Masz: "
							+ item.getOwned() + " szt.</span></html>");
			refresh.run();
			amount.addChangeListener(e -> refresh.run());
			controls.add(amount);
			final JButton buy = new JButton("Kup");
			styleButton(buy);
			buy.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
			buy.setName("buy-" + item.getId());
			buy.setToolTipText("Zapytaj o zakup. NPC poprosi o potwierdzenie ceny.");
			buy.addActionListener(e -> {
				try {
					// Commits a typed value that has not been confirmed yet, so the number in the
					// field is the one that is bought. Text that cannot be parsed gives feedback
					// and sends nothing.
					amount.commitEdit();
				} catch (final ParseException ex) {
					showFeedback("Wpisz poprawną ilość.");
					return;
				}
				// Checked after the commit with the same guard as replies and typed text, so Buy
				// does nothing while waiting or after the conversation has ended.
				if (page == null || !page.active || waiting) {
					return;
				}
				final int quantity = (Integer) amount.getValue();
				final String text = "Chcę kupić: " + item.getName() + " (" + quantity + " szt.).";
				appendHistory("Ty", text);
				pendingEcho = text;
				setLastReply(text);
				waiting = true;
				feedback = "";
				updateEnabled();
				listener.purchaseRequested(item.getId(), quantity);
			});
			controls.add(buy);
			row.add(controls, BorderLayout.EAST);
			catalog.add(row);
		}
		catalog.add(Box.createVerticalGlue());
	}

	/**
	 * Recursion also reaches nested parts, such as each spinner's text field and arrows inside the
	 * catalogue rows.
	 */
	private static void enableTree(final Container container, final boolean enabled) {
		for (final Component child : container.getComponents()) {
			child.setEnabled(enabled);
			if (child instanceof Container) {
				enableTree((Container) child, enabled);
			}
		}
	}

	private void appendHistory(final String who, final String text) {
		transcript.add("<p><b>" + escape(who) + ":</b> " + escape(text) + "</p>");
		// Example: adding the 101st entry removes the oldest one, so the history shows the last
		// 100 lines.
		if (transcript.size() > 100) {
			transcript.remove(0);
		}
		renderHistory();
	}

	private void setLastReply(final String answer) {
		// Runs of whitespace collapse to single spaces, so "a\n  b" shows as "Ty: a b". An empty
		// answer hides the label.
		final String text = answer.isEmpty() ? "" : "Ty: " + answer.replaceAll("\\s+", " ").trim();
		lastReply.setText(text);
		lastReply.setToolTipText(text.isEmpty() ? null
				: "<html><div style='width:320px'>" + escape(text) + "</div></html>");
		lastReply.setVisible(!text.isEmpty());
		revalidate();
		repaint();
	}

	private void renderHistory() {
		final StringBuilder html = new StringBuilder();
		for (final String entry : transcript) {
			html.append(entry);
		}
		// The whole transcript is re-rendered on each change, and the caret is moved to 0, which
		// scrolls back to the start.
		history.setText(html(13, html.toString()));
		history.setCaretPosition(0);
	}

	@Override
	protected void paintComponent(final Graphics g) {
		// The wood texture fills the whole panel. A dark, nearly opaque rectangle is then inset 12
		// px, with an outline, inside the border.
		StyleUtil.fillBackground(WoodStyle.getInstance(), g, 0, 0, getWidth(), getHeight());
		final Graphics2D graphics = (Graphics2D) g.create();
		graphics.setColor(new Color(38, 43, 48, 242));
		graphics.fillRect(12, 12, getWidth() - 24, getHeight() - 24);
		graphics.setColor(LINE);
		graphics.drawRect(12, 12, getWidth() - 25, getHeight() - 25);
		graphics.dispose();
		// The panel is not opaque, so super does not paint over the custom fill.
		super.paintComponent(g);
	}

	private static JPanel column() {
		final JPanel panel = transparent(null);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		return panel;
	}

	private static JPanel transparent(final LayoutManager layout) {
		final JPanel panel = new JPanel(layout);
		panel.setUI(new BasicPanelUI());
		panel.setBorder(BorderFactory.createEmptyBorder());
		// Not opaque and with an empty border, so nested sections show the panel's own background.
		panel.setOpaque(false);
		return panel;
	}

	private static JScrollPane scroll(final Component view) {
		// No horizontal scrolling by default. Wrapped HTML and column layouts rely on that, and
		// the ingredient strip turns it back on.
		final JScrollPane pane = new JScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		pane.setOpaque(false);
		pane.getViewport().setOpaque(false);
		pane.setBorder(BorderFactory.createEmptyBorder());
		for (final JScrollBar bar : new JScrollBar[] { pane.getVerticalScrollBar(),
				pane.getHorizontalScrollBar() }) {
			bar.setUnitIncrement(18);
			// A thickness of 14 px. The ingredient strip and the speech width calculation both
			// take this value into account.
			bar.setPreferredSize(bar.getOrientation() == JScrollBar.VERTICAL
					? new Dimension(14, 0) : new Dimension(0, 14));
			bar.setUI(new BasicScrollBarUI() {
				@Override
				protected void configureScrollBarColors() {
					trackColor = new Color(42, 45, 48);
					thumbColor = new Color(96, 106, 116);
					thumbDarkShadowColor = new Color(47, 51, 55);
					thumbLightShadowColor = LINE;
					thumbHighlightColor = new Color(124, 134, 144);
				}

				@Override
				protected JButton createDecreaseButton(final int orientation) {
					return arrow(orientation);
				}

				@Override
				protected JButton createIncreaseButton(final int orientation) {
					return arrow(orientation);
				}

				private JButton arrow(final int orientation) {
					return new BasicArrowButton(orientation, new Color(60, 65, 70), LINE, INK,
							new Color(160, 167, 173));
				}
			});
		}
		return pane;
	}

	private static JEditorPane htmlPane(final int size) {
		final JEditorPane pane = new JEditorPane("text/html", "");
		pane.setEditable(false);
		pane.setOpaque(false);
		pane.setBorder(BorderFactory.createEmptyBorder());
		pane.setFont(new Font(Font.DIALOG, Font.PLAIN, size));
		((DefaultCaret) pane.getCaret()).setUpdatePolicy(
				DefaultCaret.NEVER_UPDATE);
		return pane;
	}

	private static String html(final int size, final String body) {
		return "<html><head><style>body{font-family:Dialog;font-size:" + size
				+ "px;color:#d4d7da;margin:2px;}p{margin:0 0 8px 0;}a{color:#82aed6;text-decoration:none;}</style></head><body>"
				+ body + "</body></html>";
	}

	private static String escape(final String text) {
		// Newlines become <br> after escaping, so the inserted tags are not escaped themselves.
		return QuestProgressFormatter.escape(text).replace("\n", "<br>");
	}

	private static void styleButton(final AbstractButton button) {
		button.setUI(new BasicButtonUI() {
			@Override
			public void paint(final Graphics g, final JComponent c) {
				final AbstractButton b = (AbstractButton) c;
				// Colour priority: disabled or pressed is darkest, then rollover, then the
				// recommended highlight, then the normal fill.
				g.setColor(b.isEnabled() && !b.getModel().isPressed()
						? b.getModel().isRollover() ? new Color(53, 64, 75)
								: Boolean.TRUE.equals(
										b.getClientProperty("dialogue.recommended"))
										? new Color(36, 44, 52) : new Color(45, 52, 59)
						: new Color(33, 39, 45));
				g.fillRect(0, 0, b.getWidth(), b.getHeight());
				super.paint(g, c);
			}

			@Override
			protected void paintFocus(final Graphics g, final AbstractButton b,
					final Rectangle viewA, final Rectangle textA, final Rectangle iconA) {
				g.setColor(ACCENT);
				// The focus ring is drawn 3 px inside the button's edge so it stays clear of the
				// line border.
				g.drawRect(3, 3, b.getWidth() - 7, b.getHeight() - 7);
			}
		});
		button.setRolloverEnabled(true);
		button.setContentAreaFilled(false);
		button.setOpaque(false);
		button.setFont(new Font(Font.DIALOG, Font.PLAIN, 14));
		button.setForeground(INK);
		button.setBackground(new Color(68, 72, 77));
		button.setFocusPainted(true);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(LINE),
				BorderFactory.createEmptyBorder(6, 10, 6, 10)));
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	private static final class Portrait extends JComponent {
		private static final long serialVersionUID = 1L;
		private BufferedImage image;
		private String path;

		void load(final String sprite, final String npcName) {
			setToolTipText(npcName);
			// The tooltip is updated on every call, but the image is read only when the path
			// changes.
			if (sprite.equals(path)) {
				return;
			}
			path = sprite;
			image = null;
			try {
				// Looked up as a class-path resource using the sprite path exactly as given. If it
				// is not found, image stays null and only the frame is drawn.
				final URL url = getClass().getClassLoader().getResource(sprite);
				if (url != null) {
					image = ImageIO.read(url);
				}
			} catch (final IOException ignored) {
				// The dialogue remains usable when a sprite cannot be loaded.
			}
			repaint();
		}

		@Override
		protected void paintComponent(final Graphics g) {
			final Graphics2D graphics = (Graphics2D) g.create();
			graphics.setColor(new Color(12, 16, 20, 175));
			graphics.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
			graphics.setColor(LINE);
			graphics.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
			if (image != null) {
				// NPC sheets are three frames wide by four directions tall.
				// Sprites under npc/alternative/ are single frames.
				final boolean staticSprite = path.startsWith("data/sprites/npc/alternative/");
				final int frameWidth = staticSprite ? image.getWidth() : image.getWidth() / 3;
				final int frameHeight = staticSprite ? image.getHeight() : image.getHeight() / 4;
				// Example: a 144 × 256 sheet has 48 × 64 frames. In a 64 × 76 box the scale is
				// min(52/48, 64/64) = 1.0, so the frame is drawn 48 × 64 at (8, 6).
				final double scale = Math.min((getWidth() - 12.0) / frameWidth,
						(getHeight() - 12.0) / frameHeight);
				final int width = (int) (frameWidth * scale);
				final int height = (int) (frameHeight * scale);
				final int x = (getWidth() - width) / 2;
				final int y = (getHeight() - height) / 2;
				// Nearest-neighbour scaling keeps sprite pixels sharp instead of blurring them.
				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				// On full sheets this copies the middle column of the third row. Single-frame
				// sprites are drawn whole.
				graphics.drawImage(image, x, y, x + width, y + height,
						staticSprite ? 0 : frameWidth, staticSprite ? 0 : 2 * frameHeight,
						staticSprite ? frameWidth : 2 * frameWidth,
						staticSprite ? frameHeight : 3 * frameHeight, null);
			}
			graphics.dispose();
		}
	}
}
