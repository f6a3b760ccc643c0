package dk.selrelin.zemlabridge;

import android.widget.CheckBox;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Zello, the ADB start, Zello's state, the chat channel, arming. */
public class ZelloSideTest extends AppTestBase {
    @Test public void opensZelloAndStartsTheHelperByButton() {
        start();
        ((CheckBox) view("Start lydforbindelse automatisk")).performClick();
        tap("Åbn Zello");
        assertEquals("com.loudtalks", host.started.getComponent().getPackageName());
        host.run(2500);
        assertTrue(shows("Lydforbindelse mangler"));
        tap("Start lydforbindelse via ADB");
        assertTrue(host.until(() -> shows("Lydforbindelse startet fra APK via ADB") && shows("Lydforbindelse klar"), 20000));
        File files = host.app.getFilesDir();
        assertTrue(file("adb-fingerprint.txt").matches("([0-9A-F]{2}:){15}[0-9A-F]{2}"));
        assertTrue(new File(files, "adb-private.key").exists() && new File(files, "zemla-helper.dex").exists());
    }

    @Test public void helperStartsByItselfWhenAutoStartIsTicked() {
        start();
        assertTrue(dump(host.activity().findViewById(android.R.id.content)), host.until(() -> shows("Lydforbindelse klar"), 20000));
    }

    @Test public void withoutZelloOrAdbdTheScreenSaysSo() {
        start(false);
        tap("Åbn Zello");
        assertTrue(shows("Zello er ikke installeret"));
        tap("Start lydforbindelse via ADB");
        assertTrue(host.until(() -> shows("ADB-start mislykkedes: ConnectException"), 10000));
    }

    @Test public void zelloStateFollowsSignInAndTheChatChannel() {
        start();
        assertTrue(host.until(() -> file("zello-connection-state.json").contains("\"state\":\"UNKNOWN\""), 5000));
        host.zello.signIn(true);
        host.zello.open("Lobby");
        chooseChannel();
        String[][] steps = {{"signout", "OFFLINE"}, {"signin", "CHANNEL_MISSING"}, {"0", "CHANNEL_OFFLINE"},
                {"6", "CHANNEL_CONNECTING"}, {"2", "CONNECTED"}};
        for (String[] step : steps) {
            if (step[0].equals("signout")) host.zello.signIn(false);
            else if (step[0].equals("signin")) host.zello.signIn(true);
            else host.zello.contact(1, "Lobby", Integer.parseInt(step[0]), "");
            assertTrue(step[1], host.until(() -> file("zello-connection-state.json").contains("\"state\":\"" + step[1] + "\""), 5000));
        }
        assertTrue(host.until(() -> file("participant-events.json").contains("\"action\":\"connected\",\"name\":\"CONNECTED\""), 3000));
    }

    @Test public void chatChannelIsTheOneLastSeenAndCheckBoxesPersist() {
        start();
        tap("Brug senest viste Zello-kanal til chat");
        assertTrue(shows("Åbn først kanalen i Zello med chatadgang aktiv"));
        host.run(2100);
        assertTrue(shows("Chatkanal: Ikke valgt"));

        host.zello.signIn(true);
        host.zello.open("Lobby");
        ((CheckBox) view("Videresend chat begge veje")).performClick();
        chooseChannel();
        ((CheckBox) view("Start lydforbindelse automatisk")).performClick();

        stop();
        start();
        assertTrue(shows("Chatkanal: Lobby"));
        assertTrue(((CheckBox) view("Videresend chat begge veje")).isChecked());
        assertFalse(((CheckBox) view("Start lydforbindelse automatisk")).isChecked());
    }

    @Test public void armsOnlyWhenReadyAndConfirmedAndDisarmsByButtonOrNotification() throws Exception {
        start();
        assertFalse(enabled("Start bro"));
        ready("bridge-arm");
        tap("Start bro");
        assertEquals("Vælg først modtager i Zello, og bekræft valget her.", dialogText());
        answer("OK");
        assertFalse(BridgeService.instance.armed);

        ((CheckBox) view("Jeg har valgt den rigtige modtager i Zello")).performClick();
        tap("Start bro");
        assertTrue(BridgeService.instance.armed);
        assertTrue(host.until(() -> enabled("Stop bro") && !enabled("Start bro"), 5000));
        tap("Stop bro");
        assertFalse(BridgeService.instance.armed);

        assertTrue(host.until(() -> enabled("Start bro"), 5000));
        tap("Start bro");
        assertTrue(host.notificationAction("Stop"));
        assertFalse(BridgeService.instance.armed);
    }
}
