package dk.selrelin.zemlabridge;

import java.util.LinkedHashSet;
import java.util.Locale;

public final class ChatGuard {
    private final LinkedHashSet<String> sent = new LinkedHashSet<>();

    /**
     * Leading whitespace and case are ignored. A null value is treated as not relayed.
     */
    public static boolean relayed(String text) {
        String normalized = text == null ? "" : text.stripLeading().toLowerCase(Locale.ROOT);
        return normalized.startsWith("zello:") || normalized.startsWith("mumble:");
    }

    /**
     * Returns true only the first time a key is seen. At most 2048 keys are kept, and the oldest
     * inserted is evicted first.
     */
    public synchronized boolean first(String key) {
        if (!sent.add(key)) return false;
        if (sent.size() > 2048) sent.remove(sent.iterator().next());
        return true;
    }

    public static String clean(String value, int maxCharacters) {
        if (value == null)
            return "";

        // Fjern kontroltegn undtagen linjeskift og tabulator, og afkort til grænsen.
        String cleaned = value.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").trim();
        return cleaned.length() > maxCharacters ? cleaned.substring(0, maxCharacters) : cleaned;
    }
}
