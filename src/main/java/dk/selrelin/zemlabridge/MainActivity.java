/*
 * Builds the bridge's control screen in code and drives BridgeService through intents and its
 * static instance. Field values are saved to shared preferences and sent with a connect intent.
 * The arm, disarm and ADB buttons call the running service directly when one exists. While the
 * screen is resumed, a repeating task reads the service's public state every two seconds and
 * rewrites the status texts and button enablement. Certificate export and import go through
 * document pickers, whose results return to onActivityResult under two request codes.
 */
package dk.selrelin.zemlabridge;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * All views are created in onCreate, and refresh and the listeners read them, so none of these
     * may run before it.
     */
    private SharedPreferences prefs; private LinearLayout box; private TextView status, details, channelInfo, adbInfo;
    private TextView identityInfo;
    private EditText host, port, user, password; private Button arm, stop; private CheckBox confirmed;
    /**
     * Bound to the main looper so refresh can update views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() { public void run() {
        // instance is read once per pass, so every value below comes from the same service object;
        // when it is null, the disconnected state is shown.
        BridgeService s = BridgeService.instance;
        identityInfo.setText(ClientIdentity.describe(MainActivity.this));
        adbInfo.setText((s == null ? "" : s.adbStatus) + "\n"
            + ZelloChatService.status + "\nChatkanal: "
            + prefs.getString("chatChannel", "Ikke valgt"));
        if (s == null) {
            channelInfo.setText("Ikke forbundet"); status.setText("Frakoblet");
            arm.setEnabled(false); stop.setEnabled(false);
        } else {
            status.setText(s.connection + "\n" + (s.helperReady
                ? "Lydforbindelse klar" : "Lydforbindelse mangler") + "\n" + s.direction);
            // Frame counts are divided by 100 and shown as seconds, so 1234 frames display as 12.3
            // s; Locale.ROOT fixes the decimal point.
            details.setText((s.error.isEmpty() ? "" : s.error + "\n")
                + "Sendt til Zello: " + String.format(Locale.ROOT, "%.1f", s.sentFrames/100.0)
                + " s\nSendt til Mumble: " + String.format(Locale.ROOT, "%.1f", s.receivedFrames/100.0)
                + " s\nLydniveau: " + (int)s.outputLevel + " / " + (int)s.inputLevel);
            // Start is enabled only when Mumble, the audio helper, the room and Zello are all
            // ready and the bridge is not already armed. Stop is enabled only while armed.
            arm.setEnabled(s.isConnected() && s.helperReady && s.roomReady && s.zelloConnected() && !s.armed);
            stop.setEnabled(s.armed);
            if (!s.isConnected()) channelInfo.setText("Ikke forbundet");
            // Any exception from the session lookup is ignored, which leaves the previous channel
            // text on screen.
            if (s.isConnected()) try { channelInfo.setText(s.HumlaSession().getSessionChannel().getName()); } catch (Exception ignored) {}
        }
        // Reschedules itself; onPause removes the pending post, which ends the loop.
        handler.postDelayed(this, 2000);
    }};

    /**
     * Appends a caption and a single-line input to box, so the order of calls in onCreate is the
     * order on screen.
     */
    private EditText field(String label, String value, boolean secret) {
        TextView t = new TextView(this); t.setText(label); box.addView(t);
        EditText e = new EditText(this); e.setSingleLine(true); e.setText(value);
        if (secret) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); box.addView(e); return e;
    }
    private Button button(String label, Runnable action) {
        Button b = new Button(this); b.setText(label); b.setOnClickListener(v -> action.run());
        box.addView(b); return b;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); prefs = getSharedPreferences("bridge",MODE_PRIVATE);
        ScrollView scroll = new ScrollView(this); box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        int p = (int)(20*getResources().getDisplayMetrics().density); box.setPadding(p,p,p,p); scroll.addView(box); setContentView(scroll);
        TextView label = new TextView(this);
        label.setText("Zemla Bridge"); label.setTextSize(27); box.addView(label);
        TextView subtitle = new TextView(this);
        subtitle.setText("Zello ↔ Mumble\nVælg modtager i Zello, og forbind til Mumble. Broen starter først, når du selv aktiverer den.");
        box.addView(subtitle);
        // Extras on the launching intent take precedence over the saved preferences for host and
        // port.
        host = field("Mumble-server", getIntent().hasExtra("host") ? getIntent().getStringExtra("host") : prefs.getString("host",""), false);
        port = field("Port", getIntent().hasExtra("port") ? String.valueOf(getIntent().getIntExtra("port", 64738)) : prefs.getString("port","64738"), false); port.setInputType(InputType.TYPE_CLASS_NUMBER);
        user = field("Brugernavn", prefs.getString("user","zemla-bridge"), false);
        password = field("Serveradgangskode", prefs.getString("password",""), true);
        button("Forbind Mumble", this::connect);
        TextView chLabel = new TextView(this); chLabel.setText("Mumble-rum · følger faktisk placering"); box.addView(chLabel);
        channelInfo = new TextView(this); channelInfo.setTextIsSelectable(true); channelInfo.setText("Ikke forbundet"); box.addView(channelInfo);
        // Launches Zello by package name; a null launch intent means it is not installed.
        button("Åbn Zello", () -> { Intent z = getPackageManager().getLaunchIntentForPackage("com.loudtalks");
            if (z != null) startActivity(z); else status.setText("Zello er ikke installeret"); });
        confirmed = new CheckBox(this); confirmed.setText("Jeg har valgt den rigtige modtager i Zello"); box.addView(confirmed);
        // Arming is blocked with a dialog until the confirmation box is ticked. With no running
        // service, the click does nothing.
        arm = button("Start bro", () -> { BridgeService s=BridgeService.instance; if(!confirmed.isChecked()) { new android.app.AlertDialog.Builder(this).setMessage("Vælg først modtager i Zello, og bekræft valget her.").setPositiveButton("OK",null).show(); return; } if(s!=null) s.arm(); });
        stop = button("Stop bro", () -> { BridgeService s=BridgeService.instance; if(s!=null) s.disarm(); });
        // Disarms first, so forwarding stops before the service itself is stopped.
        button("Frakobl Mumble", () -> { BridgeService s=BridgeService.instance; if(s!=null) s.disarm(); stopService(new Intent(this, BridgeService.class)); });
        status = new TextView(this); status.setTextSize(18); box.addView(status);
        details = new TextView(this); box.addView(details);
        identityInfo = new TextView(this); identityInfo.setTextIsSelectable(true); box.addView(identityInfo);
        // Export asks for confirmation because the file holds the private key, then opens a
        // create-document picker whose result arrives under request code 401.
        button("Gem Mumble-certifikat", () -> new android.app.AlertDialog.Builder(this)
            .setMessage("Backupfilen indeholder din private Mumble-nøgle. Gem den et sted, du selv har adgang til.")
            .setPositiveButton("Gem backup", (d, w) -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .setType("application/x-pkcs12")
            .putExtra(Intent.EXTRA_TITLE, "zemla-bridge-identity.p12"), 401))
            .setNegativeButton("Annuller", null).show());
        button("Importer Mumble-certifikat", () -> {
            BridgeService s = BridgeService.instance;
            // Changing identity is refused while connected. onActivityResult checks again, because
            // the state can change while the picker is open.
            if (s != null && s.isConnected()) {
                new android.app.AlertDialog.Builder(this).setMessage(
                    "Frakobl Mumble før du skifter identitet.").setPositiveButton("OK", null).show();
                return;
            }
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE), 402);
        });
        button("Start lydforbindelse via ADB", () -> { BridgeService s=BridgeService.instance; if(s!=null) s.startAdb(); });
        CheckBox auto = new CheckBox(this); auto.setText("Start lydforbindelse automatisk ved åbning");
        // Auto-start of the ADB helper defaults to on; onResume reads the same key with the same
        // default.
        auto.setChecked(prefs.getBoolean("autoAdb", true));
        auto.setOnCheckedChangeListener((b,v) -> prefs.edit().putBoolean("autoAdb", v).apply());
        box.addView(auto);
        adbInfo = new TextView(this); box.addView(adbInfo);
        TextView chatInfo = new TextView(this);
        chatInfo.setText("Chat kræver Zellos kanalhistorik synlig og ulåst skærm. "
            + "Egne beskeder og videresendte præfikser ignoreres.");
        box.addView(chatInfo);
        button("Brug senest viste Zello-kanal til chat", () -> {
            String observed = ZelloChatService.observedChannel;
            // observedChannel is empty until the chat service has seen a channel, and nothing is
            // saved in that case.
            if (observed.isEmpty()) {
                status.setText("Åbn først kanalen i Zello med chatadgang aktiv");
            } else {
                prefs.edit().putString("chatChannel", observed).apply();
                // reset is called only when a chat service instance exists; the preference is
                // saved either way.
                if (ZelloChatService.instance != null) ZelloChatService.instance.reset();
            }
        });
        CheckBox chat = new CheckBox(this);
        chat.setText("Videresend chat begge veje (synlig Zello-historik)");
        chat.setChecked(prefs.getBoolean("chatEnabled", false));
        chat.setOnCheckedChangeListener((b, v) -> {
            prefs.edit().putBoolean("chatEnabled", v).apply();
            if (ZelloChatService.instance != null) ZelloChatService.instance.reset();
        });
        box.addView(chat);
        // Starts the bridge service in the foreground as soon as the screen is created; connect
        // later sends it the CONNECT action.
        startForegroundService(new Intent(this, BridgeService.class));
        // On API 33 and later, the notification permission is requested when it is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
    private void connect() {
        try {
            String h = host.getText().toString().trim(), u = user.getText().toString().trim();
            // A non-numeric port throws NumberFormatException, which is an
            // IllegalArgumentException, and its message is shown in status just like the
            // validation message.
            int p = Integer.parseInt(port.getText().toString());
            if (h.isEmpty() || u.isEmpty() || p<1 || p>65535) throw new IllegalArgumentException("Kontrollér server, port og brugernavn");
            // Settings are saved only after validation passes, so a bad entry never overwrites the
            // stored values.
            prefs.edit().putString("host",h).putString("port",String.valueOf(p)).putString("user",u).putString("password",password.getText().toString()).apply();
            // The service receives the values as extras on the CONNECT action rather than reading
            // preferences.
            Intent i = new Intent(this, BridgeService.class).setAction(BridgeService.CONNECT).putExtra("host",h).putExtra("port",p).putExtra("user",u).putExtra("password",password.getText().toString());
            startForegroundService(i);
        } catch (Exception e) { status.setText(e.getMessage()); }
    }
    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or a missing URI ends handling here for both request codes.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        try {
            if (request == 401) {
                try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    // Copies the stored identity file's bytes unchanged to the chosen document.
                    out.write(Files.readAllBytes(ClientIdentity.file(this).toPath()));
                }
                new android.app.AlertDialog.Builder(this).setMessage("Mumble-identiteten er gemt.")
                    .setPositiveButton("OK", null).show();
                return;
            }
            if (request != 402) return;
            BridgeService active = BridgeService.instance;
            if (active != null && active.isConnected()) {
                throw new IllegalStateException("Frakobl Mumble før import");
            }
            byte[] backup;
            try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                // Bound the copy so a mistaken picker selection cannot
                // consume memory.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096]; int read;
                while ((read = input.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                    // The size is checked after each chunk, so at most about 1 MiB plus one
                    // 4096-byte chunk is held before the IOException aborts. That exception is
                    // caught below and shown by class name.
                    if (buffer.size() > 1024 * 1024)
                        throw new java.io.IOException("Certifikatfilen er for stor");
                }
                backup = buffer.toByteArray();
            }
            // The password is asked for after the file is read. backup is captured by the dialog
            // callback and imported only when Importer is pressed.
            android.widget.EditText passwordInput = new android.widget.EditText(this);
            passwordInput.setSingleLine(true);
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordInput.setHint("Tom ved backup fra Zemla Bridge");
            new android.app.AlertDialog.Builder(this)
                .setTitle("Certifikatets adgangskode").setView(passwordInput)
                .setPositiveButton("Importer", (dialog, which) -> {
                    try {
                        ClientIdentity.importIdentity(this, backup,
                            passwordInput.getText().toString());
                        identityInfo.setText(ClientIdentity.describe(this));
                    } catch (Exception e) {
                        new android.app.AlertDialog.Builder(this).setMessage(
                            "Import mislykkedes. Kontrollér fil og adgangskode. "
                            + "Den eksisterende identitet er bevaret.")
                            .setPositiveButton("OK", null).show();
                    }
                }).setNegativeButton("Annuller", null).show();
        } catch (Exception e) {
            // Only the exception's class name is shown; this covers failures in export as well as
            // in reading the picked file.
            new android.app.AlertDialog.Builder(this).setMessage(
                "Certifikat kunne ikke gemmes eller læses: " + e.getClass().getSimpleName())
                .setPositiveButton("OK", null).show();
        }
    }
    /**
     * Runs refresh immediately. After two seconds it also runs once more, starting the ADB helper
     * if the service exists, the helper is not ready and auto-start is enabled.
     */
    @Override public void onResume() { super.onResume(); handler.post(refresh);
        handler.postDelayed(() -> { BridgeService s = BridgeService.instance;
            if (s != null && !s.helperReady && prefs.getBoolean("autoAdb", true)) s.startAdb(); }, 2000); }
    /**
     * Stops the refresh loop while the screen is not visible.
     */
    @Override public void onPause() { handler.removeCallbacks(refresh); super.onPause(); }
}
