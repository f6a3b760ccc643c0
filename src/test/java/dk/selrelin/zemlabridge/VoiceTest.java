package dk.selrelin.zemlabridge;

import android.os.Looper;
import android.widget.CheckBox;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import dk.selrelin.zemlabridge.host.MumbleClient;
import dk.selrelin.zemlabridge.host.Loudness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice both ways, the speaker announcement, and the rules that stop the bridge. */
public class VoiceTest extends AppTestBase {
    static short[] tone(double seconds, int amplitude) {
        short[] pcm = new short[(int) (48000 * seconds)];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 48000));
        return pcm;
    }

    private BridgeService armed(String user) {
        start();
        other = new MumbleClient(user + "-listener", "127.0.0.1", 64738);
        ready(user);
        ((CheckBox) view("Jeg har valgt den rigtige modtager i Zello")).performClick();
        tap("Start bro");
        BridgeService bridge = BridgeService.instance;
        assertTrue(host.until(() -> bridge.audioReady, 5000));
        return bridge;
    }

    private long announcements(String name) {
        return other.messages.stream().filter(m -> m.getMessage().equals("Zello: " + name)).count();
    }

    @Test public void mumbleVoiceIsSentToZelloBetweenPttDownAndUp() {
        BridgeService bridge = armed("bridge-v12");
        new Thread(() -> { try { other.talk(tone(1.0, 8000)); } catch (InterruptedException ignored) { } }).start();
        assertTrue(host.until(() -> host.zello.pttDown, 5000));
        assertTrue(host.until(() -> !host.zello.pttDown, 8000));
        Loudness sent = host.zello.transmitted.get(0);
        assertEquals(1, host.zello.transmitted.size());
        assertEquals(1.0, sent.seconds, 0.25);
        assertEquals(5657, sent.level, 800);
        assertTrue(bridge.sentFrames >= 75);
        assertTrue(host.until(() -> !shows("Sendt til Zello: 0.0 s"), 3000));
    }

    @Test public void zelloVoiceIsHeardInMumble() {
        BridgeService bridge = armed("bridge-v13");
        host.zello.talk("bob", tone(1.0, 4000));
        assertTrue(host.until(() -> bridge.direction.equals("Zello → Mumble"), 5000));
        assertTrue(host.until(() -> bridge.direction.equals("Klar"), 8000));
        assertTrue(host.until(() -> !other.heard.isEmpty() && other.heard.get(0).seconds > 0.9, 3000));
        assertEquals(2828, other.heard.get(0).level, 500);
        assertTrue(bridge.receivedFrames >= 90);
        assertTrue(host.until(() -> !shows("Sendt til Mumble: 0.0 s"), 3000));
    }

    @Test public void aNewZelloSpeakerIsAnnouncedOnceInFiveSeconds() {
        BridgeService bridge = armed("bridge-v14");
        host.zello.talk("bob", tone(0.3, 4000));
        assertTrue(host.until(() -> announcements("bob") == 1, 5000));
        assertTrue(host.until(() -> bridge.direction.equals("Klar"), 5000));
        host.zello.talk("bob", tone(0.3, 4000));
        assertTrue(host.until(() -> other.heard.size() == 2, 5000));
        assertTrue(host.until(() -> bridge.direction.equals("Klar"), 5000));
        host.run(1100); // any announcement waits a second after the last one
        host.zello.talk("carol", tone(0.3, 4000));
        assertTrue(host.until(() -> announcements("carol") == 1, 5000));
        assertEquals(1, announcements("bob"));
    }

    @Test public void eightMinutesOfOneTransmissionDisarms() {
        BridgeService bridge = armed("bridge-8min");
        host.zello.talk("bob", tone(3.0, 4000));
        assertTrue(host.until(() -> bridge.direction.equals("Zello → Mumble"), 5000));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(8).plusSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bridge.armed);
        assertEquals("Maksimal sendetid på 8 minutter nået — bro stoppet", bridge.error);
    }

    @Test public void aLostHelperDisarms() {
        BridgeService bridge = armed("bridge-lost");
        host.adbd.stopHelper();
        assertTrue(host.until(() -> !bridge.armed && !bridge.helperReady, 5000));
        assertTrue(host.until(() -> !enabled("Start bro") && !enabled("Stop bro"), 3000));
    }
}
