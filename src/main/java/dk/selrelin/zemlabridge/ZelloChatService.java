package dk.selrelin.zemlabridge;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ZelloChatService {
    public static volatile ZelloChatService instance;
    public static volatile String observedChannel = "";
    public static volatile String status = "Chat: venter på ADB-hjælper";
    private final Context context;
    private volatile Socket socket;
    private volatile boolean running = true;
    private String tail = "";
    private volatile boolean baseline;
    private long lastSend;
    private String lastChannel = "";
    private String lastDiagnostic = "";
    private final ChatGuard guard = new ChatGuard();
    private final LinkedHashMap<String, Photo> photos = new LinkedHashMap<>();
    private final ConcurrentLinkedQueue<WhoRequest> whoQueue = new ConcurrentLinkedQueue<>();
    private org.json.JSONObject rosterCache;
    private long rosterAt;
    private long rosterScans, lastRosterAttempt;
    private Cursor contactsCursor;
    private RosterPresence presenceIndex = new RosterPresence(java.util.Collections.emptyList());
    private final java.util.concurrent.atomic.AtomicLong contactsGeneration =
            new java.util.concurrent.atomic.AtomicLong(1);
    private long rosterGeneration;
    private int rosterSession = -1;
    private String rosterChannel = "";
    private int availableCount, busyCount, unknownCount;
    private static final Pattern ZELLO_TIME =
            Pattern.compile("^(\\d{1,2}):(\\d{2})(?:\\s*([AP]M))?\\b", Pattern.CASE_INSENSITIVE);
    private final android.database.ContentObserver contactsObserver =
            new android.database.ContentObserver(new Handler(android.os.Looper.getMainLooper())) {
        @Override public void onChange(boolean selfChange) {
            contactsGeneration.incrementAndGet();
        }
    };
    private final ConcurrentLinkedQueue<Pending> queue = new ConcurrentLinkedQueue<>();

    public ZelloChatService(Context c) { context = c; instance = this; }

    private void observeContacts() throws IOException {
        if (contactsCursor != null) {
            contactsCursor.unregisterContentObserver(contactsObserver);
            contactsCursor.close();
            contactsCursor = null;
        }
        try {
            contactsCursor = context.getContentResolver().query(
                    Uri.parse("content://com.loudtalks.provider/contacts"), null, null, null, null);
            if (contactsCursor == null) throw new IOException("Zello contacts unavailable");
            contactsCursor.registerContentObserver(contactsObserver);
            java.util.ArrayList<RosterPresence.Contact> contacts = new java.util.ArrayList<>();
            int nameIndex = contactsCursor.getColumnIndexOrThrow("name");
            int displayIndex = contactsCursor.getColumnIndexOrThrow("displayname");
            int typeIndex = contactsCursor.getColumnIndexOrThrow("type");
            int statusIndex = contactsCursor.getColumnIndexOrThrow("status");
            while (contactsCursor.moveToNext()) {
                if (contactsCursor.getInt(typeIndex) != 0) continue;
                contacts.add(new RosterPresence.Contact(contactsCursor.getString(nameIndex),
                        contactsCursor.getString(displayIndex), contactsCursor.getInt(statusIndex)));
            }
            presenceIndex = new RosterPresence(contacts);
        } catch (Exception e) {
            throw new IOException("Zello contact observer unavailable", e);
        }
    }

    private void closeContacts() {
        if (contactsCursor != null) {
            try {
                contactsCursor.unregisterContentObserver(contactsObserver);
                contactsCursor.close();
            } catch (Exception ignored) {
            }
        }
        contactsCursor = null;
    }

    public boolean requestWho(int actor, int session, String name) {
        if (!enabled() || whoQueue.size() >= 8) return false;
        whoQueue.add(new WhoRequest(actor, session, name));
        return true;
    }

    public void start() { new Thread(this::run, "zemla-chat").start(); }
    public void close() {
        running = false;
        whoQueue.clear();
        reset();
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        instance = null;
    }
    public boolean enabled() {
        return context.getSharedPreferences("bridge", Context.MODE_PRIVATE).getBoolean("chatEnabled", false);
    }
    public String channel() {
        return context.getSharedPreferences("bridge", Context.MODE_PRIVATE).getString("chatChannel", "");
    }
    public void invalidateRoster() { contactsGeneration.incrementAndGet(); }
    public void reset() { baseline = false; tail = ""; queue.clear(); }

    public void enqueue(String text, int room) {
        if (enabled() && queue.size() < 20) {
            queue.add(new Pending(text, null, channel(), room));
        }
    }

    public void enqueueImage(byte[] image, int room) {
        if (enabled() && queue.size() < 8) queue.add(new Pending(null, image, channel(), room));
    }

    private void diagnostic() {
        try {
            org.json.JSONObject value = new org.json.JSONObject();
            BridgeService b = BridgeService.instance;
            value.put("available", availableCount);
            value.put("busy", busyCount);
            value.put("unknown", unknownCount);
            value.put("rosterEvents", contactsGeneration.get() - 1);
            value.put("rosterScans", rosterScans);
            value.put("rosterObserver", contactsCursor != null);
            value.put("enabled", enabled());
            value.put("channel", channel());
            value.put("observed", observedChannel);
            value.put("status", status);
            value.put("queued", queue.size());
            value.put("baseline", baseline);
            value.put("armed", b != null && b.armed);
            value.put("connected", b != null && b.isConnected());
            String text = value.toString();
            if (text.equals(lastDiagnostic)) return;
            lastDiagnostic = text;
            Files.write(new File(context.getFilesDir(), "chat-state.json").toPath(),
                    text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    private org.json.JSONObject exchange(DataInputStream in, DataOutputStream out,
                                         org.json.JSONObject command) throws Exception {
        out.writeUTF(command.toString()); out.flush();
        return new org.json.JSONObject(in.readUTF());
    }

    private boolean needed() {
        BridgeService b = BridgeService.instance;
        return enabled() || (b != null && b.armed);
    }

    private void run() {
        while (running) {
            try {
                if (!needed()) {
                    status = "Chat slået fra";
                    diagnostic();
                    Thread.sleep(1000);
                    continue;
                }
                try (Socket s = new Socket()) {
                    socket = s;
                    s.connect(new InetSocketAddress("127.0.0.1", 38762), 1500);
                    s.setSoTimeout(6000);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    String token = new String(Files.readAllBytes(
                            new File(context.getFilesDir(), "helper-token").toPath()),
                            StandardCharsets.UTF_8).trim();
                    out.writeUTF(token); out.flush();
                    if (!in.readUTF().equals("ZEMLA_CHAT/1")) throw new IOException("Chat handshake");
                    observeContacts();
                    rosterGeneration = 0;
                    rosterSession = -1;
                    reset();
                    while (running && needed()) {
                        scan(in, out);
                        diagnostic();
                        Thread.sleep(500);
                    }
                }
            } catch (Exception ignored) {
                BridgeService b = BridgeService.instance;
                if (b != null) b.rosterUnavailable();
                baseline = false;
                status = "Chat: venter på ADB-chatforbindelse";
                diagnostic();
                try { Thread.sleep(1500); } catch (InterruptedException ignored2) {}
            } finally {
                closeContacts();
                socket = null;
            }
        }
    }

    private void who(DataInputStream in, DataOutputStream out) throws Exception {
        WhoRequest r = whoQueue.poll();
        if (r == null) return;
        BridgeService b = BridgeService.instance;
        if (b == null || SystemClock.elapsedRealtime() > r.expires) return;
        try {
            if (!b.zelloConnected()) {
                b.whoReply(r.actor, r.session, r.name,
                        b.zelloConnectionText() + ". The participant list is unavailable.");
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (rosterCache == null || now - rosterAt > 15000
                    || !channel().equals(rosterCache.optString("channel"))) {
                rosterCache = exchange(in, out, new org.json.JSONObject()
                        .put("op", "roster").put("channel", channel()));
                rosterAt = now;
            }
            if (!rosterCache.optBoolean("ready")) {
                b.whoReply(r.actor, r.session, r.name,
                        "The Zello participant list is currently unavailable. "
                                + "Open the selected channel history in Zello.");
                return;
            }
            org.json.JSONArray names = rosterCache.getJSONArray("users");
            StringBuilder message = new StringBuilder().append("Zello · ").append(channel()).append("\n");
            int expected = rosterCache.optInt("count", -1);
            message.append(rosterCache.optBoolean("complete")
                    ? "Connected: " : "Visible participants (partial list): ")
                    .append(expected >= 0 ? expected : names.length()).append("\n");
            int shown = 0;
            for (int i = 0; i < names.length() && shown < 50; i++, shown++) {
                String name = ChatGuard.clean(names.getString(i), 120);
                if (message.length() + name.length() > 1800) break;
                message.append("• ").append(name).append("\n");
            }
            if (shown < names.length())
                message.append("… and ").append(names.length() - shown).append(" more\n");
            message.append("Snapshot, up to 15 seconds old.");
            b.whoReply(r.actor, r.session, r.name, message.toString());
        } catch (Exception e) {
            rosterCache = null;
            b.whoReply(r.actor, r.session, r.name,
                    "The Zello participant list could not be retrieved. Please try again shortly.");
            throw e;
        }
    }

    private static boolean recentPhotoTime(String value) {
        Matcher match = ZELLO_TIME.matcher(value);
        if (!match.find()) return false;
        int hour = Integer.parseInt(match.group(1));
        int minute = Integer.parseInt(match.group(2));
        String marker = match.group(3);
        if (minute >= 60 || (marker == null ? hour >= 24 : hour < 1 || hour > 12)) return false;
        if (marker != null) hour = hour % 12 + ("PM".equalsIgnoreCase(marker) ? 12 : 0);
        LocalTime now = LocalTime.now();
        int nowMinute = now.getHour() * 60 + now.getMinute();
        int rowMinute = hour * 60 + minute;
        return Math.floorMod(nowMinute - rowMinute, 1440) <= 1;
    }

    private boolean receiveImage(DataInputStream in, DataOutputStream out, BridgeService b,
                                 Photo photo, String snapshotChannel)
            throws Exception {
        int mumbleSession = b.HumlaSession().getSessionId();
        int mumbleRoom = b.HumlaSession().getSessionChannel().getId();
        se.talvitec.humla.model.IServerSettings settings = b.HumlaSession().getServerSettings();
        if (!settings.getAllowHtml()) return true;
        int imageLimit = settings.getImageMessageLength();
        int jpegBudget = imageLimit == 0 ? 26000 : Math.min(26000, (imageLimit - 512) / 2);
        if (jpegBudget < 1024) return true;
        org.json.JSONObject reply = exchange(in, out, new org.json.JSONObject()
                .put("op", "photo").put("channel", snapshotChannel).put("author", photo.author)
                .put("time", photo.time).put("budget", jpegBudget));
        String jpeg = reply.optString("jpeg");
        if (jpeg.isEmpty()) return false;
        if (jpeg.length() <= 35000 && snapshotChannel.equals(channel()))
            b.imageFromZello(photo.displayName, jpeg, mumbleSession, mumbleRoom);
        return true;
    }

    private void sendImage(DataInputStream in, DataOutputStream out,
                           BridgeService bridge, Pending pending) throws Exception {
        int mumbleSession = bridge.HumlaSession().getSessionId();
        boolean clicked = false;
        Socket connection = socket;
        try (RelayImagePicker.Stage media = new RelayImagePicker.Stage(context, pending.image)) {
            connection.setSoTimeout(18000);
            org.json.JSONObject prepared = exchange(in, out, new org.json.JSONObject()
                    .put("op", "prepare_image").put("channel", pending.channel));
            if (!prepared.optBoolean("ready") || !media.opened
                    || !bridge.armed || !bridge.isConnected() || !bridge.zelloConnected()
                    || !enabled()) {
                if (prepared.optBoolean("ready"))
                    exchange(in, out, new org.json.JSONObject().put("op", "cancel_image"));
                return;
            }
            if (!pending.channel.equals(channel())
                    || mumbleSession != bridge.HumlaSession().getSessionId()
                    || pending.room != bridge.HumlaSession().getSessionChannel().getId()) {
                exchange(in, out, new org.json.JSONObject().put("op", "cancel_image"));
                return;
            }
            org.json.JSONObject sent = exchange(in, out, new org.json.JSONObject()
                    .put("op", "commit_image").put("channel", pending.channel));
            clicked = sent.optBoolean("clicked");
        } finally {
            connection.setSoTimeout(6000);
            Log.i("ZemlaChat", clicked ? "MUMBLE_TO_ZELLO_IMAGE_CLICKED"
                    : "MUMBLE_TO_ZELLO_IMAGE_NOT_SENT");
        }
    }

    private void scan(DataInputStream in, DataOutputStream out) throws Exception {
        BridgeService b = BridgeService.instance;
        long now = SystemClock.elapsedRealtime();
        long generation = contactsGeneration.get();
        boolean rosterActive = b != null && b.armed && b.isConnected()
                && b.zelloConnected() && baseline && observedChannel.equals(channel());
        if (rosterActive && b.rosterIdle()
                && (generation != rosterGeneration || rosterSession != b.HumlaSession().getSessionId()
                || !channel().equals(rosterChannel))
                && (lastRosterAttempt == 0 || now - lastRosterAttempt >= 2000)) {
            lastRosterAttempt = now;
            observeContacts();
            rosterCache = exchange(in, out, new org.json.JSONObject()
                    .put("op", "roster").put("channel", channel()));
            rosterAt = SystemClock.elapsedRealtime();
            rosterScans++;
            if (rosterCache.optBoolean("ready") && channel().equals(rosterCache.optString("channel"))) {
                java.util.ArrayList<String> roster = new java.util.ArrayList<>();
                org.json.JSONArray users = rosterCache.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) roster.add(users.getString(i));
                Map<String, RosterPresence.State> presence = new HashMap<>();
                org.json.JSONObject statuses = rosterCache.optJSONObject("presence");
                availableCount = busyCount = unknownCount = 0;
                for (String user : roster) {
                    RosterPresence.State state = presenceIndex.resolve(user,
                            statuses == null ? "Unknown" : statuses.optString(user, "Unknown"));
                    presence.put(user, state);
                    if (state == RosterPresence.State.AVAILABLE) availableCount++;
                    else if (state == RosterPresence.State.BUSY) busyCount++;
                    else unknownCount++;
                }
                b.participantSnapshot(channel(), roster, rosterCache.optBoolean("complete"));
                b.rosterSnapshot(channel(), RosterComment.body(channel(), roster,
                        rosterCache.optInt("count", -1), rosterCache.optBoolean("complete"),
                        presence));
                rosterGeneration = generation;
                rosterSession = b.HumlaSession().getSessionId();
                rosterChannel = channel();
            } else {
                b.rosterUnavailable();
                lastRosterAttempt = now + 8000;
            }
        }
        who(in, out);
        long monotonic = SystemClock.elapsedRealtime();
        while (!queue.isEmpty() && queue.peek().expires < monotonic) {
            queue.poll();
            Log.w("ZemlaChat", "EXPIRED_NOT_SENT");
        }
        org.json.JSONObject reply = exchange(in, out, new org.json.JSONObject().put("op", "snapshot"));
        if (!reply.optBoolean("ready")) {
            if (b != null) b.rosterUnavailable();
            rosterSession = -1;
            baseline = false;
            status = "Chat pauset: " + reply.optString("reason", "vis Zello-historik");
            return;
        }
        observedChannel = reply.getString("channel");
        boolean channelChanged = !observedChannel.equals(lastChannel);
        if (channelChanged) {
            baseline = false;
            lastChannel = observedChannel;
        }
        BridgeService bridge = BridgeService.instance;
        boolean observing = bridge != null && bridge.armed && bridge.isConnected()
                && bridge.zelloConnected() && observedChannel.equals(channel());
        boolean live = enabled() && observing;
        boolean emit = live && baseline;
        // Rows that follow the previous scan's last row are new since that scan.
        boolean afterTail = false;
        String newTail = tail;
        if (!emit) photos.clear();
        org.json.JSONArray rows = reply.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            org.json.JSONObject row = rows.getJSONObject(i);
            String originalAuthor = row.optString("author");
            String author = ChatGuard.clean(originalAuthor, 120);
            String text = ChatGuard.clean(row.optString("body"), 1000);
            String rowTime = row.optString("time");
            boolean image = row.optBoolean("image");
            String id = observedChannel + "\u0000" + author + "\u0000" + rowTime
                    + "\u0000" + text + "\u0000" + image;
            boolean isTail = id.equals(tail);
            newTail = id;
            boolean fresh = guard.first(id);
            if (emit && fresh && !row.optBoolean("own") && !author.isEmpty()
                    && !ChatGuard.relayed(text)) {
                if (image && !rowTime.isEmpty()
                        && (afterTail || i == rows.length() - 1 && recentPhotoTime(rowTime))
                        && photos.size() < 4) {
                    photos.put(id, new Photo(originalAuthor, author, rowTime));
                    Log.i("ZemlaChat", "ZELLO_IMAGE_DETECTED");
                }
                if (afterTail && !text.isEmpty()) bridge.chatFromZello(author, text);
            }
            if (isTail) afterTail = true;
        }
        tail = newTail;
        baseline = true;
        if (emit) {
            Iterator<Photo> iterator = photos.values().iterator();
            while (iterator.hasNext()) {
                Photo photo = iterator.next();
                if (photo.expires < monotonic) {
                    iterator.remove();
                    Log.w("ZemlaChat", "ZELLO_IMAGE_NOT_VISIBLE");
                } else if (receiveImage(in, out, bridge, photo, observedChannel)) {
                    iterator.remove();
                }
            }
        }
        if (!live) {
            if (!observing) {
                if (b != null) b.rosterUnavailable();
                rosterSession = -1;
            }
            status = observing ? "Participant observation active: " + channel()
                    : "Chat stoppet eller anden Zello-kanal valgt";
            queue.clear();
            return;
        }
        status = "Chat aktiv: " + channel();
        if (queue.isEmpty() || monotonic - lastSend < 1500) return;
        Pending pending = queue.peek();
        if (!pending.channel.equals(observedChannel)
                || bridge.HumlaSession().getSessionChannel().getId() != pending.room) {
            queue.poll();
            return;
        }
        if (!reply.optBoolean("draftEmpty")) {
            status = "Chat venter: bevarer Zello-kladden";
            return;
        }
        if (pending.image != null && !bridge.rosterIdle()) return;
        queue.poll();
        lastSend = monotonic;
        if (pending.image != null) {
            sendImage(in, out, bridge, pending);
            return;
        }
        org.json.JSONObject sent = exchange(in, out, new org.json.JSONObject()
                .put("op", "send").put("channel", pending.channel).put("text", pending.text));
        if (sent.optBoolean("clicked")) {
            Log.i("ZemlaChat", "MUMBLE_TO_ZELLO_CLICKED");
        } else {
            Log.w("ZemlaChat", "MUMBLE_TO_ZELLO_NOT_SENT");
        }
    }

    private static final class WhoRequest {
        final int actor, session;
        final String name;
        final long expires = SystemClock.elapsedRealtime() + 15000;
        WhoRequest(int actor, int session, String name) {
            this.actor = actor;
            this.session = session;
            this.name = name;
        }
    }

    private static final class Photo {
        final String author;
        final String displayName;
        final String time;
        final long expires = SystemClock.elapsedRealtime() + 12000;

        Photo(String author, String displayName, String time) {
            this.author = author;
            this.displayName = displayName;
            this.time = time;
        }
    }

    private static final class Pending {
        final String text; final byte[] image; final String channel; final int room;
        final long expires;
        Pending(String text, byte[] image, String channel, int room) {
            this.text = text;
            this.image = image;
            this.channel = channel;
            this.room = room;
            expires = SystemClock.elapsedRealtime() + (image == null ? 10_000 : 30_000);
        }
    }
}
