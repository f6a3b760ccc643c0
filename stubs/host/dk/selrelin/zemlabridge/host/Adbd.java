/*
 * Stand-in for the device's adbd on 127.0.0.1:5555, which cannot run here: the ADB wire protocol
 * as adblib speaks it (CNXN, AUTH, OPEN, OKAY, WRTE, CLSE). It accepts the client's public key as
 * if the person approved the dialog, answers `id -u` with 2000, and for the helper launch command
 * starts the helper stand-in with the port, uid and token that the command names.
 */
package dk.selrelin.zemlabridge.host;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Adbd implements AutoCloseable {
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final Pattern LAUNCH = Pattern.compile("app_process /system/bin BridgeHelper (\\d+) (\\d+) ([0-9a-f]{64})");
    private final ServerSocket server = new ServerSocket();
    private final Zello zello;
    private volatile ZelloHelper helper;

    public Adbd(Zello zello) throws IOException {
        this.zello = zello;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 5555));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> serve(socket), "adbd-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException closed) { return; }
            }
        }, "adbd");
        accept.setDaemon(true);
        accept.start();
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0;
        for (byte b : data) sum += b & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command);
        out.write(header.array());
        out.write(data);
        out.flush();
    }

    private void serve(Socket socket) {
        byte[] token = new byte[20];
        new SecureRandom().nextBytes(token);
        int nextId = 1;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] raw = new byte[24];
                in.readFully(raw);
                ByteBuffer header = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
                int command = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt(), length = header.getInt();
                byte[] data = new byte[length];
                in.readFully(data);
                if (command == CNXN || command == AUTH && arg0 == 2) {
                    // A signature from a key not yet approved: ask again, so the client offers its key.
                    send(out, AUTH, 1, 0, token);
                } else if (command == AUTH && arg0 == 3) {
                    send(out, CNXN, 0x01000000, 4096, "device::ro.product.name=zemla;\0".getBytes(StandardCharsets.US_ASCII));
                } else if (command == OPEN) {
                    String destination = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    int local = nextId++;
                    if (!destination.startsWith("shell:")) { send(out, CLSE, 0, arg0, new byte[0]); continue; }
                    send(out, OKAY, local, arg0, new byte[0]);
                    String output = shell(destination.substring(6));
                    if (!output.isEmpty()) send(out, WRTE, local, arg0, output.getBytes(StandardCharsets.UTF_8));
                    // The shell's end comes after its output was read.
                    Thread.sleep(100);
                    send(out, CLSE, local, arg0, new byte[0]);
                }
            }
        } catch (Exception ended) {
            // The client closed the connection.
        }
    }

    private String shell(String command) throws IOException {
        if (command.equals("id -u")) return "2000\n";
        Matcher launch = LAUNCH.matcher(command);
        if (!launch.find()) return "";
        if (helper != null) helper.close();
        helper = new ZelloHelper(zello, Integer.parseInt(launch.group(1)), Integer.parseInt(launch.group(2)), launch.group(3));
        return "ZEMLA_STARTED\n";
    }

    /** The helper process ends, as when the device kills it. */
    public void stopHelper() { if (helper != null) helper.close(); }

    @Override public void close() throws IOException {
        server.close();
        if (helper != null) helper.close();
    }
}
