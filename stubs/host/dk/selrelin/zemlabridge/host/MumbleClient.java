/*
 * A second Mumble user in the bridge's room, for the start command and the tests: the Humla
 * replacement's protocol class without a Service. It keeps the messages it receives and what it
 * hears (each voice stream's length and level), and talks from PCM at real-time pace.
 */
package dk.selrelin.zemlabridge.host;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import se.talvitec.humla.HumlaSession;
import se.talvitec.humla.model.IMessage;
import se.talvitec.humla.model.IUser;
import se.talvitec.humla.model.Server;
import se.talvitec.humla.util.HumlaException;
import se.talvitec.humla.util.HumlaObserver;

public final class MumbleClient implements HumlaObserver, AutoCloseable {
    /** One voice stream heard: its length and RMS level. */
    public static final class Heard {
        public volatile double seconds, level;
        private double squares;
        private long samples;
        @Override public String toString() { return String.format(Locale.ROOT, "%.2f s, level %.0f", seconds, level); }
    }

    public final HumlaSession session;
    public final List<IMessage> messages = new CopyOnWriteArrayList<>();
    public final List<Heard> heard = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<short[]> microphone = new LinkedBlockingQueue<>();
    private volatile Heard hearing;
    public volatile boolean connected;

    public MumbleClient(String name, String host, int port) {
        session = new HumlaSession(this, Runnable::run, microphone, this::hear, this::stream);
        session.connect(new Server(-1, name, host, port, name, ""), null, "", null, "zemla-test", true, 2);
    }

    private void stream(boolean active) {
        if (active) { hearing = new Heard(); heard.add(hearing); } else hearing = null;
    }

    private synchronized void hear(short[] pcm, int used) {
        Heard h = hearing;
        if (h == null) return;
        for (int i = 0; i < used; i++) h.squares += (double) pcm[i] * pcm[i];
        h.samples += used;
        h.seconds = h.samples / 48000.0;
        h.level = Math.sqrt(h.squares / h.samples);
    }

    /** Talks the PCM (48 kHz mono) at real-time pace, then stops talking. */
    public void talk(short[] pcm) throws InterruptedException {
        session.setTalkingState(true);
        long next = System.nanoTime();
        for (int i = 0; i < pcm.length; i += 480) {
            microphone.add(Arrays.copyOfRange(pcm, i, i + 480));
            next += 10_000_000;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000);
        }
        while (!microphone.isEmpty()) Thread.sleep(10);
        Thread.sleep(40);
        session.setTalkingState(false);
    }

    public IUser find(String name) {
        if (!connected) return null;
        for (IUser user : session.getRootChannel().getUsers()) if (user.getName().equals(name)) return user;
        return null;
    }

    @Override public void close() { session.close(); }
    @Override public void onConnecting() { }
    @Override public void onConnected() { connected = true; }
    @Override public void onDisconnected(HumlaException e) { connected = false; }
    @Override public void onTLSHandshakeFailed(X509Certificate[] chain) { }
    @Override public void onMessageLogged(IMessage message) { messages.add(message); }
    @Override public void onPermissionDenied(String reason) { }
    @Override public void onLogError(String message) { }
}
