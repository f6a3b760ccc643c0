package dk.selrelin.zemlabridge;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import se.talvitec.humla.HumlaSession;
import se.talvitec.humla.model.IMessage;
import se.talvitec.humla.model.IUser;
import se.talvitec.humla.model.Server;
import se.talvitec.humla.util.HumlaException;
import se.talvitec.humla.util.HumlaObserver;

/** A second Mumble user in the room, through the Humla replacement's protocol class. */
final class MumbleUser implements HumlaObserver, AutoCloseable {
    final HumlaSession session;
    final List<IMessage> messages = new CopyOnWriteArrayList<>();
    final LinkedBlockingQueue<short[]> voice = new LinkedBlockingQueue<>(), microphone = new LinkedBlockingQueue<>();
    volatile boolean connected, speaking;
    volatile int streams;

    MumbleUser(String name) {
        session = new HumlaSession(this, Runnable::run, microphone, (pcm, used) -> voice.add(java.util.Arrays.copyOf(pcm, used)),
                active -> { speaking = active; if (active) streams++; });
        session.connect(new Server(-1, "test", "127.0.0.1", 64738, name, ""), null, "", null, "test", true, 2);
    }

    IUser find(String name) {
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
