/*
 * Indexes contacts by case-insensitive username and display name. resolve reports a presence state
 * only when the visible name maps to exactly one username and the UI label agrees with that
 * contact's numeric status. A username listed with conflicting statuses gets status -1, which
 * never matches.
 */
package dk.selrelin.zemlabridge;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Resolves a visible roster name to a presence state when it maps to exactly one contact. */
public final class RosterPresence {
    public enum State {
        AVAILABLE("Available", "#66bb6a"),
        BUSY("Busy", "#e53935"),
        UNKNOWN("Unknown", "#888888");

        public final String label;
        public final String color;
        State(String label, String color) { this.label = label; this.color = color; }
    }

    public static final class Contact {
        final String username;
        final String display;
        final int status;

        /**
         * Null names become empty and all names are trimmed, so the later key lookups never see
         * null.
         */
        public Contact(String username, String display, int status) {
            this.username = username == null ? "" : username.trim();
            this.display = display == null ? "" : display.trim();
            this.status = status;
        }
    }

    /**
     * Maps an alias key to a map of username key to contact. More than one inner entry means the
     * alias is ambiguous.
     */
    private final Map<String, Map<String, Contact>> aliases = new HashMap<>();

    public RosterPresence(List<Contact> contacts) {
        Map<String, Integer> statuses = new HashMap<>();
        // Folds statuses per username: two entries with status 2 keep 2, while entries with 2 and
        // 3 give -1.
        for (Contact source : contacts) statuses.merge(key(source.username), source.status, (a, b) -> a.equals(b) ? a : -1);
        for (Contact source : contacts) {
            // Contacts without a username are never indexed, even if they have a display name.
            if (source.username.isEmpty()) continue;
            // When the display name equals the username ignoring case, both aliases share a key
            // and the second put just overwrites the same entry.
            for (String alias : new String[]{source.username, source.display}) {
                if (alias.isEmpty()) continue;
                Map<String, Contact> collisions = aliases.computeIfAbsent(
                        key(alias), ignored -> new HashMap<>());
                String id = key(source.username);
                // Duplicate entries for one username with differing statuses get status -1 under each alias.
                collisions.put(id, statuses.get(id) == source.status
                        ? source : new Contact(source.username, source.display, -1));
            }
        }
    }

    /**
     * Trimming plus lowercasing with Locale.ROOT makes matching case-insensitive regardless of the
     * device locale.
     */
    private static String key(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    public State resolve(String visibleName, String uiLabel) {
        if (visibleName == null) return State.UNKNOWN;
        Map<String, Contact> matches = aliases.get(key(visibleName));
        // Unknown names and names shared by several usernames both yield UNKNOWN.
        if (matches == null || matches.size() != 1) return State.UNKNOWN;
        Contact match = matches.values().iterator().next();
        // For example, label "Busy" on a status-2 contact gives UNKNOWN, since label and status
        // must agree.
        if ("Available".equals(uiLabel) && match.status == 2) return State.AVAILABLE;
        if ("Busy".equals(uiLabel) && match.status == 3) return State.BUSY;
        return State.UNKNOWN;
    }
}
