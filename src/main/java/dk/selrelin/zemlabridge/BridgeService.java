/*
 * Bridges push-to-talk audio and chat between a Mumble session, run by the Humla service this
 * class extends, and the Zello app on the same device. Zello state arrives as broadcasts, and
 * Zello audio goes through a loopback socket to a separately started helper. Mumble audio arrives
 * through the BridgeAudio callbacks. One `state` field, guarded by the service monitor, decides
 * which direction may carry audio. A 50 ms ticker on the main thread ends transmissions, enforces
 * the time limit and, once a second, refreshes room and roster-comment state. arm() succeeds only
 * after the broker thread has completed the helper handshake, the session is connected, the room
 * is confirmed and Zello reports connected.
 */
package dk.selrelin.zemlabridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

import se.talvitec.humla.HumlaService;
import se.talvitec.humla.audio.BridgeAudio;
import se.talvitec.humla.model.IChannel;
import se.talvitec.humla.model.IMessage;
import se.talvitec.humla.model.IServerSettings;
import se.talvitec.humla.model.IUser;
import se.talvitec.humla.model.Server;
import se.talvitec.humla.util.HumlaException;
import se.talvitec.humla.util.HumlaObserver;

public final class BridgeService extends HumlaService {
    public static final String CONNECT = "dk.selrelin.zemlabridge.CONNECT";
    public static final String STOP = "dk.selrelin.zemlabridge.STOP";
    public static final int HELPER_PORT = 38761;
    /**
     * 8 × 60 × 1000 = 480000 ms. The ticker disarms the bridge when a single transfer in either
     * direction has run longer than this since `since`.
     */
    public static final long MAX_TRANSMISSION_MS = 8 * 60 * 1000;
    /**
     * Set in onCreate and cleared in onDestroy so that other components can reach the live
     * service.
     */
    public static volatile BridgeService instance;

    /**
     * helperReady becomes true after the helper's hello and audioReady after its ACTIVE/1 reply.
     * armed is the user switch. The broker's finally block clears the first two, and disarm()
     * clears armed and audioReady.
     */
    public volatile boolean helperReady, audioReady, armed;
    public volatile String connection = "Ikke forbundet";
    public volatile String helper = "Venter på lydforbindelse";
    public volatile String direction = "Stoppet", error = "";
    /**
     * Chain from the last failed TLS handshake, kept for acceptCertificate(). A new CONNECT clears
     * it.
     */
    public volatile X509Certificate[] pendingCertificate;
    public volatile double inputLevel, outputLevel;
    public volatile String adbStatus = "";
    public volatile boolean adbBusy;
    /**
     * Running totals that are only incremented in this class: frames written to the helper, and
     * Zello frames accepted into the Mumble input queue.
     */
    public volatile long sentFrames, receivedFrames;

    /**
     * All posted work (ticker, Humla calls, roster and status updates) runs on the main looper, so
     * roster and comment fields are written from that one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private String zelloAuthor = "", lastAnnouncedAuthor = "";
    private long lastAnnouncement;
    /**
     * Reacts to Zello message-state broadcasts: it drives the Zello-to-Mumble transfer and posts
     * the current Zello speaker's name into the Mumble channel.
     */
    private final BroadcastReceiver zelloMetadata = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Counts as incoming only when MESSAGE_IN is set and MESSAGE_OUT is not.
            boolean incoming = intent.getBooleanExtra("MESSAGE_IN", false)
                    && !intent.getBooleanExtra("MESSAGE_OUT", false);
            // The replayed sticky broadcast describes an earlier state, so it must not start or
            // end a transfer. It still updates the remembered speaker below.
            if (!isInitialStickyBroadcast()) zelloTransmission(incoming);
            // The name is taken from the author display name, then the author name, and the
            // contact display name only when CONTACT_TYPE is 0.
            String author = intent.getStringExtra("CHANNEL_AUTHOR_DISPLAY_NAME");
            if (author == null || author.trim().isEmpty()) author = intent.getStringExtra("CHANNEL_AUTHOR_NAME");
            if ((author == null || author.trim().isEmpty()) && intent.getIntExtra("CONTACT_TYPE", -1) == 0) {
                author = intent.getStringExtra("CONTACT_DISPLAY_NAME");
            }
            if (author == null) author = "";
            // Runs of control characters become one space, and the name is trimmed and cut to 120
            // characters.
            author = author.replaceAll("[\\p{Cntrl}]+", " ").trim();
            if (author.length() > 120) author = author.substring(0, 120);
            // A new transmission is one that starts receiving or changes speaker. Alice then Bob
            // counts twice; Alice continuing counts once.
            boolean newTransmission = incoming && (!zelloReceiving || !author.equals(zelloAuthor));
            zelloReceiving = incoming;
            zelloAuthor = incoming ? author : "";
            // No announcement while Mumble is transmitting to Zello (state 1), while disarmed or
            // while disconnected.
            if (isInitialStickyBroadcast() || !incoming || !newTransmission || author.isEmpty()
                    || !armed || !isConnected() || state == 1) return;
            long now = SystemClock.elapsedRealtime();
            // At most one announcement per second, and the same name not again within 5 s. Alice
            // at 0 s is sent, Bob at 0.5 s is dropped, Alice at 3 s is dropped, Bob at 3 s is
            // sent.
            if (now - lastAnnouncement < 1000 || (author.equals(lastAnnouncedAuthor)
                    && now - lastAnnouncement < 5000)) return;
            try {
                // Channel messages are HTML, so the name is escaped. "&" goes first so the added
                // entities are not escaped again.
                String safe = author.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                HumlaSession().sendChannelTextMessage(HumlaSession().getSessionChannel().getId(),
                        "Zello: " + safe, false);
                lastAnnouncement = now;
                lastAnnouncedAuthor = author;
                Log.i("ZemlaBridge", "ZELLO_SPEAKER_ANNOUNCED");
            } catch (Exception e) {
                Log.w("ZemlaBridge", "Zello-navn kunne ikke sendes", e);
            }
        }
    };
    /**
     * Deduplicates Mumble messages by key through first() before they are relayed to Zello.
     */
    private final ChatGuard chatGuard = new ChatGuard();
    public volatile String chatStatus = "";
    /**
     * Last /who time per Mumble session. Insertion order lets the oldest entry be evicted once the
     * map exceeds 128. Re-putting an existing key keeps its original position.
     */
    private final LinkedHashMap<Integer, Long> whoRate = new LinkedHashMap<>();

    private ZelloConnectionMonitor zelloMonitor;
    /**
     * Written only inside zelloStatus's main-thread post. It is volatile because arm() and the
     * ticker read it under other conditions.
     */
    private volatile ZelloConnectionState zelloConnection = ZelloConnectionState.UNKNOWN;
    /**
     * Each tracker compares snapshots and reports joins and leaves to the journal. gap() marks a
     * period with no reliable data.
     */
    private ParticipantTracker mumbleParticipants, zelloParticipants;
    private long lastHistoryMaintenance;
    private EventJournal journal;
    private boolean zelloReceiving;
    private String rosterChannel = "";
    private String rosterBody = "";
    private long rosterAt;
    private long lastCommentSend, lastCommentTick;
    private String lastCommentSent = "";
    private long lastCommentRequest;
    /**
     * roomState is one of "disconnected", "pending", "ready" or "error". roomError holds the code
     * of the last failure.
     */
    public volatile String roomState = "disconnected", roomError = "", actualRoom = "";
    private String desiredRoom = "", lastConnectionDiagnostic = "";
    /**
     * Channel id of the resolved room. It stays -1 until findRoom succeeds.
     */
    private int targetRoom = -1;
    private long roomDeadline;
    private boolean roomAttempted;

    public final class LocalBinder extends Binder {
        public BridgeService service() { return BridgeService.this; }
    }
    /**
     * Returns a fresh binder on each bind. Callers reach the service through service().
     */
    @Override public IBinder onBind(Intent intent) { return new LocalBinder(); }

    public boolean zelloConnected() { return zelloConnection.connected; }
    public String zelloConnectionText() { return zelloConnection.text; }
    /**
     * The monitor may call this from any thread, so all work is posted to main. A disconnect
     * invalidates the roster snapshot and marks a participant gap. Journalling and roster
     * invalidation happen only on a real state change, while the status file is rewritten on every
     * call and write errors are ignored.
     */
    private void zelloStatus(ZelloConnectionState next, long events) {
        main.post(() -> {
            boolean changed = next != zelloConnection;
            zelloConnection = next;
            zelloStatusEvents = events;
            if (!next.connected) {
                rosterAt = 0;
                participantGap();
            }
            if (changed && journal != null) journal.event("Zello", next.connected ? "connected" : "disconnected", next.name(),
                    getSharedPreferences("bridge", MODE_PRIVATE).getString("chatChannel", ""));
            if (changed && ZelloChatService.instance != null) ZelloChatService.instance.invalidateRoster();
            try {
                JSONObject status = new JSONObject().put("state", next.name()).put("text", next.text)
                        .put("connected", next.connected).put("events", zelloStatusEvents);
                Files.write(new File(getFilesDir(), "zello-connection-state.json").toPath(),
                        status.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) { }
        });
    }
    private long zelloStatusEvents;
    /**
     * Synchronized because `state` is guarded by the service monitor. It is true only while no
     * audio transfer runs.
     */
    public synchronized boolean rosterIdle() { return state == 0; }
    /**
     * Stores the rendered roster on main. A non-zero rosterAt marks it as fresh, and
     * updateRosterComment uses it only when its lobby equals the configured chat channel.
     */
    public void rosterSnapshot(String lobby, String body) {
        main.post(() -> {
            rosterChannel = lobby;
            rosterBody = body;
            rosterAt = SystemClock.elapsedRealtime();
        });
    }
    /**
     * Marks the gap immediately and clears freshness on main, so the next comment update shows the
     * "unavailable" text.
     */
    public void rosterUnavailable() {
        participantGap();
        main.post(() -> rosterAt = 0);
    }
    /**
     * Called once a second from the ticker. It keeps a Zemla block inside the bridge's own Mumble
     * user comment in line with the Zello roster, using RosterComment.merge so the rest of the
     * comment is kept. Sends are throttled, and a metadata-only diagnostic is written when it
     * changes.
     */
    private void updateRosterComment(long now) {
        if (!isConnected()) return;
        try {
            IUser self = HumlaSession().getSessionUser();
            if (self == null) return;
            String current = self.getComment();
            // Kommentaren er null med en kommentarhash, indtil den er hentet fra serveren.
            if (current == null && self.getCommentHash() != null
                    && self.getCommentHash().length > 0) {
                // Anmod højst hvert femte sekund.
                if (now - lastCommentRequest >= 5000) {
                    lastCommentRequest = now;
                    HumlaSession().requestComment(self.getSession());
                }
                return;
            }
            // From here, a null comment means the user has no comment, not one still to be
            // fetched.
            if (current == null) current = "";
            String channel = getSharedPreferences("bridge", MODE_PRIVATE)
                    .getString("chatChannel", "");
            boolean chat = getSharedPreferences("bridge", MODE_PRIVATE)
                    .getBoolean("chatEnabled", false);
            // Når broen eller chatten er stoppet, opdateres kun en eksisterende Zemla-blok.
            if ((!armed || !chat) && !current.contains(RosterComment.START)) return;
            String body;
            // There are three bodies: Zello not confirmed, a fresh roster for the same channel, or
            // a fallback. When disarmed or chat is off, the body says updates have stopped.
            if (armed && chat) {
                if (!zelloConnection.connected) {
                    body = RosterComment.heading(channel, -1)
                            + "<br>The participant list is hidden until the connection is confirmed.";
                } else if (rosterAt != 0 && channel.equals(rosterChannel)) {
                    body = rosterBody;
                } else {
                    body = RosterComment.heading(channel, -1)
                            + "<br>The participant list is currently unavailable.";
                }
            } else {
                body = RosterComment.heading(channel, -1)
                        + "<br>Bridge or chat is stopped; the participant list is not updating.";
            }
            // The Zello connection status HTML always leads the block.
            String content = zelloConnection.html() + "<br>" + body;
            File original = new File(getFilesDir(), "roster-original-comment.html");
            // Only the first comment ever seen is saved. Later runs never overwrite that copy.
            if (!original.exists()) Files.write(original.toPath(), current.getBytes(StandardCharsets.UTF_8));
            // merge returns null when it refuses to merge, which the diagnostic reports as
            // "blocked". A result equal to current means the server already holds this content.
            String merged = RosterComment.merge(current, content);
            // Diagnosen indeholder kun metadata og en hash, aldrig selve kommentaren.
            JSONObject diagnostic = new JSONObject();
            diagnostic.put("zelloState", zelloConnection.name());
            diagnostic.put("zelloEvents", zelloStatusEvents);
            diagnostic.put("ready", zelloConnection.connected
                    && rosterAt != 0 && channel.equals(rosterChannel));
            diagnostic.put("serverConfirmed", merged != null && merged.equals(current));
            diagnostic.put("blocked", merged == null);
            diagnostic.put("commentSha256", Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256")
                            .digest(current.getBytes(StandardCharsets.UTF_8))));
            String diag = diagnostic.toString();
            File diagnosticFile = new File(getFilesDir(), "roster-comment-state.json");
            // The diagnostic file is rewritten only when its JSON text changes, not every second.
            if (!diag.equals(lastRosterDiagnostic)) {
                lastRosterDiagnostic = diag;
                Files.write(diagnosticFile.toPath(), diag.getBytes(StandardCharsets.UTF_8));
            }
            // At least 2 s between sends. Example: after sending X at 0 s, if the server still
            // shows the old comment at 10 s, X is skipped by the 30 s rule below and resent at 30
            // s.
            if (merged == null || merged.equals(current) || (now - lastCommentSend < 2000)) return;
            // Samme indhold sendes højst igen efter 30 sekunder.
            if (merged.equals(lastCommentSent) && now - lastCommentSend < 30000) return;
            lastCommentSent = merged;
            lastCommentSend = now;
            HumlaSession().setUserComment(self.getSession(), merged);
            Log.i("ZemlaRoster", "COMMENT_UPDATE_SENT");
        } catch (Exception e) {
            // Errors are only logged. The next tick one second later tries again.
            Log.w("ZemlaRoster", "COMMENT_UPDATE_FAILED");
        }
    }
    private String lastRosterDiagnostic = "";
    /**
     * Names map to themselves, so the tracker compares by name. The TreeMap sorts and collapses
     * duplicate names into one entry.
     */
    public void participantSnapshot(String room, List<String> names, boolean complete) {
        Map<String, String> current = new TreeMap<>();
        for (String name : names) current.put(name, name);
        zelloParticipants.snapshot(room, current, complete);
    }
    /**
     * Null check for calls that arrive before onCreate has built the tracker.
     */
    public void participantGap() { if (zelloParticipants != null) zelloParticipants.gap(); }
    /**
     * Walks up through the parents and stops at the root, whose name is left out, with a cap of
     * 100 levels. Root > Ops > Radio gives "Ops/Radio", and the root itself gives an empty path.
     */
    private String channelPath(IChannel channel) {
        ArrayDeque<String> parts = new ArrayDeque<>();
        while (channel != null && channel.getParent() != null && parts.size() < 100) {
            parts.addFirst(channel.getName());
            channel = channel.getParent();
        }
        return String.join("/", parts);
    }
    /**
     * Resolves each segment by exact name among the current channel's subchannels. It returns null
     * when a segment is missing or when two siblings share the name.
     */
    private IChannel findRoom(String path) {
        IChannel channel = HumlaSession().getRootChannel();
        for (String part : path.split("/")) {
            IChannel found = null;
            for (IChannel candidate : channel.getSubchannels()) {
                if (!candidate.getName().equals(part)) continue;
                if (found != null) return null; // tvetydige navne afvises
                found = candidate;
            }
            if (found == null) return null;
            channel = found;
        }
        return channel;
    }
    /**
     * Runs once a second. Once per session (roomAttempted is reset in onConnected) it resolves the
     * configured room, joins it and waits up to 10 s for confirmation. It also feeds the Mumble
     * participant tracker, runs journal maintenance hourly and publishes connection state.
     */
    private void connectionTick(long now) {
        try {
            if (isConnected()) {
                IChannel current = HumlaSession().getSessionChannel();
                if (current != null) {
                    actualRoom = channelPath(current);
                    if (!roomAttempted) {
                        roomAttempted = true;
                        // With no configured room, whatever channel the session is in is accepted.
                        if (desiredRoom.isEmpty()) { roomReady = true; roomState = "ready"; }
                        else {
                            IChannel target = findRoom(desiredRoom);
                            if (target == null) {
                                roomState = "error"; roomError = "MUMBLE_ROOM_NOT_FOUND";
                                journal.event("Mumble", "error", roomError, desiredRoom);
                            } else { targetRoom = target.getId(); roomDeadline = now + 10000; roomState = "pending";
                                if (current.getId() != targetRoom) HumlaSession().joinChannel(targetRoom); }
                        }
                    }
                    if (roomState.equals("pending")) {
                        // Example: a join at 100000 ms sets a deadline of 110000. If the session
                        // is still elsewhere on the first tick at or after that, the state becomes
                        // error.
                        if (current.getId() == targetRoom  ) { roomReady = true; roomState = "ready"; }
                        else if (now >= roomDeadline  ) { roomState = "error"; roomError = "MUMBLE_ROOM_NOT_CONFIRMED";
                            journal.event("Mumble", "error", roomError, desiredRoom); }
                    }
                    Map<String, String> users = new TreeMap<>();
                    // Keyed by session id so that two users with the same name stay separate. The
                    // bridge's own session is left out.
                    for (IUser user : current.getUsers()) if (user.getSession() != HumlaSession().getSessionId()) users.put(String.valueOf(user.getSession()), user.getName());
                    mumbleParticipants.snapshot(actualRoom, users, true);
                }
            } else { roomReady = false; roomState = "disconnected"; actualRoom = ""; mumbleParticipants.gap(); }
            // Journal maintenance runs at most once per hour of elapsed time.
            if (now - lastHistoryMaintenance >= 3600000) { lastHistoryMaintenance = now; journal.maintenance(); }
            JSONObject d = new JSONObject().put("connected", isConnected())
                    .put("room", actualRoom).put("roomReady", roomReady).put("roomState", roomState)
                    .put("roomError", roomError).put("zelloState", zelloConnection.name())
                    .put("zelloConnected", zelloConnected()).put("helperReady", helperReady)
                    .put("armed", armed);
            String diagnostic = d.toString();
            if (!diagnostic.equals(lastConnectionDiagnostic)) {
                // Written to a temp file and then moved over the JSON file, so the JSON file is
                // only ever replaced by a fully written copy.
                lastConnectionDiagnostic = diagnostic; File temp = new File(getFilesDir(), "connection-state.tmp");
                Files.write(temp.toPath(), diagnostic.getBytes(StandardCharsets.UTF_8));
                Files.move(temp.toPath(), new File(getFilesDir(), "connection-state.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) { Log.w("ZemlaConnection", "STATE_UPDATE_FAILED"); }
    }
    /**
     * One of the preconditions of arm(). It is set only when connectionTick confirms the room.
     */
    public volatile boolean roomReady;
    /**
     * Whether each side is currently sending, tracked independently of `state`. The
     * end-of-transfer checks rely on these.
     */
    private boolean zelloStreamActive, mumbleStreamActive;
    private long txEmptyPolls, txFrames, txReady;

    /**
     * Transitions are 0→1 in fromMumble, 0→2 in zelloTransmission, and back to 0 in finish() or
     * disarm(), all under the service monitor.
     */
    private int state; // 0 idle, 1 Mumble->Zello, 2 Zello->Mumble
    /**
     * since is when the current transfer began. The EndAt values are when an ended stream may be
     * finished; 0 means still open or idle.
     */
    private long since, zelloEndAt, mumbleEndAt;
    /**
     * 480-sample frames waiting for the helper. If an offer fails at 120 frames, the bridge is
     * disarmed rather than audio being dropped.
     */
    private final ArrayBlockingQueue<short[]> outgoing = new ArrayBlockingQueue<>(120);
    /**
     * While idle, the most recent 12 Zello frames are kept and flushed into Mumble when a Zello
     * transfer starts, so its beginning is sent too.
     */
    private final ArrayDeque<short[]> prebuffer = new ArrayDeque<>();
    /**
     * Time the broker last wrote a frame. The ticker waits 60 ms past it before ending a
     * Mumble-to-Zello transfer.
     */
    private volatile long lastInjected;
    private long lastPcmNanos, maxPcmGapNanos;
    private volatile boolean running;
    /**
     * Shared secret sent as the first message to the helper.
     */
    private String token;

    /**
     * Every 50 ms on the main thread while running. Audio checks hold the monitor, while the
     * once-a-second room and comment work runs outside it.
     */
    private final Runnable ticker = new Runnable() { public void run() {
        synchronized (BridgeService.this) {
            long now = SystemClock.elapsedRealtime();
            if (armed) {
                // The bridge disarms itself when the helper or Mumble is lost, or when a transfer
                // exceeds MAX_TRANSMISSION_MS.
                if (!helperReady || !isConnected()) { error = "Forbindelse mistet — bro stoppet"; disarm(); }
                else if (state != 0 && now - since > MAX_TRANSMISSION_MS) { error = "Maksimal sendetid på 8 minutter nået — bro stoppet"; disarm(); }
                else if (state == 1 && !mumbleStreamActive && mumbleEndAt > 0 && now >= mumbleEndAt
                        && outgoing.isEmpty() && now - lastInjected >= 60) finish(now);
                else if (state == 2 && !zelloStreamActive && zelloEndAt > 0 && now >= zelloEndAt) finish(now);
            }
        }
        long commentNow = SystemClock.elapsedRealtime();
        if (commentNow - lastCommentTick >= 1000) {
            lastCommentTick = commentNow;
            connectionTick(commentNow);
            updateRosterComment(commentNow);
        }
        // Reposts only while running. onDestroy clears running and removes pending callbacks.
        if (running) main.postDelayed(this, 50);
    }};

    @Override public void onCreate() {
        BridgeAudio.external = true; super.onCreate(); instance = this;
        // Each tracker journals its changes under its side's name.
        journal = new EventJournal(getFilesDir()); mumbleParticipants = new ParticipantTracker((action, name, channel) -> journal.event("Mumble", action, name, channel)); zelloParticipants = new ParticipantTracker((action, name, channel) -> journal.event("Zello", action, name, channel));
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("bridge", "Zemla Bridge", NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Intent stop = new Intent(this, BridgeService.class).setAction(STOP);
        // The notification's Stop action sends STOP to this service, which only disarms the
        // bridge; the service keeps running.
        startForeground(71, new Notification.Builder(this, "bridge").setContentTitle("Zemla Bridge")
                .setContentText("Broen er stoppet, indtil du starter den").setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentIntent(content).addAction(new Notification.Action.Builder(null, "Stop",
                        PendingIntent.getService(this, 1, stop, PendingIntent.FLAG_IMMUTABLE)).build()).build());
        // Delt hemmelighed til lydhjælperen; oprettes én gang og genbruges.
        try {
            // The token is 32 random bytes written as 64 lowercase hex characters and stored in
            // the files directory, so later starts reuse it.
            File key = new File(getFilesDir(), "helper-token");
            if (key.exists()) token = new String(Files.readAllBytes(key.toPath()), StandardCharsets.UTF_8).trim();
            else {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                StringBuilder hex = new StringBuilder();
                for (byte b : bytes) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                token = hex.toString();
                try (FileOutputStream out = new FileOutputStream(key)) { out.write(token.getBytes(StandardCharsets.UTF_8)); }
            }
        } catch (Exception e) { error = e.toString(); stopSelf(); return; }
        registerObserver(new HumlaObserver() {
            @Override public void onConnecting() { connection = "Forbinder til Mumble…"; }
            @Override public void onConnected() { connection = "Mumble forbundet"; error = "";
                // Nulstil kommentar- og rumtilstand for den nye session.
                rosterAt = 0; lastCommentSent = ""; lastCommentSend = 0; lastCommentRequest = 0; roomReady = false; roomAttempted = false; roomState = "pending"; roomError = ""; desiredRoom = getSharedPreferences("bridge", MODE_PRIVATE).getString("mumbleRoom", ""); journal.event("Mumble", "connected", "", ""); }
            @Override public void onDisconnected(HumlaException e) {
                // Both trackers get a gap and the bridge is disarmed. The exception's message,
                // when present, replaces the error text.
                connection = "Mumble afbrudt"; roomReady = false; roomState = "disconnected"; mumbleParticipants.gap(); participantGap(); journal.event("Mumble", "disconnected", "", actualRoom); disarm();
                if (e != null) error = e.getMessage();
            }
            @Override public void onTLSHandshakeFailed(X509Certificate[] certificateChain) {
                // The chain is kept so the user can accept it with acceptCertificate() and then
                // reconnect with the trust store.
                pendingCertificate = certificateChain; connection = "Mumble TLS-forbindelse mislykkedes"; disarm();
            }
            // Handles the bridge's own /who command and relays channel chat to Zello. It skips
            // server messages (actor below 0), its own messages and raw text over 2 MiB. HTML is
            // converted to plain text, object replacement characters are removed and the result is
            // capped at 1000 characters.
            @Override public void onMessageLogged(IMessage message) {
                if (!isConnected()) return;
                try {
                    int own = HumlaSession().getSessionId();
                    if (message.getActor() < 0 || message.getActor() == own) return;
                    String raw = message.getMessage(); if (raw.length() > 2097152) return;
                    String plain = ChatGuard.clean(Html.fromHtml(raw, Html.FROM_HTML_MODE_LEGACY).toString().replace("\uFFFC", ""), 1000);
                    // Direct means exactly one target user, and that user is this session.
                    boolean direct = message.getTargetUsers().size() == 1
                            && message.getTargetUsers().get(0) != null
                            && message.getTargetUsers().get(0).getSession() == own;
                    if (WhoCommand.matches(plain, false, direct,
                            message.getTargetChannels().size(), message.getTargetTrees().size())) {
                        // One /who per actor every 10 s. Example: a request at 0 s is handled,
                        // another at 5 s is silently ignored.
                        long now=SystemClock.elapsedRealtime(); Long last=whoRate.get(message.getActor());
                        if(last!=null&&now-last<10000)return; whoRate.put(message.getActor(), now); if(whoRate.size()>128)whoRate.remove(whoRate.keySet().iterator().next());
                        ZelloChatService c=ZelloChatService.instance;
                        // If the bridge is disarmed, the chat service is missing or it declines
                        // the request, the sender gets a private explanation instead.
                        if(!armed || c==null || !c.requestWho(message.getActor(), own, message.getActorName()))
                            whoReply(message.getActor(), own, message.getActorName(),
                                    "The Zello participant list requires a running bridge with chat enabled.");
                        return;
                    }
                    // A bare "/who" that WhoCommand did not accept is dropped, never relayed.
                    if (plain.trim().equalsIgnoreCase("/who")) return;
                    if (!armed || !getSharedPreferences("bridge", MODE_PRIVATE)
                            .getBoolean("chatEnabled", false)) return;
                    // Only messages aimed at the current channel alone, with no user or tree
                    // targets, are relayed.
                    int sessionChannel = HumlaSession().getSessionChannel().getId();
                    boolean current = false;
                    for (IChannel channel : message.getTargetChannels()) if (channel.getId() == sessionChannel) current = true;
                    if (!current || !message.getTargetUsers().isEmpty() || !message.getTargetTrees().isEmpty()) return;
                    // Text that ChatGuard marks as already relayed is not sent back to Zello.
                    if (ChatGuard.relayed(plain)) return;
                    ZelloChatService bridge = ZelloChatService.instance; if (bridge == null) return;
                    byte[] image = ChatImage.fromMumble(raw); if (plain.isEmpty() && image == null) return;
                    // The deduplication key combines actor, received time and a hash of the raw
                    // HTML.
                    if (!chatGuard.first("m:" + message.getActor() + ":" + message.getReceivedTime()
                            + ":" + raw.hashCode())) return;
                    // An embedded image and the text are queued separately, image first, both for
                    // the current channel.
                    if (image != null) bridge.enqueueImage(image, sessionChannel);
                    if (!plain.isEmpty()) bridge.enqueue("Mumble: " + ChatGuard.clean(message.getActorName(), 120)
                            + ": " + plain, sessionChannel);
                } catch (Exception e) { Log.w("ZemlaChat", "Mumble-besked kunne ikke behandles", e); }
            }
            @Override public void onPermissionDenied(String reason) {
                // A permission denial while the room join is pending turns the room state into an
                // error, which keeps arm() from succeeding.
                if (roomState.equals("pending") && roomAttempted) { roomReady = false; roomState = "error"; roomError = "MUMBLE_ROOM_DENIED"; error = "Mumble room: access denied"; journal.event("Mumble", "error", roomError, desiredRoom); } }
            @Override public void onLogError(String message) { error = message; }
        });
        // The client identity is created in the background. onStartCommand refuses to connect
        // until its file exists.
        new Thread(() -> { try { ClientIdentity.ensure(BridgeService.this); }
            catch (Exception e) { error = "Mumble-identitet: " + e.getMessage(); } }, "zemla-identity").start();
        // Exported because the broadcast comes from the Zello app's process.
        registerReceiver(zelloMetadata, new IntentFilter("com.loudtalks.MESSAGE_STATE"), Context.RECEIVER_EXPORTED);

        zelloMonitor=new ZelloConnectionMonitor(this,this::zelloStatus); zelloMonitor.start(); new ZelloChatService(this).start();
        // BridgeAudio hands decoded Mumble audio and stream start and end to this service.
        BridgeAudio.output = this::fromMumble;
        BridgeAudio.transmission = this::mumbleTransmission;
        running = true;
        new Thread(this::broker, "zemla-broker").start();
        main.post(ticker);
        // After 2 s, if the helper has not connected and autoAdb is on (the default), the helper
        // is started through ADB.
        main.postDelayed(() -> {
            if (running && !helperReady && getSharedPreferences("bridge", MODE_PRIVATE)
                    .getBoolean("autoAdb", true)) startAdb();
        }, 2000);
    }

    /**
     * STOP only disarms. CONNECT drops any current session, builds a Humla connect intent with the
     * client certificate, server, audio settings and optional trust store, and passes it to the
     * base service. Any other action is ignored.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) { disarm(); return START_NOT_STICKY; }
        if (intent == null || !CONNECT.equals(intent.getAction())) return START_NOT_STICKY;
        disarm(); disconnect(); pendingCertificate = null; error = "";
        String host = intent.getStringExtra("host");
        String username = intent.getStringExtra("user");
        String password = intent.getStringExtra("password");
        // No identity yet means no connection attempt. The user is asked to retry.
        if (!ClientIdentity.file(this).exists()) {
            connection = "Mumble-identitet oprettes — prøv at forbinde igen om lidt"; return START_NOT_STICKY;
        }
        Intent connect = new Intent().setAction("se.talvitec.humla.CONNECT");
        try {
            connect.putExtra("certificate", Files.readAllBytes(ClientIdentity.file(this).toPath()))
                    .putExtra("certificate_password", "");
        } catch (Exception e) {
            error = "Klientcertifikat kunne ikke læses"; return START_NOT_STICKY;
        }
        // The port defaults to 64738, and a missing password becomes an empty one.
        connect.putExtra("server", new Server(-1, "Zemla Bridge", host,
                        intent.getIntExtra("port", 64738), username, password == null ? "" : password))
                .putStringArrayListExtra("access_tokens", new ArrayList<>())
                .putIntegerArrayListExtra("local_mute_history", new ArrayList<>())
                .putIntegerArrayListExtra("local_ignore_history", new ArrayList<>())
                .putExtra("force_tcp", true)
                .putExtra("use_opus", true)
                .putExtra("transmit_mode", 1)
                .putExtra("amplitude_boost", 1.0f)
                .putExtra("input_frequency", 48000)
                .putExtra("input_quality", 48000)
                .putExtra("frames_per_packet", 2)
                .putExtra("enable_preprocessor", false)
                .putExtra("echo_cancellation_method", "none")
                .putExtra("auto_reconnect", true)
                .putExtra("client_name", "Zemla Bridge 0.2.19");
        // The trust store exists only after acceptCertificate() has saved a certificate.
        File trust = new File(getFilesDir(), "trusted.bks");
        if (trust.exists()) connect.putExtra("trust_store", trust.getAbsolutePath())
                .putExtra("trust_store_password", "")
                .putExtra("trust_store_format", "BKS");
        return super.onStartCommand(connect, flags, startId);
    }

    /**
     * Posted to main. The reply goes out only if the bridge still has the same session and the
     * actor's session still carries the same name, so a session id reused by someone else gets
     * nothing. Text is escaped and newlines become <br>.
     */
    public void whoReply(int actor,int own,String name,String text){
        main.post(() -> {
            if(!isConnected()) return;
            try {
                IUser actorUser=HumlaSession().getUser(actor);
                if(HumlaSession().getSessionId()!=own || actorUser==null
                        || !actorUser.getName().equals(name)) return;
                String safe=text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\n","<br>");
                HumlaSession().sendUserTextMessage(actor, safe); Log.i("ZemlaWho", "PRIVATE_REPLY");
            } catch(Exception e){Log.w("ZemlaWho", "PRIVATE_REPLY_FAILED");}
        });
    }

    /**
     * Needs armed, connected and chat enabled. Text flagged by ChatGuard.relayed is dropped. The
     * whole line, prefix included, is HTML-escaped before sending.
     */
    public void chatFromZello(String user, String text) {
        if(!armed || !isConnected() || !getSharedPreferences("bridge",MODE_PRIVATE)
                .getBoolean("chatEnabled",false) || ChatGuard.relayed(text)) return;
        try {
            String safe="Zello: "+user+": "+text; safe=safe.replace("&","&amp;")
                    .replace("<","&lt;").replace(">","&gt;").replace("\n","<br>");
            HumlaSession().sendChannelTextMessage(HumlaSession().getSessionChannel().getId(), safe, false);
            Log.i("ZemlaChat", "ZELLO_TO_MUMBLE_SENT");
        } catch (Exception e) { Log.w("ZemlaChat", "Zello-tekst kunne ikke sendes", e); }
    }
    /**
     * Sends only if the session and channel still match the ones captured with the request and the
     * server allows HTML. "+" in the base64 data is written as %2B.
     */
    public void imageFromZello(String user,String jpeg,int session,int channel){
        if(!armed || !isConnected() || !zelloConnected() || !getSharedPreferences("bridge",
                MODE_PRIVATE).getBoolean("chatEnabled",false)) return;
        try{
            if(HumlaSession().getSessionId()!=session || HumlaSession().getSessionChannel().getId()!=channel)return;
            IServerSettings settings=HumlaSession().getServerSettings();
            if(!settings.getAllowHtml())return;
            String safe=user.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
            String message="Zello: "+safe+"<br/><img src=\"data:image/jpeg;base64,"+jpeg.replace("+","%2B")+"\"/>";
            // A limit of 0 or below disables the size check. Otherwise a message larger than the
            // limit in UTF-8 bytes is dropped.
            int limit=settings.getImageMessageLength();if(limit>0&&message.getBytes(StandardCharsets.UTF_8).length>limit)return;
            HumlaSession().sendChannelTextMessage(channel,message,false);Log.i("ZemlaChat","ZELLO_TO_MUMBLE_IMAGE_SENT");
        }catch(Exception e){Log.w("ZemlaChat","ZELLO_TO_MUMBLE_IMAGE_FAILED");}
    }
    /**
     * One attempt at a time. After bootstrapping, it waits up to 20 × 500 ms = 10 s for the broker
     * to report helperReady.
     */
    public synchronized void startAdb() {
        if (adbBusy || helperReady) return;
        adbBusy = true; adbStatus = "Starter lydforbindelse…";
        new Thread(() -> { try {
            AdbBootstrap.start(this, status -> adbStatus = status);
            for (int i = 0; i < 20 && !helperReady; i++) Thread.sleep(500);
            if (!helperReady) throw new IOException("Helper svarede ikke");
            adbStatus = "Lydforbindelse startet fra APK via ADB";
        } catch (Exception e) {
            Log.w("ZemlaBootstrap", e.getClass().getSimpleName() + ": " + e.getMessage());
            adbStatus = "ADB-start mislykkedes: " + e.getClass().getSimpleName()
                    + ". Kontrollér, at ADB på port 5555 er aktivt, og godkend evt. Android-dialogen.";
        } finally { adbBusy = false; }
        }, "zemla-adb-start").start();
    }

    /**
     * Queues are emptied so that no old audio leaks into the new session. audioReady is set later
     * by the broker after the helper confirms activation.
     */
    public synchronized boolean arm() {
        if (!isConnected() || !helperReady || !roomReady || !zelloConnected()) { error = "Bekræft Mumble-rum, Zello-kanal og lydforbindelse først"; return false; }
        outgoing.clear(); BridgeAudio.clear(); prebuffer.clear();
        state = 0; mumbleEndAt = zelloEndAt = 0; armed = true;
        direction = "Starter lydforbindelse…"; error = "";
        Log.i("ZemlaBridge", "ARMED");
        return true;
    }

    private void zello(boolean go) {
        Log.i("ZemlaBridge", go ? "ZELLO_PTT_DOWN" : "ZELLO_PTT_UP");
        // The PTT broadcast is addressed to the Zello package only.
        sendBroadcast(new Intent(go ? "com.zello.ptt.down" : "com.zello.ptt.up").setPackage("com.loudtalks"));
    }
    /**
     * Talking state is changed on main and only while connected. Failures become the error text.
     */
    private void mumble(boolean go) {
        Log.i("ZemlaBridge", go ? "MUMBLE_PTT_DOWN" : "MUMBLE_PTT_UP");
        main.post(() -> {
            if (!isConnected()) return;
            try { HumlaSession().setTalkingState(go); }
            catch (Exception e) { error = e.toString(); }
        });
    }

    /**
     * Always releases both PTTs and empties every queue, even when already disarmed.
     */
    public synchronized void disarm() {
        if (armed) Log.i("ZemlaBridge", "DISARMED");
        armed = false; audioReady = false; state = 0; direction = "Stoppet";
        outgoing.clear(); BridgeAudio.clear(); prebuffer.clear();
        zello(false); mumble(false);
    }
    /**
     * Called from the ticker with the monitor held. Only the side that was keyed is released.
     * direction shows "Klar" if the bridge is still armed.
     */
    private void finish(long now) {
        if (state == 1) Log.i("ZemlaBridge", "TX_TIMING frames=" + txFrames
                + " maxPcmGapMs=" + (maxPcmGapNanos / 1_000_000.0)
                + " emptyPolls=" + txEmptyPolls);
        Log.i("ZemlaBridge", "IDLE sent=" + sentFrames + " received=" + receivedFrames);
        if (state == 1) zello(false);
        if (state == 2) mumble(false);
        state = 0; direction = armed ? "Klar" : "Stoppet";
        mumbleEndAt = zelloEndAt = 0; outgoing.clear(); BridgeAudio.clear(); prebuffer.clear();
    }
    /**
     * Root mean square of the samples. For {3, -4}: (9 + 16) / 2 = 12.5, whose square root is
     * about 3.54.
     */
    private static double rms(short[] frame) {
        double sum = 0;
        for (short sample : frame) sum += (double) sample * sample;
        return Math.sqrt(sum / frame.length);
    }
    /**
     * Called by BridgeAudio. While Mumble is sending to Zello, a close schedules the end 80 ms
     * later and a reopen cancels it.
     */
    private synchronized void mumbleTransmission(boolean open) {
        mumbleStreamActive = open;
        Log.i("ZemlaBridge", open ? "MUMBLE_STREAM_BEGIN" : "MUMBLE_STREAM_END");
        if (state == 1) mumbleEndAt = open ? 0 : SystemClock.elapsedRealtime() + 80;
    }
    /**
     * A transfer starts only on a rising edge while idle, armed, audio-ready and connected. During
     * state 2, a close schedules the end 150 ms later and a reopen cancels it.
     */
    private synchronized void zelloTransmission(boolean open) {
        boolean launched = open && !zelloStreamActive;
        zelloStreamActive = open;
        if (state == 2) { zelloEndAt = open ? 0 : SystemClock.elapsedRealtime() + 150; return; }
        if (!launched || !armed || !audioReady || !isConnected() || state != 0) return;
        state = 2; since = SystemClock.elapsedRealtime(); zelloEndAt = 0; direction = "Zello → Mumble";
        mumble(true);
        // Prebuffered frames count as received only when the Mumble input queue accepts them.
        for (short[] frame : prebuffer) if (BridgeAudio.input.offer(frame)) receivedFrames++;
        prebuffer.clear();
    }
    /**
     * The first packet of an active Mumble stream while idle keys Zello PTT and sets txReady 220
     * ms ahead. The broker holds frames until then. Each packet is cut into 480-sample frames.
     */
    private synchronized void fromMumble(short[] pcm) {
        outputLevel = rms(pcm);
        long now = SystemClock.elapsedRealtime();
        if (!armed || !audioReady || !isConnected() || state == 2 || !mumbleStreamActive) return;
        if (state == 0) {
            lastPcmNanos = 0;
            maxPcmGapNanos = 0;
            txFrames = 0;
            txEmptyPolls = 0;
            state = 1;
            since = now;
            txReady = now + 220;
            mumbleEndAt = 0;
            lastInjected = now;
            direction = "Mumble → Zello";
            zello(true);
        }
        long pcmNow = System.nanoTime();
        // Records the largest gap between packets for the TX_TIMING log line.
        if (lastPcmNanos != 0) maxPcmGapNanos = Math.max(maxPcmGapNanos, pcmNow - lastPcmNanos);
        lastPcmNanos = pcmNow;
        for (int i = 0; i < pcm.length; i += 480) {
            short[] frame = new short[480];
            // The last frame is zero-padded. 1000 samples give 480, 480, and 40 samples followed
            // by 440 zeros.
            System.arraycopy(pcm, i, frame, 0, Math.min(480, pcm.length - i));
            if (!outgoing.offer(frame)) {
                error = "Lydkø overfyldt — bro stoppet"; disarm(); return;
            }
        }
    }
    /**
     * Zello audio is discarded while Mumble transmits. While idle, only the newest 12 frames are
     * kept. During state 2 frames go to the Mumble input queue, and a full queue disarms.
     */
    private synchronized void fromZello(short[] pcm) {
        inputLevel = rms(pcm);
        if (!armed || !audioReady || !isConnected() || state == 1) { prebuffer.clear(); return; }
        if (state == 0) {
            prebuffer.addLast(pcm);
            if (prebuffer.size() > 12) prebuffer.removeFirst();
            return;
        }
        if (BridgeAudio.input.offer(pcm)) receivedFrames++;
        else { error = "Mumble-lydkø overfyldt — bro stoppet"; disarm(); }
    }

    /**
     * Volatile so that onDestroy can close it from the main thread and unblock the broker.
     */
    private volatile Socket socket;
    /**
     * Loop of the helper connection. It connects to the loopback HELPER_PORT, sends the token,
     * expects a "ZEMLA/1 UID" hello, sends zero counts while not armed, and after -1 expects
     * ACTIVE/1. It then streams frames in both directions. Any failure resets readiness, disarms
     * and retries after 1.5 s.
     */
    private void broker() {
        while (running) {
            try (Socket s = new Socket()) {
                socket = s; s.connect(new InetSocketAddress("127.0.0.1", HELPER_PORT), 1500);
                // With a 4 s read timeout, a silent helper makes the reads fail, which leads to a
                // reconnect.
                s.setSoTimeout(4000); s.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                out.writeUTF(token); out.flush();
                String hello = in.readUTF();
                if (!hello.startsWith("ZEMLA/1 UID ")) throw new IOException("Uventet lydforbindelse");
                helper = hello; helperReady = true;
                // Zero counts every 100 ms keep the link alive until the user arms. -1 then asks
                // the helper to activate audio.
                while (running && !armed) { out.writeInt(0); out.flush(); Thread.sleep(100); }
                if (!running) return;
                out.writeInt(-1); out.flush();
                if (!"ACTIVE/1".equals(in.readUTF())) throw new IOException("Lydaktivering fejlede");
                audioReady = true;
                synchronized (BridgeService.this) { if (armed && state == 0) direction = "Klar"; }

                // Reads a sample count from 1 to 960, then that many shorts, and regroups them
                // into 480-sample frames across packet boundaries. Counts of 300 and then 300 give
                // one frame after 180 samples of the second packet, with 120 left over.
                Thread receiver = new Thread(() -> {
                    try {
                        short[] frame = new short[480]; int have = 0;
                        while (running && !s.isClosed()) {
                            int samples = in.readInt();
                            if (samples < 1 || samples > 960) throw new IOException("Ugyldig lydramme");
                            for (int i = 0; i < samples; i++) {
                                frame[have++] = in.readShort();
                                // A new array is needed after each handoff because the prebuffer
                                // or queue keeps the reference.
                                if (have == frame.length) { fromZello(frame); frame = new short[480]; have = 0; }
                            }
                        }
                    } catch (Exception ignored) { try { s.close(); } catch (Exception ignored2) { } }
                }, "zemla-capture");
                receiver.start();
                while (running && armed && !s.isClosed()) {
                    short[] frame = null;
                    synchronized (BridgeService.this) {
                        // Frames stay queued until txReady, so Zello PTT has 220 ms to open before
                        // audio arrives.
                        if (armed && state == 1 && SystemClock.elapsedRealtime() >= txReady) frame = outgoing.poll();
                        if (frame == null && state == 1 && SystemClock.elapsedRealtime() >= txReady) txEmptyPolls++;
                    }
                    // A zero count tells the helper there is no audio, then the loop waits 10 ms.
                    if (frame == null) { out.writeInt(0); out.flush(); Thread.sleep(10); continue; }
                    out.writeInt(frame.length); for (short sample : frame) out.writeShort(sample);
                    out.flush(); sentFrames++; txFrames++; lastInjected = SystemClock.elapsedRealtime();
                }
                // Leaving this loop (disarm, close or stop) closes the socket. While running, a
                // new connection and a fresh handshake follow.
                s.close(); receiver.join(1500);
            } catch (Exception e) {
                helper = "Lydforbindelse mangler";
            } finally {
                audioReady = helperReady = false; socket = null; disarm();
            }
            if (running) { try { Thread.sleep(1500); } catch (InterruptedException e) { return; } }
        }
    }

    /**
     * Adds the leaf certificate to the BKS trust store under an alias derived from its encoded
     * bytes, so accepting the same certificate again overwrites the same entry. The next CONNECT
     * passes this store along.
     */
    public void acceptCertificate() throws Exception {
        X509Certificate[] chain = pendingCertificate; if (chain == null || chain.length == 0) return;
        File file = new File(getFilesDir(), "trusted.bks");
        KeyStore store = KeyStore.getInstance("BKS");
        if (file.exists()) try (FileInputStream in = new FileInputStream(file)) { store.load(in, new char[0]); }
        else store.load(null, new char[0]);
        store.setCertificateEntry("server-" + Integer.toHexString(Arrays.hashCode(
                chain[0].getEncoded())), chain[0]);
        try (FileOutputStream out = new FileOutputStream(file)) { store.store(out, new char[0]); }
        pendingCertificate = null;
    }

    /**
     * running is cleared before callbacks are removed so the ticker does not repost. Closing the
     * socket unblocks the broker thread.
     */
    @Override public void onDestroy() {
        if (journal != null) journal.close();
        if (zelloMonitor != null) zelloMonitor.close();
        unregisterReceiver(zelloMetadata);
        if (ZelloChatService.instance != null) ZelloChatService.instance.close();
        running = false; disarm(); main.removeCallbacksAndMessages(null);
        try { if (socket != null) socket.close(); } catch (Exception ignored) { }
        disconnect(); BridgeAudio.output = null; BridgeAudio.transmission = null; BridgeAudio.clear(); instance = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
