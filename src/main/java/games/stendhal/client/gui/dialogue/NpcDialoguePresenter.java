/*
 * Turns a dialogue snapshot into a DialoguePage and hands it to the panel. Speech is split into
 * plain text and clickable topic parts that point at matching replies. The presenter remembers the
 * session and the last speech so that, within one session, a repeated snapshot carrying only
 * feedback does not count as a new NPC line.
 */
package games.stendhal.client.gui.dialogue;

import games.stendhal.common.NpcDialogueSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts authoritative dialogue snapshots into the GUI's typed page model.
 */
public final class NpcDialoguePresenter {
    /**
     * Matches #'quoted words', #"quoted words" or #word of letters, digits, underscore and hyphen;
     * exactly one of groups 1 to 3 holds the topic, so "#'old mine'" yields "old mine".
     */
    private static final Pattern TOPIC = Pattern.compile(
            "#(?:'([^']+)'|\"([^\"]+)\"|([\\p{L}\\p{N}_-]+))");

    private final NpcDialoguePanel panel;
    private String session;
    private String previousSpeech;

    /**
     * Creates a presenter for a panel.
     *
     * @param panel target panel
     */
    public NpcDialoguePresenter(NpcDialoguePanel panel) {
        this.panel = panel;
    }

    /** Clears the remembered session when the window session ends. */
    public void reset() {
        session = null;
        previousSpeech = null;
        panel.resetHistory();
    }

    /**
     * Displays a complete authoritative snapshot.
     *
     * @param snapshot dialogue snapshot
     */
    public void display(NpcDialogueSnapshot snapshot) {
        // Also true on the first call after reset, because the remembered session is null then.
        boolean newSession = !snapshot.getSession().equals(session);
        if (newSession) {
            reset();
            session = snapshot.getSession();
        }
        DialoguePage page = toPage(snapshot);
        // Temporarily exclude the current turn so the player's reply is
        // ordered after the NPC message that prompted it.
        if (newSession) {
            panel.display(page, false);
        }
        panel.recordPlayerReply(snapshot.getPlayerText());
        // Passed as false only when the session is unchanged, feedback is present and the speech
        // equals the previous one.
        boolean newSpeech = newSession || snapshot.getFeedback().isEmpty()
                || !snapshot.getSpeech().equals(previousSpeech);
        panel.display(page, newSpeech);
        previousSpeech = snapshot.getSpeech();
        if (!snapshot.getFeedback().isEmpty()) {
            panel.showFeedback(snapshot.getFeedback());
        }
    }

    public static DialoguePage toPage(NpcDialogueSnapshot snapshot) {
        List<DialoguePage.Reply> replies = new ArrayList<DialoguePage.Reply>();
        for (NpcDialogueSnapshot.Reply reply : snapshot.getReplies()) {
            // Inactive snapshots get an empty reply list.
            if (snapshot.isActive()) {
                replies.add(new DialoguePage.Reply(reply.getId(), reply.getLabel()));
            }
        }

        List<DialoguePage.Part> parts = new ArrayList<DialoguePage.Part>();
        Matcher matcher = TOPIC.matcher(snapshot.getSpeech());
        int last = 0;
        while (matcher.find()) {
            if (matcher.start() > last) {
                parts.add(DialoguePage.Part.text(snapshot.getSpeech().substring(last, matcher.start())));
            }
            String topic = matcher.group(1) != null ? matcher.group(1)
                    : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            String replyId = null;
            // Inactive snapshots never produce topic links, so every topic renders as plain text.
            if (snapshot.isActive()) {
                for (NpcDialogueSnapshot.Reply reply : snapshot.getReplies()) {
                    // Links to the first reply whose non-empty topic matches after trimming and
                    // lowercasing, so "Old Mine " matches "old mine".
                    if (!reply.getTopic().isEmpty()
                            && normalize(topic).equals(normalize(reply.getTopic()))) {
                        replyId = reply.getId();
                        break;
                    }
                }
            }
            // The # marker and quotes are dropped in both cases.
            parts.add(replyId == null ? DialoguePage.Part.text(topic)
                    : DialoguePage.Part.topic(topic, replyId));
            last = matcher.end();
        }
        // With no match at all, the whole speech becomes one text part; empty speech yields no
        // parts.
        if (last < snapshot.getSpeech().length()) {
            parts.add(DialoguePage.Part.text(snapshot.getSpeech().substring(last)));
        }

        String sprite = snapshot.getSprite();
        // Anything outside npc/ with those characters becomes an empty path, while "npc/guard"
        // becomes "data/sprites/npc/guard.png".
        if (!sprite.matches("npc/[A-Za-z0-9_/-]+") || sprite.contains("..")) {
            sprite = "";
        } else {
            sprite = "data/sprites/" + sprite + ".png";
        }
        return new DialoguePage(snapshot.getNpcName(), snapshot.getDescription(), sprite,
                snapshot.getTopic(), snapshot.getNarration(), parts, replies, snapshot.isActive(),
                snapshot.getItems(), snapshot.isShop(), snapshot.getMoney(), snapshot.getRewards());
    }

    private static String normalize(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }
}
