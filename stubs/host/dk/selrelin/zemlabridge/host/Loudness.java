/*
 * What a stand-in heard of one transmission: its length and RMS level, for the start command and
 * the tests (Zello's microphone, the second Mumble user's speaker).
 */
package dk.selrelin.zemlabridge.host;

import java.util.Locale;

public final class Loudness {
    public volatile double seconds, level;
    private double squares;
    private long samples;

    synchronized void add(short[] pcm, int used) {
        for (int i = 0; i < used; i++) squares += (double) pcm[i] * pcm[i];
        samples += used;
        seconds = samples / 48000.0;
        level = Math.sqrt(squares / samples);
    }

    @Override public String toString() { return String.format(Locale.ROOT, "%.2f s, level %.0f", seconds, level); }
}
