/*
 * A second Mumble user in the bridge's room, for the start command and the tests: the Humla
 * replacement's protocol class without a Service. It keeps the messages it receives and what it
 * hears, and talks from PCM at real-time pace.
 */
package dk.selrelin.zemlabridge.host;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import se.talvitec.humla.HumlaSession;
import se.talvitec.humla.model.IMessage;
import se.talvitec.humla.model.IUser;
import se.talvitec.humla.model.Server;
import se.talvitec.humla.util.HumlaException;
import se.talvitec.humla.util.HumlaObserver;

public final class MumbleClient implements HumlaObserver, AutoCloseable {
    public final HumlaSession session;
    public final List<IMessage> messages = new CopyOnWriteArrayList<>();
    /** Each voice stream heard. */
    public final List<Loudness> heard = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<short[]> microphone = new LinkedBlockingQueue<>();
    private volatile Loudness hearing;
    public volatile boolean connected;

    public MumbleClient(String name, String host, int port) {
        session = new HumlaSession(this, Runnable::run, microphone, this::hear, this::stream);
        session.connect(new Server(-1, name, host, port, name, ""), null, "", null, "zemla-test", true, 2);
    }

    private void stream(boolean active) {
        if (active) { hearing = new Loudness(); heard.add(hearing); } else hearing = null;
    }

    private void hear(short[] pcm, int used) {
        Loudness h = hearing;
        if (h != null) h.add(pcm, used);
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
