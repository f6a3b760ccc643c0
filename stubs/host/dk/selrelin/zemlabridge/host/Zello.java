/*
 * Stand-in for the Zello app (package com.loudtalks), which cannot run here: installed into the
 * Robolectric host with a uid and a launcher activity, its contacts provider, the sticky APP_STATE
 * broadcast, MESSAGE_STATE around incoming transmissions and the PTT receivers. Its state is what
 * a person typed (sign-in, contacts, the open channel, posts, talking) or what the app sent.
 */
package dk.selrelin.zemlabridge.host;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.time.LocalTime;
import java.util.Base64;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import dk.selrelin.zemlabridge.RelayImagePicker;

import static org.robolectric.Shadows.shadowOf;

public final class Zello {
    public static final String PACKAGE = "com.loudtalks";
    public static final int UID = 10157;
    public static final String SELF = "zemla-tablet";
    static final Uri CONTACTS = Uri.parse("content://com.loudtalks.provider/contacts");
    static volatile Zello current;

    public static final class Contact {
        public final String name, display;
        public final int type, status;
        Contact(String name, String display, int type, int status) {
            this.name = name; this.display = display; this.type = type; this.status = status;
        }
    }

    public static final class Row {
        public final String author, body, time;
        public final byte[] image;
        public final boolean own;
        public Row(String author, String body, byte[] image, boolean own) {
            LocalTime now = LocalTime.now();
            this.author = author; this.body = body; this.image = image; this.own = own;
            time = now.getHour() + ":" + String.format("%02d", now.getMinute());
        }
    }

    final Application app;
    final Handler main = new Handler(Looper.getMainLooper());
    final Map<String, Contact> contacts = new LinkedHashMap<>();
    final Map<String, List<Row>> history = new LinkedHashMap<>();
    public volatile String openChannel;
    public volatile boolean signedIn;
    public volatile boolean pttDown;

    private Zello(Application app) { this.app = app; }

    /** Installs Zello: package, launcher activity, contacts provider, PTT receivers. */
    public static Zello install(Application app) {
        Zello zello = new Zello(app);
        current = zello;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.uid = UID;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(PACKAGE, "com.loudtalks.client.ui.Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        Robolectric.setupContentProvider(Contacts.class, "com.loudtalks.provider");
        IntentFilter ptt = new IntentFilter("com.zello.ptt.down");
        ptt.addAction("com.zello.ptt.up");
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                zello.ptt("com.zello.ptt.down".equals(intent.getAction()));
            }
        }, ptt, Context.RECEIVER_EXPORTED);
        return zello;
    }

    /** Signs in or out: the sticky APP_STATE broadcast. */
    public void signIn(boolean in) {
        signedIn = in;
        main.post(() -> app.sendStickyBroadcast(new Intent("com.loudtalks.APP_STATE")
                .putExtra("STATE_SIGNED_IN", in).putExtra("STATE_SIGNING_IN", false)
                .putExtra("STATE_SIGNING_OUT", false)));
    }

    /** Adds or changes a contact: type 0 user (status 2 Available, 3 Busy), 1 channel (2 connected, 6 connecting). */
    public void contact(int type, String name, int status, String display) {
        synchronized (contacts) { contacts.put(type + ":" + name, new Contact(name, display, type, status)); }
        main.post(() -> app.getContentResolver().notifyChange(CONTACTS, null));
    }

    /** Opens a channel's history, as the visible screen. */
    public void open(String channel) {
        synchronized (history) { history.computeIfAbsent(channel, c -> new ArrayList<>()); }
        openChannel = channel;
    }

    public void post(String channel, Row row) {
        synchronized (history) { history.computeIfAbsent(channel, c -> new ArrayList<>()).add(row); }
    }

    /** A person's post in the open channel. */
    public void post(String author, String text, byte[] image) {
        String channel = openChannel;
        if (channel == null) throw new IllegalStateException("Ingen kanal er åben i Zello");
        post(channel, new Row(author, text, image, false));
    }

    public List<Row> rows(String channel) {
        synchronized (history) { return new ArrayList<>(history.getOrDefault(channel, new ArrayList<>())); }
    }

    /** The users of the open channel that are online, by their visible names, with their presence. */
    public Map<String, String> roster() {
        Map<String, String> users = new LinkedHashMap<>();
        synchronized (contacts) {
            for (Contact contact : contacts.values())
                if (contact.type == 0 && (contact.status == 2 || contact.status == 3))
                    users.put(contact.display.isEmpty() ? contact.name : contact.display,
                            contact.status == 2 ? "Available" : "Busy");
        }
        return users;
    }

    /** What Zello sent between each PTT down and up. */
    public final List<Loudness> transmitted = new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile Loudness sending;
    private final java.util.concurrent.LinkedBlockingQueue<short[]> playback = new java.util.concurrent.LinkedBlockingQueue<>();
    private volatile String speaker;

    synchronized void ptt(boolean down) {
        if (down && !pttDown) { sending = new Loudness(); transmitted.add(sending); }
        if (!down) sending = null;
        pttDown = down;
    }

    /** The app's PCM for Zello's microphone; Zello sends it while PTT is down. */
    synchronized void microphone(short[] pcm) {
        Loudness t = sending;
        if (t != null) t.add(pcm, pcm.length);
    }

    /** A Zello user talks in the open channel: MESSAGE_STATE, then the audio plays. */
    public synchronized void talk(String user, short[] pcm) {
        speaker = user;
        messageState(true, user);
        for (int i = 0; i < pcm.length; i += 480)
            playback.add(java.util.Arrays.copyOfRange(pcm, i, i + 480));
    }

    /** The next 10 ms of what Zello plays; the end of an incoming transmission sends MESSAGE_STATE. */
    synchronized short[] captured() {
        short[] frame = playback.poll();
        if (frame != null) return frame;
        String ended = speaker;
        speaker = null;
        if (ended != null) messageState(false, ended);
        return new short[480];
    }

    private void messageState(boolean incoming, String author) {
        main.post(() -> app.sendBroadcast(new Intent("com.loudtalks.MESSAGE_STATE")
                .putExtra("MESSAGE_IN", incoming).putExtra("MESSAGE_OUT", false)
                .putExtra("CHANNEL_AUTHOR_NAME", author)));
    }

    private volatile byte[] attachment;

    /** The helper's chat requests, answered from what Zello shows. */
    JSONObject chat(JSONObject request) throws Exception {
        String channel = request.optString("channel"), open = openChannel;
        boolean visible = signedIn && open != null && open.equals(channel);
        switch (request.getString("op")) {
            case "snapshot": {
                if (!signedIn || open == null) return new JSONObject().put("ready", false).put("reason", "ingen kanal åben i Zello");
                JSONArray rows = new JSONArray();
                for (Row row : rows(open))
                    rows.put(new JSONObject().put("author", row.author).put("body", row.body).put("time", row.time)
                            .put("image", row.image != null).put("own", row.own));
                return new JSONObject().put("ready", true).put("channel", open).put("rows", rows)
                        .put("draftEmpty", attachment == null);
            }
            case "send":
                if (visible) post(channel, new Row(SELF, request.getString("text"), null, true));
                return new JSONObject().put("clicked", visible);
            case "roster": {
                Map<String, String> users = roster();
                return new JSONObject().put("ready", visible).put("channel", channel)
                        .put("users", new JSONArray(users.keySet())).put("count", users.size())
                        .put("complete", true).put("presence", new JSONObject(users));
            }
            case "photo":
                for (Row row : rows(channel))
                    if (row.image != null && row.author.equals(request.getString("author")) && row.time.equals(request.getString("time"))) {
                        String jpeg = Base64.getEncoder().encodeToString(row.image);
                        return new JSONObject().put("jpeg", jpeg.length() <= request.getInt("budget") ? jpeg : "");
                    }
                return new JSONObject().put("jpeg", "");
            case "prepare_image":
                attachment = visible ? attach() : null;
                return new JSONObject().put("ready", attachment != null);
            case "commit_image": {
                byte[] image = attachment;
                attachment = null;
                boolean posted = visible && image != null;
                if (posted) post(channel, new Row(SELF, "", image, true));
                return new JSONObject().put("clicked", posted);
            }
            case "cancel_image":
                attachment = null;
                return new JSONObject();
            default:
                return new JSONObject().put("error", "unknown op");
        }
    }

    /** Zello's attach button: GET_CONTENT for an image, answered by the app's enabled picker, read through its URI. */
    private byte[] attach() throws Exception {
        FutureTask<Uri> pick = new FutureTask<>(() -> {
            ComponentName picker = new ComponentName(app, "dk.selrelin.zemlabridge.RelayImagePicker");
            if (app.getPackageManager().getComponentEnabledSetting(picker) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                return null;
            ActivityController<RelayImagePicker> activity = Robolectric.buildActivity(RelayImagePicker.class,
                    new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").setComponent(picker));
            shadowOf(activity.get()).setCallingPackage(PACKAGE);
            activity.create();
            Intent result = shadowOf(activity.get()).getResultIntent();
            activity.destroy();
            return result == null ? null : result.getData();
        });
        main.post(pick);
        Uri uri = pick.get(10, TimeUnit.SECONDS);
        if (uri == null) return null;
        try (InputStream in = app.getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
    }

    public static final class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"name", "displayname", "type", "status"});
            Zello zello = current;
            if (zello != null) synchronized (zello.contacts) {
                for (Contact c : zello.contacts.values()) cursor.addRow(new Object[] {c.name, c.display, c.type, c.status});
            }
            cursor.setNotificationUri(getContext().getContentResolver(), CONTACTS);
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
