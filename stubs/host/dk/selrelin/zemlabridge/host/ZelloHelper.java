/*
 * Stand-in for the device-side helper (BridgeHelper in zemla-helper.dex), which cannot run here;
 * the adbd stand-in starts it. Audio port: token, `ZEMLA/1 UID <uid>`, then ints (0 nothing, -1
 * activate, n followed by n shorts of PCM for Zello's microphone); once active it sends Zello's
 * captured audio as [480][480 shorts] every 10 ms. Chat port (audio port + 1): token,
 * `ZEMLA_CHAT/1`, then one JSON reply for each JSON request, from the Zello stand-in's state.
 */
package dk.selrelin.zemlabridge.host;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.json.JSONObject;

public final class ZelloHelper implements AutoCloseable {
    interface Handler { void serve(DataInputStream in, DataOutputStream out) throws Exception; }

    private final Zello zello;
    private final int uid;
    private final String token;
    private final List<java.io.Closeable> servers = new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile boolean closed;

    ZelloHelper(Zello zello, int port, int uid, String token) throws IOException {
        this.zello = zello; this.uid = uid; this.token = token;
        listen(port, this::audio);
        listen(port + 1, this::chat);
    }

    private void listen(int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        servers.add(server);
        Thread accept = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    servers.add(socket);
                    Thread connection = new Thread(() -> {
                        try (Socket s = socket) {
                            DataInputStream in = new DataInputStream(s.getInputStream());
                            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                            if (!token.equals(in.readUTF())) return;
                            handler.serve(in, out);
                        } catch (Exception ended) {
                            // The app closed the connection, or sent what the helper refuses.
                        }
                    }, "helper-" + port);
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException stopped) { return; }
            }
        }, "helper-listen-" + port);
        accept.setDaemon(true);
        accept.start();
    }

    private void audio(DataInputStream in, DataOutputStream out) throws Exception {
        out.writeUTF("ZEMLA/1 UID " + uid);
        out.flush();
        while (!closed) {
            int samples = in.readInt();
            if (samples == 0) continue;
            if (samples == -1) {
                synchronized (out) { out.writeUTF("ACTIVE/1"); out.flush(); }
                Thread capture = new Thread(() -> capture(out), "helper-capture");
                capture.setDaemon(true);
                capture.start();
                continue;
            }
            if (samples < 1 || samples > 960) throw new IOException("frame of " + samples);
            short[] pcm = new short[samples];
            for (int i = 0; i < samples; i++) pcm[i] = in.readShort();
            zello.microphone(pcm);
        }
    }

    /** Zello's captured audio, without pause: silence when nothing plays. */
    private void capture(DataOutputStream out) {
        long next = System.nanoTime();
        try {
            while (!closed) {
                short[] frame = zello.captured();
                synchronized (out) {
                    out.writeInt(frame.length);
                    for (short sample : frame) out.writeShort(sample);
                    out.flush();
                }
                next += 10_000_000;
                long wait = next - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        } catch (Exception ended) {
            // The app closed the connection.
        }
    }

    private void chat(DataInputStream in, DataOutputStream out) throws Exception {
        out.writeUTF("ZEMLA_CHAT/1");
        out.flush();
        while (!closed) {
            JSONObject reply = zello.chat(new JSONObject(in.readUTF()));
            out.writeUTF(reply.toString());
            out.flush();
        }
    }

    @Override public void close() {
        closed = true;
        for (java.io.Closeable server : servers) try { server.close(); } catch (IOException ignored) { }
    }
}
