package dk.selrelin.zemlabridge;

import org.junit.Test;

import static dk.selrelin.zemlabridge.ZelloConnectionState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ZelloConnectionStateTest {
    @Test public void signOutBeatsSignInAndAnExplicitFalseBeatsMissingData() {
        assertEquals(OFFLINE, resolve(true, true, true, true, true, 2));
        assertEquals(CONNECTING, resolve(true, true, false, true, true, 2));
        assertEquals(OFFLINE, resolve(false, false, false, false, false, -1));
        assertEquals(UNKNOWN, resolve(null, false, false, true, true, 2));
        assertEquals(UNKNOWN, resolve(true, false, false, false, true, 2));
    }

    @Test public void channelStatusDecidesOnceSignedIn() {
        assertEquals(CHANNEL_MISSING, resolve(true, false, false, true, false, -1));
        assertEquals(CHANNEL_CONNECTING, resolve(true, false, false, true, true, 6));
        assertEquals(CONNECTED, resolve(true, false, false, true, true, 2));
        assertEquals(CHANNEL_OFFLINE, resolve(true, false, false, true, true, 3));
        assertTrue(CONNECTED.connected && !CHANNEL_CONNECTING.connected);
    }

    @Test public void colourTellsConnectedWaitingAndFailed() {
        assertTrue(CONNECTED.html().contains("#228833"));
        assertTrue(CHANNEL_CONNECTING.html().contains("#cc7700") && UNKNOWN.html().contains("#cc7700"));
        assertTrue(CHANNEL_OFFLINE.html().contains("#cc3333"));
    }
}
