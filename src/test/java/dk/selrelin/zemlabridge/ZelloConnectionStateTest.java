package dk.selrelin.zemlabridge;

import org.junit.Test;

import static dk.selrelin.zemlabridge.ZelloConnectionState.*;
import static org.junit.Assert.assertEquals;

public class ZelloConnectionStateTest {
    @Test public void signOutBeatsSignInAndAnExplicitFalseBeatsMissingData() {
        assertEquals(OFFLINE, resolve(true, true, true, true, true, 2));
        assertEquals(CONNECTING, resolve(true, true, false, true, true, 2));
        assertEquals(OFFLINE, resolve(false, false, false, false, false, -1));
        assertEquals(UNKNOWN, resolve(null, false, false, true, true, 2));
        assertEquals(UNKNOWN, resolve(true, false, false, false, true, 2));
    }
}
