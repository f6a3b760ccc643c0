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
        System.out.println("Commands: screen, tap LABEL, type CAPTION TEXT, pick [PATH], wait SECONDS, quit");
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
            default: say("unknown command: " + parts[0]);
        }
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
