/*
 * The start command's host: runs the app under Robolectric as a phone would (through Host) and
 * reads typed commands from standard input. It does what a person on a phone can do, nothing
 * more. Started by stubs/phone; host and port come from -Dhost and -Dport.
 */
package dk.selrelin.zemlabridge.host;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class Phone {
    private Host host;

    @Test public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .putExtra("host", System.getProperty("host", "127.0.0.1"))
                .putExtra("port", Integer.parseInt(System.getProperty("port", "64738")));
        host = new Host(launch);
        System.out.println("App files: " + host.app.getFilesDir().getAbsolutePath());
        System.out.println("Commands: screen, tap LABEL, type CAPTION TEXT, pick [PATH], wait SECONDS, zello ..., mumble ..., quit");
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) { }
            lines.add("quit");
        }, "phone-input");
        reader.setDaemon(true);
        reader.start();
        try {
            while (true) {
                host.step();
                String line = lines.poll(5, TimeUnit.MILLISECONDS);
                if (line == null || line.trim().isEmpty()) continue;
                System.out.println("> " + line.trim());
                if (line.trim().equals("quit")) break;
                try { command(line.trim()); }
                catch (Exception e) { System.out.println("! " + e); }
                System.out.flush();
            }
        } finally {
            if (other != null) other.close();
            host.close();
        }
    }

    private void command(String line) throws Exception {
        String[] parts = line.split(" ", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "screen": System.out.print(screen()); break;
            case "tap": say(tap(rest)); break;
            case "type": say(type(rest)); break;
            case "pick":
                host.pick(rest.isEmpty() ? null : new File(rest));
                break;
            case "wait": host.run((long) (Double.parseDouble(rest) * 1000)); break;
            case "zello": say(zello(rest)); break;
            case "mumble": say(mumble(rest)); break;
            default: say("unknown command: " + parts[0]);
        }
    }

    /** What a person does in Zello. */
    private String zello(String rest) throws Exception {
        Zello zello = host.zello;
        String[] a = rest.split(" ", 3);
        switch (a[0]) {
            case "signin": zello.signIn(true); return null;
            case "signout": zello.signIn(false); return null;
            case "channel": zello.contact(1, a[1], Integer.parseInt(a[2]), ""); return null;
            case "user": {
                String[] more = a[2].split(" ", 2);
                zello.contact(0, a[1], Integer.parseInt(more[0]), more.length > 1 ? more[1] : "");
                return null;
            }
            case "open": zello.open(rest.substring(5)); return null;
            case "talk": zello.talk(a[1], wav(new File(a[2]))); return null;
            case "sent": return "Zello transmitted: " + zello.transmitted;
            case "post": zello.post(a[1], a[2], null); return null;
            case "photo": zello.post(a[1], "", java.nio.file.Files.readAllBytes(new File(a[2]).toPath())); return null;
            case "history": {
                StringBuilder out = new StringBuilder("Zello history of " + zello.openChannel + ":");
                if (zello.openChannel != null)
                    for (Zello.Row row : zello.rows(zello.openChannel))
                        out.append("\n  ").append(row.time).append(' ').append(row.author).append(row.own ? " (own)" : "")
                                .append(": ").append(row.body).append(row.image == null ? ""
                                        : " [image " + row.image.length + " bytes, sha1 " + sha1(row.image) + "]");
                return out.toString();
            }
            case "": {
                StringBuilder out = new StringBuilder("Zello: " + (zello.signedIn ? "signed in" : "signed out")
                        + ", open channel " + zello.openChannel + ", PTT " + (zello.pttDown ? "down" : "up"));
                synchronized (zello.contacts) {
                    for (Zello.Contact c : zello.contacts.values())
                        out.append("\n  ").append(c.type == 1 ? "channel " : "user ").append(c.name)
                                .append(c.display.isEmpty() ? "" : " (" + c.display + ")").append(" status ").append(c.status);
                }
                return out.toString();
            }
            default: return "zello: signin, signout, channel NAME STATUS, user NAME STATUS [DISPLAY], open CHANNEL, "
                    + "talk USER WAV, sent, post USER TEXT, photo USER JPEG, history";
        }
    }

    private MumbleClient other;

    /** A second Mumble user in the room, as another person at a Mumble client. */
    private String mumble(String rest) throws Exception {
        String[] a = rest.split(" ", 3);
        if (!a[0].equals("join") && other == null) return "first: mumble join NAME";
        switch (a[0]) {
            case "join":
                if (other != null) other.close();
                other = new MumbleClient(a[1], System.getProperty("host", "127.0.0.1"), Integer.parseInt(System.getProperty("port", "64738")));
                return null;
            case "say": other.session.sendChannelTextMessage(other.session.getSessionChannel().getId(), rest.substring(4), false); return null;
            case "image": {
                String png = java.util.Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(new File(a[1]).toPath()));
                other.session.sendChannelTextMessage(other.session.getSessionChannel().getId(), "<img src=\"data:image/png;base64," + png + "\"/>", false);
                return null;
            }
            case "tell": other.session.sendUserTextMessage(other.find(a[1]).getSession(), a[2]); return null;
            case "talk": {
                short[] pcm = wav(new File(a[1]));
                new Thread(() -> { try { other.talk(pcm); } catch (InterruptedException ignored) { } }, "mumble-talk").start();
                return null;
            }
            case "heard": {
                StringBuilder out = new StringBuilder("Mumble " + (other.connected ? "connected" : "not connected") + "; voice heard: " + other.heard);
                for (se.talvitec.humla.model.IMessage message : other.messages) {
                    String text = message.getMessage();
                    int image = text.indexOf("base64,");
                    if (image >= 0) {
                        String data = text.substring(image + 7, text.indexOf('"', image)).replace("%2B", "+");
                        byte[] bytes = java.util.Base64.getDecoder().decode(data);
                        text = text.substring(0, image + 7) + "… [" + bytes.length + " bytes, sha1 " + sha1(bytes) + "]";
                    }
                    out.append("\n  ").append(message.getActorName()).append(message.getTargetUsers().isEmpty() ? "" : " (private)")
                            .append(": ").append(text);
                }
                return out.toString();
            }
            case "comment": {
                se.talvitec.humla.model.IUser user = other.find(a[1]);
                if (user == null) return "no user " + a[1];
                if (user.getComment() == null) { other.session.requestComment(user.getSession()); host.run(1000); }
                return a[1] + "'s comment: " + user.getComment();
            }
            case "leave": other.close(); other = null; return null;
            default: return "mumble: join NAME, say TEXT, image PNG, tell NAME TEXT, talk WAV, heard, comment NAME, leave";
        }
    }

    static String sha1(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** 16-bit mono 48 kHz PCM from a WAV file's data chunk. */
    static short[] wav(File file) throws Exception {
        java.nio.ByteBuffer data = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath()))
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        data.position(12);
        while (data.remaining() >= 8) {
            byte[] id = new byte[4];
            data.get(id);
            int size = data.getInt();
            if (new String(id, StandardCharsets.US_ASCII).equals("data")) {
                short[] pcm = new short[Math.min(size, data.remaining()) / 2];
                data.asShortBuffer().get(pcm);
                return pcm;
            }
            data.position(data.position() + size + (size & 1));
        }
        throw new IllegalArgumentException("no data chunk in " + file);
    }

    private static void say(String text) { if (text != null) System.out.println(text); }

    private List<View> views() {
        List<View> all = new ArrayList<>();
        collect(host.activity().findViewById(android.R.id.content), all);
        return all;
    }

    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
    }

    String screen() {
        StringBuilder out = new StringBuilder("---- screen\n");
        for (View view : views()) {
            if (view.getVisibility() != View.VISIBLE || !(view instanceof TextView)) continue;
            TextView text = (TextView) view;
            if (view instanceof CheckBox)
                out.append(((CheckBox) view).isChecked() ? "[x] " : "[ ] ").append(text.getText());
            else if (view instanceof Button)
                out.append("(").append(text.getText()).append(")").append(view.isEnabled() ? "" : " disabled");
            else if (view instanceof EditText) out.append("  = ").append(field((EditText) view));
            else out.append(text.getText());
            out.append('\n');
        }
        AlertDialog dialog = host.dialog();
        if (dialog != null) {
            out.append("---- dialog\n");
            CharSequence title = org.robolectric.Shadows.shadowOf(dialog).getTitle();
            if (title != null && title.length() > 0) out.append(title).append('\n');
            CharSequence message = org.robolectric.Shadows.shadowOf(dialog).getMessage();
            if (message != null) out.append(message).append('\n');
            EditText input = dialogField(dialog);
            if (input != null) out.append("  ").append(input.getHint()).append(" = ").append(field(input)).append('\n');
            for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) out.append("(").append(button.getText()).append(") ");
            }
            out.append('\n');
        }
        Notification notification = host.notification();
        if (notification != null) {
            out.append("---- notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(": ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (notification.actions != null)
                for (Notification.Action action : notification.actions) out.append(" (").append(action.title).append(")");
            out.append('\n');
        }
        if (host.started != null) out.append("---- started elsewhere: ").append(host.started).append('\n');
        if (host.picker != null) out.append("---- document picker waits: ").append(host.picker.intent).append('\n');
        return out.toString();
    }

    private static String field(EditText field) {
        String value = field.getText().toString();
        return (field.getInputType() & 0xf0) == 0x80 ? "*".repeat(value.length()) : value;
    }

    private static EditText dialogField(AlertDialog dialog) {
        View view = org.robolectric.Shadows.shadowOf(dialog).getView();
        return view instanceof EditText ? (EditText) view : null;
    }

    private String tap(String label) throws Exception {
        AlertDialog dialog = host.dialog();
        if (dialog != null) {
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && label.contentEquals(button.getText())) { button.performClick(); host.step(); return null; }
            }
            return "a dialog is open; tap one of its buttons";
        }
        for (View view : views()) {
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
                if (!view.isEnabled()) return "\"" + label + "\" is disabled";
                view.performClick();
                host.step();
                return null;
            }
        }
        if (host.notificationAction(label)) return null;
        return "no button \"" + label + "\"";
    }

    private String type(String rest) {
        AlertDialog dialog = host.dialog();
        EditText input = dialog == null ? null : dialogField(dialog);
        if (input != null && input.getHint() != null && rest.startsWith(input.getHint() + " ")) {
            input.setText(rest.substring(input.getHint().length() + 1));
            return null;
        }
        if (input != null && input.getHint() != null && rest.equals(input.getHint().toString())) {
            input.setText("");
            return null;
        }
        List<View> views = views();
        for (int i = 0; i + 1 < views.size(); i++) {
            View caption = views.get(i), next = views.get(i + 1);
            if (caption instanceof EditText || caption instanceof Button || !(caption instanceof TextView)
                    || !(next instanceof EditText)) continue;
            String label = ((TextView) caption).getText().toString();
            if (rest.equals(label)) { ((EditText) next).setText(""); return null; }
            if (rest.startsWith(label + " ")) { ((EditText) next).setText(rest.substring(label.length() + 1)); return null; }
        }
        return "no field for \"" + rest + "\"";
    }
}
