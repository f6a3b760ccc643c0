/*
 * Folds sign-in flags and the channel lookup into one display state, each with a label and a ready
 * flag, and renders it as coloured HTML.
 */
package dk.selrelin.zemlabridge;

public enum ZelloConnectionState {
    UNKNOWN("Unknown", false),
    OFFLINE("Offline", false),
    CONNECTING("Connecting", false),
    CHANNEL_MISSING("Channel not found", false),
    CHANNEL_CONNECTING("Connecting", false),
    CHANNEL_OFFLINE("Channel disconnected", false),
    CONNECTED("Connected", true);

    public final String text;
    public final boolean connected;

    ZelloConnectionState(String text, boolean ready) {
        this.text = text;
        this.connected = ready;
    }

    /**
     * Checks run in priority order, so signedIn TRUE with signingOut true gives OFFLINE. Channel
     * status 2 gives CONNECTED, 6 gives CHANNEL_CONNECTING, and any other value, including -1,
     * gives CHANNEL_OFFLINE.
     */
    public static ZelloConnectionState resolve(Boolean signedIn, boolean signingIn, boolean signingOut,
            boolean dataAvailable, boolean channelFound, int channelStatus) {
        if (signingOut) return OFFLINE;
        if (signingIn) return CONNECTING;
        if (Boolean.FALSE.equals(signedIn)) return OFFLINE;
        if (signedIn == null || !dataAvailable) return UNKNOWN;
        if (!channelFound) return CHANNEL_MISSING;
        if (channelStatus == 6) return CHANNEL_CONNECTING;
        return channelStatus == 2 ? CONNECTED : CHANNEL_OFFLINE;
    }

    public String html() {
        // Green for CONNECTED, amber for the unknown and connecting states, red for the rest.
        String color = connected ? "#228833" :
                this == UNKNOWN || this == CONNECTING || this == CHANNEL_CONNECTING
                        ? "#cc7700" : "#cc3333";
        return "<font color=\"" + color + "\"><b>" + text + "</b></font>";
    }
}
