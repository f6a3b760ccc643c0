package dk.selrelin.zemlabridge;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dk.selrelin.zemlabridge.host.Host;

/** Runs the app as the start command does, and finds the screen's views by their text. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Host host;
    dk.selrelin.zemlabridge.host.MumbleClient other;

    Host start() { return start(true); }

    /** Starts the app on a host with or without Zello and adbd. */
    Host start(boolean device) {
        ZelloChatService.observedChannel = "";
        host = new Host(new Intent(Intent.ACTION_MAIN).putExtra("host", "127.0.0.1").putExtra("port", 64738), device);
        return host;
    }

    @After public void stop() {
        if (host != null) host.close();
        if (other != null) other.close();
    }

    View view(String text) {
        return find(host.activity().findViewById(android.R.id.content), text);
    }

    static String dump(View view) {
        String out = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out += dump(((ViewGroup) view).getChildAt(i));
        return out;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    void tap(String label) {
        view(label).performClick();
        host.step();
    }

    /** The field after its caption. */
    EditText field(String caption) {
        ViewGroup box = (ViewGroup) view(caption).getParent();
        return (EditText) box.getChildAt(box.indexOfChild(view(caption)) + 1);
    }

    boolean shows(String text) { return view(text) != null; }

    /** Taps a button of the open dialog. */
    void answer(String label) {
        android.app.AlertDialog dialog = host.dialog();
        for (int which : new int[] {-1, -2})
            if (dialog.getButton(which) != null && dialog.getButton(which).getText().toString().equals(label))
                dialog.getButton(which).performClick();
        host.step();
    }

    String dialogText() {
        android.app.AlertDialog dialog = host.dialog();
        return dialog == null ? null : String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    String file(String name) {
        try { return new String(java.nio.file.Files.readAllBytes(new java.io.File(host.app.getFilesDir(), name).toPath()), "UTF-8"); }
        catch (java.io.IOException missing) { return ""; }
    }

    /** Zello signed in with the chat channel open, chosen on the screen and connected, the helper ready, Mumble connected. */
    void ready(String user) {
        host.zello.signIn(true);
        host.zello.open("Lobby");
        connect(user);
        chooseChannel();
        host.zello.contact(1, "Lobby", 2, "");
        if (!host.until(() -> enabled("Start bro"), 20000)) throw new AssertionError("not ready: " + dump(host.activity().findViewById(android.R.id.content)));
    }

    /** Chooses the channel open in Zello as a person does: chat on while the helper looks, then the button; the chat box is left as it was. */
    void chooseChannel() {
        CheckBox chat = (CheckBox) view("Videresend chat begge veje");
        boolean wasChecked = chat.isChecked();
        if (!wasChecked) chat.performClick();
        if (!host.until(() -> ZelloChatService.observedChannel.equals(host.zello.openChannel), 20000)) throw new AssertionError("channel not seen");
        tap("Brug senest viste Zello-kanal til chat");
        if (!wasChecked) chat.performClick();
    }

    boolean enabled(String label) { return ((Button) view(label)).isEnabled(); }

    /** Waits for the identity of this test's files folder, as the screen shows it. */
    String identity() {
        String[] id = {null};
        if (!host.until(() -> {
            try {
                id[0] = ClientIdentity.fingerprint(ClientIdentity.certificate(host.app), "SHA-1");
                return shows("Mumble-id: " + id[0]);
            } catch (Exception notYet) { return false; }
        }, 30000)) throw new AssertionError("no identity");
        return id[0];
    }

    void connect(String user) {
        identity();
        field("Brugernavn").setText(user);
        tap("Forbind Mumble");
        if (!host.until(() -> shows("Mumble forbundet"), 20000)) throw new AssertionError("not connected: " + dump(host.activity().findViewById(android.R.id.content)));
    }
}
