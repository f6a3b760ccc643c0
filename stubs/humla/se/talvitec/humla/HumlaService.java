/*
 * Replaces Humla (the Mumble client library, not served by any registry): the Android Service
 * that holds one HumlaSession, started by the se.talvitec.humla.CONNECT intent, with voice
 * through BridgeAudio and observer calls on the main thread.
 */
package se.talvitec.humla;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import se.talvitec.humla.audio.BridgeAudio;
import se.talvitec.humla.model.IMessage;
import se.talvitec.humla.model.Server;
import se.talvitec.humla.util.HumlaException;
import se.talvitec.humla.util.HumlaObserver;

public abstract class HumlaService extends Service {
    public static final String ACTION_CONNECT = "se.talvitec.humla.CONNECT";

    private final List<HumlaObserver> observers = new CopyOnWriteArrayList<>();
    private volatile HumlaSession session;
    private Handler main;

    private final HumlaObserver dispatch = new HumlaObserver() {
        public void onConnecting() { for (HumlaObserver o : observers) o.onConnecting(); }
        public void onConnected() { for (HumlaObserver o : observers) o.onConnected(); }
        public void onDisconnected(HumlaException e) { for (HumlaObserver o : observers) o.onDisconnected(e); }
        public void onTLSHandshakeFailed(java.security.cert.X509Certificate[] chain) {
            for (HumlaObserver o : observers) o.onTLSHandshakeFailed(chain);
        }
        public void onMessageLogged(IMessage message) { for (HumlaObserver o : observers) o.onMessageLogged(message); }
        public void onPermissionDenied(String reason) { for (HumlaObserver o : observers) o.onPermissionDenied(reason); }
        public void onLogError(String message) { for (HumlaObserver o : observers) o.onLogError(message); }
    };

    @Override public void onCreate() {
        super.onCreate();
        main = new Handler(Looper.getMainLooper());
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_CONNECT.equals(intent.getAction())) return START_NOT_STICKY;
        disconnect();
        Server server = (Server) intent.getSerializableExtra("server");
        KeyStore trust = null;
        try {
            String path = intent.getStringExtra("trust_store");
            if (path != null) {
                String format = intent.getStringExtra("trust_store_format");
                trust = "BKS".equals(format) ? KeyStore.getInstance("BKS", new BouncyCastleProvider())
                        : KeyStore.getInstance(format == null ? KeyStore.getDefaultType() : format);
                String password = intent.getStringExtra("trust_store_password");
                try (FileInputStream in = new FileInputStream(path)) {
                    trust.load(in, password == null ? null : password.toCharArray());
                }
            }
        } catch (Exception e) {
            dispatch.onLogError("Truststore kunne ikke læses: " + e);
        }
        String password = intent.getStringExtra("certificate_password");
        HumlaSession next = new HumlaSession(dispatch, main::post, BridgeAudio.input,
                BridgeAudio::deliver, BridgeAudio::setTransmitting);
        session = next;
        next.connect(server, intent.getByteArrayExtra("certificate"), password == null ? "" : password, trust,
                intent.getStringExtra("client_name"), intent.getBooleanExtra("use_opus", true),
                intent.getIntExtra("frames_per_packet", 2));
        return START_NOT_STICKY;
    }

    public boolean isConnected() {
        HumlaSession current = session;
        return current != null && current.isSynchronized();
    }

    public HumlaSession HumlaSession() {
        HumlaSession current = session;
        if (current == null || !current.isSynchronized()) throw new IllegalStateException("Ikke forbundet til Mumble");
        return current;
    }

    public void disconnect() {
        HumlaSession current = session;
        session = null;
        if (current != null) current.close();
    }

    public void registerObserver(HumlaObserver observer) { observers.add(observer); }

    @Override public void onDestroy() {
        disconnect();
        super.onDestroy();
    }
}
