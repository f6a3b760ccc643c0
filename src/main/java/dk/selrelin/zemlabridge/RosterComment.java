/*
 * Builds an HTML roster section listing a channel's users and merges it into an existing comment
 * text between marker tags. The body method cleans, de-duplicates and sorts names, capping the
 * list at 50 rows and 3000 UTF-8 bytes. merge finds a current-style or older-style marker pair and
 * replaces it, or appends a new section. It returns null when the markers are ambiguous or the
 * result exceeds 4800 bytes.
 */
package dk.selrelin.zemlabridge;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class RosterComment {
    public static final String START = "[Zemla: zello]";
    public static final String END = "[/Zemla: zello]";

    private RosterComment() {}

    /**
     * Ampersand is replaced first so the entities added afterwards are not escaped again. Brackets
     * are escaped so user text cannot form the marker strings, e.g. "[a]" becomes "&#91;a&#93;".
     */
    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("[", "&#91;").replace("]", "&#93;");
    }

    /**
     * A negative count omits the parenthesised number, while count 3 appends " (3)".
     */
    public static String heading(String channel, int count) {
        return "<font color=\"#ff8800\">Zello · "
                + escape(ChatGuard.clean(channel, 120))
                + (count >= 0 ? " (" + count + ")" : "") + "</font>";
    }

    public static String body(String channel, List<String> users, int count, boolean complete) {
        return body(channel, users, count, complete, Collections.emptyMap());
    }

    public static String body(String channel, List<String> users, int count, boolean complete,
                              Map<String, RosterPresence.State> states) {
        // TreeSet sorts in natural String order and drops names that become duplicates after
        // cleaning.
        TreeSet<String> sorted = new TreeSet<>();
        for (String user : users) {
            String name = ChatGuard.clean(user, 120);
            if (name.isEmpty()) continue;
            sorted.add(name);
        }
        // With a negative count, the heading shows the number of distinct non-empty names instead.
        StringBuilder out = new StringBuilder(heading(channel, count >= 0 ? count : sorted.size()));
        if (!complete) out.append("<br>Partial list");
        int shown = 0;
        for (String name : sorted) {
            String row = "<br>• " + escape(name);
            // The byte size is checked with the new row included, and the loop stops at the first
            // row that would not fit. For 60 short names, 50 are shown, followed by "… and 10
            // more".
            if (shown >= 50 || (out.toString() + row).getBytes(StandardCharsets.UTF_8).length > 3000) break;
            out.append(row);
            shown++;
        }
        if (shown < sorted.size()) out.append("<br>… and ").append(sorted.size() - shown).append(" more");
        return out.toString();
    }

    /** Returns null when the existing comment cannot be updated safely rather than inventing a marker pair. */
    public static String merge(String current, String body) {
        // A null comment cannot be merged, so null is returned.
        if (current == null) return null;
        String start = START, end = END;
        // When neither current marker occurs, the search uses the older pair, and if that is also
        // absent the section is appended.
        if (current.contains(START) || current.contains(END)) {
            if (current.contains("[Zemla: Zello-deltagere]") || current.contains("[/Zemla: Zello-deltagere]"))
                return null; // both marker styles present
        } else {
            start = "[Zemla: Zello-deltagere]";
            end = "[/Zemla: Zello-deltagere]";
        }
        int a = current.indexOf(start), b = current.indexOf(end);
        String font = "<font color=\"#ff8800\">", fontEnd = "</font>", sep = "<br>";
        // The written section always uses the current markers, replacing an older-style pair.
        String block = font + START + fontEnd + sep + body + sep + font + END + fontEnd;
        String out;
        // No markers found, so the block is appended, separated by <br> unless the comment is
        // empty.
        if (a < 0 && b < 0) {
            out = current + (current.isEmpty() ? "" : sep) + block;
        } else if (a < 0 || b < a || current.indexOf(start, a + start.length()) >= 0
                || current.indexOf(end, b + end.length()) >= 0) {
            return null;
        } else {
            int from = a, tail = b + end.length();
            // Widens the span to include the font tags around the markers so repeated merges do
            // not pile up nested font tags.
            if (from >= font.length() && current.substring(from - font.length(), from).equals(font)) from -= font.length();
            if (current.startsWith(fontEnd, tail)) tail += fontEnd.length();
            out = current.substring(0, from) + block + current.substring(tail);
        }
        // The 4800-byte cap counts UTF-8 bytes, not characters.
        return out.getBytes(StandardCharsets.UTF_8).length <= 4800 ? out : null;
    }
}
