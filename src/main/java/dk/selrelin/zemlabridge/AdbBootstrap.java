package dk.selrelin.zemlabridge;

import android.content.Context;
import android.util.Base64;

import com.tananaev.adblib.AdbBase64;
import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class AdbBootstrap {
    public interface Progress { void update(String message); }

    /**
     * Runs one shell command and returns its output as UTF-8. Output over 64 KiB aborts with an
     * IOException. A read error after the stream reports closed counts as normal end of output;
     * any other read error is rethrown.
     */
    private static String shell(AdbConnection c, String command) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (AdbStream stream = c.open("shell:" + command)) {
            while (true) {
                try {
                    byte[] data = stream.read();
                    if (data == null) break;
                    output.write(data);
                    if (output.size() > 65536) throw new IOException("Uventet ADB-svar");
                } catch (IOException e) {
                    if (stream.isClosed()) break;
                    throw e;
                }
            }
        }
        return output.toString("UTF-8");
    }

    public static void start(Context context, Progress progress) throws Exception {
        Context app = context.getApplicationContext();
        File privateKey = new File(app.getFilesDir(), "adb-private.key");
        File publicKey = new File(app.getFilesDir(), "adb-public.key");
        AdbBase64 encoder = data -> Base64.encodeToString(data, Base64.NO_WRAP);
        AdbCrypto crypto;
        // The key pair is reused from app files so a key approved earlier stays valid across runs.
        // A new pair is generated only when either file is missing.
        if (privateKey.exists() && publicKey.exists()) {
            crypto = AdbCrypto.loadAdbKeyPair(encoder, privateKey, publicKey);
        } else {
            crypto = AdbCrypto.generateAdbKeyPair(encoder);
            crypto.saveAdbKeyPair(privateKey, publicKey);
        }
        // The first space-separated token of the payload is the base64 public key. Its MD5 is
        // shown as 16 uppercase hex pairs joined by colons, such as "0A:1B:…:FF", which is the
        // form Android's ADB prompt displays.
        String firstLine = new String(crypto.getAdbPublicKeyPayload(), StandardCharsets.US_ASCII).trim();
        byte[] rawKey = Base64.decode(firstLine.split(" ")[0], Base64.DEFAULT);
        byte[] digest = MessageDigest.getInstance("MD5").digest(rawKey);
        StringBuilder fingerprint = new StringBuilder();
        for (byte value : digest) {
            if (fingerprint.length() > 0) fingerprint.append(':');
            fingerprint.append(String.format(Locale.ROOT, "%02X", value & 0xff));
        }
        Files.write(new File(app.getFilesDir(), "adb-fingerprint.txt").toPath(),
                fingerprint.toString().getBytes("UTF-8"));

        File helperFile = new File(app.getFilesDir(), "zemla-helper.dex");
        // The bundled helper is copied on every start, overwriting any earlier copy, so run-as
        // below always ships the current asset.
        try (InputStream in = app.getAssets().open("zemla-helper.dex");
             FileOutputStream out = new FileOutputStream(helperFile)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        }

        progress.update("Forbinder til ADB på tabletten…");
        Socket socket = new Socket();
        // Connects to adbd's TCP port on loopback with a 3 s timeout. This fails unless ADB over
        // TCP is enabled on the device.
        socket.connect(new InetSocketAddress("127.0.0.1", 5555), 3000);
        try (AdbConnection adb = AdbConnection.create(socket, crypto)) {
            progress.update("Godkend evt. Androids ADB-dialog. Nøgle: " + fingerprint);
            if (!adb.connect(45, TimeUnit.SECONDS, false)) {
                throw new IOException("ADB blev ikke godkendt inden for 45 sekunder");
            }
            // Only the shell user (uid 2000) is accepted before anything is launched.
            if (!shell(adb, "id -u").trim().equals("2000")) {
                throw new IOException("Uventet ADB-bruger");
            }
            String token = new String(Files.readAllBytes(new File(
                    app.getFilesDir(), "helper-token").toPath()), "UTF-8").trim();
            // The token must be exactly 64 lowercase hex characters. Because it is concatenated
            // into the shell command, this also keeps shell syntax out.
            if (!token.matches("[0-9a-f]{64}")) throw new IOException("Lydnøgle mangler");
            int uid = app.getPackageManager().getApplicationInfo("com.loudtalks", 0).uid;
            // run-as copies the dex from app-private storage to /data/local/tmp, where the shell
            // user can load it. setsid nohup detaches the helper so it outlives this ADB session,
            // and its PID is recorded.
            String command = "run-as dk.selrelin.zemlabridge cat files/zemla-helper.dex > "
                    + "/data/local/tmp/zemla-bridge-helper.dex && "
                    + "(CLASSPATH=/data/local/tmp/zemla-bridge-helper.dex setsid nohup "
                    + "app_process /system/bin BridgeHelper " + BridgeService.HELPER_PORT + " " + uid + " " + token
                    + " >/data/local/tmp/zemla-bridge-helper.log 2>&1 </dev/null & "
                    + "echo $! > /data/local/tmp/zemla-bridge-helper.pid) && "
                    + "sleep 2 && echo ZEMLA_STARTED";
            String result = shell(adb, command);
            // The marker appears only if the copy and launch steps succeeded. It does not show
            // that the helper is still running after the 2 s wait.
            if (!result.contains("ZEMLA_STARTED")) {
                throw new IOException("ADB kunne ikke starte lydprocessen");
            }
            progress.update("Lydhjælperen starter…");
        } finally {
            // Close errors are ignored so they never mask an earlier exception.
            try { socket.close(); } catch (Exception ignored) { }
        }
    }
}
