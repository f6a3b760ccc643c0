/*
 * Static hand-off point between audio code and a bridge: an external flag, a bounded queue of
 * input frames, an output sink and a transmission callback.
 */
package se.talvitec.humla.audio;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

public final class BridgeAudio {
    public interface Sink { void accept(short[] voice); }
    public interface TransmissionSink { void accept(boolean active); }

    public static volatile boolean external = false;
    /**
     * Holds at most 50 frames.
     */
    public static final ArrayBlockingQueue<short[]> input = new ArrayBlockingQueue<>(50);
    public static volatile Sink output;
    public static volatile TransmissionSink transmission;
    private static volatile boolean transmitting;

    private BridgeAudio() {}

    /**
     * The callback fires only when the value changes; repeating the same value does nothing.
     */
    public static void setTransmitting(boolean value) {
        if (transmitting == value) return;
        transmitting = value;
        // The volatile field is read once, so the null check and the call use the same sink.
        TransmissionSink sink = transmission;
        if (sink != null) sink.accept(value);
    }

    public static void deliver(short[] voice, int used) {
        Sink sink = output;
        // Copies only the first used samples, so the caller can reuse its buffer; used beyond the
        // array length pads with zeros.
        if (sink != null) sink.accept(Arrays.copyOf(voice, used));
    }

    public static void clear() { input.clear(); }
}
