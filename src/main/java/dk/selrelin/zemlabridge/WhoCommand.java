package dk.selrelin.zemlabridge;

/** Recognises a "/who" request addressed to the bot. */
public final class WhoCommand {
    private WhoCommand() {}

    public static boolean matches(String body, boolean self, boolean addressedToBot,
                                  int targetChannels, int targetTrees) {
        // This ignores the bot's own messages and any message also sent to channels or trees; the
        // match is trimmed and case-insensitive.
        return !self && addressedToBot && targetChannels == 0 && targetTrees == 0
                && body != null && body.trim().equalsIgnoreCase("/who");
    }
}
