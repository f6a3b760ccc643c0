/*
 * Replaces Humla (the Mumble client library, not served by any registry): one Mumble client
 * connection speaking the real protocol. TLS with the client certificate, the protobuf control
 * messages of Mumble.proto framed as [u16 type][u32 length], and voice as Opus in the TCP
 * tunnel. It needs no Service, so a test can use it as a second user in the room.
 */
package se.talvitec.humla;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import se.talvitec.humla.audio.BridgeAudio;
import se.talvitec.humla.model.IChannel;
import se.talvitec.humla.model.IMessage;
import se.talvitec.humla.model.IServerSettings;
import se.talvitec.humla.model.IUser;
import se.talvitec.humla.model.Server;
import se.talvitec.humla.util.HumlaException;
import se.talvitec.humla.util.HumlaObserver;

public final class HumlaSession {
    /** Receives decoded voice: 48 kHz mono PCM, the first used samples valid. */
    public interface Output { void deliver(short[] pcm, int used); }

    private static final int VERSION = 0, UDP_TUNNEL = 1, AUTHENTICATE = 2, PING = 3, REJECT = 4,
            SERVER_SYNC = 5, CHANNEL_REMOVE = 6, CHANNEL_STATE = 7, USER_REMOVE = 8, USER_STATE = 9,
            TEXT_MESSAGE = 11, PERMISSION_DENIED = 12, REQUEST_BLOB = 23, SERVER_CONFIG = 24;
    private static final int OPUS = 4, FRAME = 480;

    private final HumlaObserver observer;
    private final Executor callbacks;
    private final BlockingQueue<short[]> input;
    private final Output output;
    private final BridgeAudio.TransmissionSink transmission;
    private final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    private final Map<Integer, User> users = new ConcurrentHashMap<>();
    private final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private volatile Settings settings = new Settings();
    private volatile SSLSocket socket;
    private DataOutputStream out;
    private volatile int session = -1;
    private volatile boolean synced, closed, talking;
    private volatile String reject;
    private int framesPerPacket = 2;

    public HumlaSession(HumlaObserver observer, Executor callbacks, BlockingQueue<short[]> input,
                        Output output, BridgeAudio.TransmissionSink transmission) {
        this.observer = observer; this.callbacks = callbacks; this.input = input;
        this.output = output; this.transmission = transmission;
    }

    /**
     * Connects on a thread of its own. The certificate is a PKCS#12 client identity; a null
     * trust store means the JVM's default trust (javax.net.ssl.trustStore); a null certificate
     * connects without one.
     */
    public void connect(Server server, byte[] certificate, String certificatePassword, KeyStore trust,
                        String clientName, boolean opus, int framesPerPacket) {
        this.framesPerPacket = Math.max(1, framesPerPacket);
        callbacks.execute(observer::onConnecting);
        new Thread(() -> run(server, certificate, certificatePassword, trust, clientName, opus),
                "humla-connection").start();
    }

    private void run(Server server, byte[] certificate, String password, KeyStore trust,
                     String clientName, boolean opus) {
        X509Certificate[][] refused = new X509Certificate[1][];
        HumlaException error = null;
        try {
            KeyManagerFactory keys = null;
            if (certificate != null) {
                KeyStore identity = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
                identity.load(new ByteArrayInputStream(certificate), password.toCharArray());
                keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(identity, password.toCharArray());
            }
            TrustManagerFactory trusts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trusts.init(trust);
            X509TrustManager base = (X509TrustManager) trusts.getTrustManagers()[0];
            TrustManager remembering = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                    base.checkClientTrusted(chain, type);
                }
                public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                    try { base.checkServerTrusted(chain, type); }
                    catch (CertificateException e) { refused[0] = chain; throw e; }
                }
                public X509Certificate[] getAcceptedIssuers() { return base.getAcceptedIssuers(); }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys == null ? null : keys.getKeyManagers(), new TrustManager[] {remembering}, null);
            SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket();
            socket = s;
            s.connect(new InetSocketAddress(server.host, server.port), 10000);
            s.startHandshake();
            DataInputStream in = new DataInputStream(s.getInputStream());
            synchronized (this) { out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream())); }
            send(VERSION, new Proto().num(1, 0x010300).text(2, clientName).text(3, "Android")
                    .text(4, "Zemla"));
            send(AUTHENTICATE, new Proto().text(1, server.username).text(2, server.password)
                    .num(5, opus ? 1 : 0));
            new Thread(this::pinger, "humla-ping").start();
            while (!closed) {
                int type = in.readUnsignedShort();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                receive(type, payload);
            }
        } catch (Exception e) {
            if (refused[0] != null && !closed) {
                closed = true;
                X509Certificate[] chain = refused[0];
                callbacks.execute(() -> observer.onTLSHandshakeFailed(chain));
                return;
            }
            if (!closed) error = new HumlaException(reject != null ? reject
                    : e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
        boolean requested = closed;
        close();
        HumlaException reason = requested && reject == null ? null
                : error != null ? error : new HumlaException(reject == null ? "Forbindelsen blev lukket" : reject);
        endStreams();
        callbacks.execute(() -> observer.onDisconnected(reason));
    }

    private void pinger() {
        long last = 0;
        while (!closed) {
            try {
                Thread.sleep(100);
                long now = System.currentTimeMillis();
                if (now - last >= 10000) { last = now; send(PING, new Proto().num(1, now)); }
                for (Map.Entry<Integer, Stream> stream : streams.entrySet())
                    if (now - stream.getValue().last > 500) endStream(stream.getKey());
            } catch (Exception e) {
                return;
            }
        }
    }

    private synchronized void send(int type, Proto message) throws IOException {
        send(type, message.toBytes());
    }

    private synchronized void send(int type, byte[] payload) throws IOException {
        if (out == null) throw new IOException("Ikke forbundet");
        out.writeShort(type); out.writeInt(payload.length); out.write(payload); out.flush();
    }

    private void receive(int type, byte[] payload) throws Exception {
        if (type == UDP_TUNNEL) { voice(payload); return; }
        Proto m = new Proto(payload);
        switch (type) {
            case REJECT:
                reject = m.text(2) != null ? m.text(2) : "Afvist (" + m.get(1, 0) + ")";
                throw new IOException(reject);
            case SERVER_SYNC:
                session = (int) m.get(1, -1);
                synced = true;
                callbacks.execute(observer::onConnected);
                break;
            case SERVER_CONFIG:
                Settings next = new Settings();
                next.allowHtml = m.get(3, 1) != 0;
                next.imageMessageLength = (int) m.get(5, settings.imageMessageLength);
                settings = next;
                break;
            case CHANNEL_STATE: {
                int id = (int) m.get(1, 0);
                Channel channel = channels.computeIfAbsent(id, Channel::new);
                if (m.has(2)) channel.parent = (int) m.get(2, -1);
                if (m.has(3)) channel.name = m.text(3);
                break;
            }
            case CHANNEL_REMOVE: channels.remove((int) m.get(1, -1)); break;
            case USER_STATE: {
                int id = (int) m.get(1, -1);
                User user = users.computeIfAbsent(id, User::new);
                if (m.has(3)) user.name = m.text(3);
                if (m.has(15)) user.hash = m.text(15);
                if (m.has(5)) user.channel = (int) m.get(5, 0);
                if (m.has(14)) { user.comment = m.text(14); user.commentHash = sha1(user.comment); }
                if (m.has(16)) {
                    byte[] hash = m.bytes(16);
                    if (!Arrays.equals(hash, user.commentHash)) user.comment = null;
                    user.commentHash = hash;
                }
                break;
            }
            case USER_REMOVE: {
                int id = (int) m.get(1, -1);
                users.remove(id);
                endStream(id);
                if (id == session) {
                    reject = m.text(3) != null ? m.text(3) : "Fjernet fra serveren";
                    throw new IOException(reject);
                }
                break;
            }
            case TEXT_MESSAGE: {
                Message message = new Message();
                message.actor = m.has(1) ? (int) m.get(1, -1) : -1;
                User actor = users.get(message.actor);
                message.actorName = actor == null ? "Server" : actor.name;
                message.text = m.text(5) == null ? "" : m.text(5);
                for (int id : m.nums(2)) message.targetUsers.add(users.get(id));
                for (int id : m.nums(3)) message.targetChannels.add(channels.get(id));
                for (int id : m.nums(4)) message.targetTrees.add(channels.get(id));
                callbacks.execute(() -> observer.onMessageLogged(message));
                break;
            }
            case PERMISSION_DENIED: {
                String reason = m.text(4) != null ? m.text(4) : "Ingen adgang (" + m.get(5, 1) + ")";
                callbacks.execute(() -> observer.onPermissionDenied(reason));
                break;
            }
            default:
        }
    }

    private static byte[] sha1(String text) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Server to client: header, session, sequence, then Opus as [length | terminator bit][data]. */
    private void voice(byte[] packet) {
        if ((packet[0] & 0xff) >> 5 != OPUS) return;
        int[] at = {1};
        int speaker = (int) Proto.voiceVarint(packet, at);
        Proto.voiceVarint(packet, at);
        long header = Proto.voiceVarint(packet, at);
        int length = (int) (header & 0x1fff);
        Stream stream = streams.get(speaker);
        try {
            if (length > 0) {
                if (stream == null) {
                    stream = new Stream();
                    streams.put(speaker, stream);
                    if (streams.size() == 1) transmission.accept(true);
                }
                stream.last = System.currentTimeMillis();
                short[] pcm = new short[5760];
                int samples = stream.decoder.decode(packet, at[0], length, pcm, 0, pcm.length, false);
                output.deliver(pcm, samples);
            }
        } catch (Exception e) {
            callbacks.execute(() -> observer.onLogError("Lyd kunne ikke afkodes: " + e));
        }
        if ((header & 0x2000) != 0) endStream(speaker);
    }

    private void endStream(int speaker) {
        if (streams.remove(speaker) != null && streams.isEmpty()) transmission.accept(false);
    }

    private void endStreams() {
        boolean any = !streams.isEmpty();
        streams.clear();
        if (any) transmission.accept(false);
    }

    /** Sends the input's 10 ms frames in packets of framesPerPacket frames while talking. */
    private void talk() {
        try {
            OpusEncoder encoder = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            short[] pcm = new short[FRAME * framesPerPacket];
            byte[] data = new byte[4000];
            long sequence = 0;
            int have = 0;
            while (!closed) {
                short[] frame = talking ? input.poll(20, TimeUnit.MILLISECONDS) : null;
                boolean end = !talking;
                if (frame != null) {
                    System.arraycopy(frame, 0, pcm, have * FRAME, Math.min(FRAME, frame.length));
                    have++;
                }
                if (have < framesPerPacket && !end) continue;
                if (end) Arrays.fill(pcm, have * FRAME, pcm.length, (short) 0);
                int length = encoder.encode(pcm, 0, pcm.length, data, 0, data.length);
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                packet.write(OPUS << 5);
                Proto.voiceVarint(packet, sequence);
                Proto.voiceVarint(packet, length | (end ? 0x2000 : 0));
                packet.write(data, 0, length);
                send(UDP_TUNNEL, packet.toByteArray());
                sequence += framesPerPacket;
                have = 0;
                if (end) return;
            }
        } catch (Exception e) {
            callbacks.execute(() -> observer.onLogError("Lyd kunne ikke sendes: " + e));
        }
    }

    /** Closes the connection; the observer then hears onDisconnected(null). */
    public void close() {
        closed = true;
        synced = false;
        try { if (socket != null) socket.close(); } catch (IOException ignored) { }
    }

    public boolean isSynchronized() { return synced && !closed; }
    public int getSessionId() { return session; }
    public IUser getSessionUser() { return users.get(session); }
    public IChannel getSessionChannel() { User self = users.get(session); return self == null ? null : channels.get(self.channel); }
    public IChannel getRootChannel() { return channels.get(0); }
    public IUser getUser(int id) { return users.get(id); }
    public IServerSettings getServerSettings() { return settings; }

    /** The SHA-1 of the user's client certificate, as the server tells every client. */
    public String getCertificateHash(int user) { User found = users.get(user); return found == null ? null : found.hash; }

    public void sendChannelTextMessage(int channel, String message, boolean tree) throws IOException {
        send(TEXT_MESSAGE, new Proto().num(tree ? 4 : 3, channel).text(5, message));
    }

    public void sendUserTextMessage(int user, String message) throws IOException {
        send(TEXT_MESSAGE, new Proto().num(2, user).text(5, message));
    }

    public void requestComment(int user) throws IOException { send(REQUEST_BLOB, new Proto().num(2, user)); }

    public void setUserComment(int user, String comment) throws IOException {
        send(USER_STATE, new Proto().num(1, user).text(14, comment));
    }

    public void joinChannel(int channel) throws IOException {
        send(USER_STATE, new Proto().num(1, session).num(5, channel));
    }

    public synchronized void setTalkingState(boolean talk) {
        if (talk == talking) return;
        talking = talk;
        if (talk) new Thread(this::talk, "humla-voice").start();
    }

    private static final class Stream {
        final OpusDecoder decoder;
        volatile long last = System.currentTimeMillis();
        Stream() {
            try { decoder = new OpusDecoder(48000, 1); } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    private static final class Settings implements IServerSettings {
        boolean allowHtml = true;
        int imageMessageLength = 131072;
        public boolean getAllowHtml() { return allowHtml; }
        public int getImageMessageLength() { return imageMessageLength; }
    }

    private final class Channel implements IChannel {
        final int id;
        volatile int parent = -1;
        volatile String name = "";
        Channel(int id) { this.id = id; }
        public int getId() { return id; }
        public String getName() { return name; }
        public IChannel getParent() { return id == 0 ? null : channels.get(parent); }
        public List<IChannel> getSubchannels() {
            List<IChannel> result = new ArrayList<>();
            for (Channel channel : channels.values()) if (channel.id != 0 && channel.parent == id) result.add(channel);
            return result;
        }
        public List<IUser> getUsers() {
            List<IUser> result = new ArrayList<>();
            for (User user : users.values()) if (user.channel == id) result.add(user);
            return result;
        }
    }

    private static final class User implements IUser {
        final int session;
        volatile int channel;
        volatile String name = "", comment, hash;
        volatile byte[] commentHash;
        User(int session) { this.session = session; }
        public int getSession() { return session; }
        public String getName() { return name; }
        public String getComment() { return comment; }
        public byte[] getCommentHash() { return commentHash; }
    }

    private static final class Message implements IMessage {
        int actor;
        String actorName, text;
        final List<IUser> targetUsers = new ArrayList<>();
        final List<IChannel> targetChannels = new ArrayList<>(), targetTrees = new ArrayList<>();
        final long received = System.currentTimeMillis();
        public int getActor() { return actor; }
        public String getActorName() { return actorName; }
        public String getMessage() { return text; }
        public List<IUser> getTargetUsers() { return targetUsers; }
        public List<IChannel> getTargetChannels() { return targetChannels; }
        public List<IChannel> getTargetTrees() { return targetTrees; }
        public long getReceivedTime() { return received; }
    }
}
