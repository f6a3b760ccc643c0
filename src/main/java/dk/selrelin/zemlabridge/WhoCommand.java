package dk.selrelin.zemlabridge;

/** Recognises a "/who" request addressed to the bot. */
public final class WhoCommand {
    private WhoCommand() {}

    public static boolean matches(String body, boolean self, boolean addressedToBot,
                                  int otherChannelJoins, int treeJoins) {
        // This ignores the bot's own messages and any pending joins; the match is trimmed and
        // case-insensitive.
        return !self && addressedToBot && otherChannelJoins == 0 && treeJoins == 0
                && body != null && body.trim().equalsIgnoreCase("/who");
    }
}
