package dk.selrelin.zemlabridge;

import android.content.SharedPreferences;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MumbleConnectionTest extends AppTestBase {
    @Test public void connectsWithItsIdentityAndLeavesOnDisconnect() throws Exception {
        start();
        other = new dk.selrelin.zemlabridge.host.MumbleClient("observer-1", "127.0.0.1", 64738);
        connect("bridge-1");
        assertTrue(host.until(() -> shows("Root") && file("connection-state.json").contains("\"room\":\"\",\"roomReady\":true"), 5000));
        assertEquals("bridge-1", host.app.getSharedPreferences("bridge", 0).getString("user", ""));
        assertTrue(host.until(() -> other.find("bridge-1") != null, 5000));
        assertEquals(ClientIdentity.fingerprint(ClientIdentity.certificate(host.app), "SHA-1"),
                other.session.getCertificateHash(other.find("bridge-1").getSession()));

        tap("Frakobl Mumble");
        assertNull(BridgeService.instance);
        assertTrue(host.until(() -> other.find("bridge-1") == null, 5000));
        assertTrue(host.until(() -> shows("Frakoblet"), 5000));
    }

    @Test public void badEntriesShowTheirMessageAndSaveNothing() {
        start();
        SharedPreferences prefs = host.app.getSharedPreferences("bridge", 0);
        field("Port").setText("abc");
        tap("Forbind Mumble");
        assertTrue(shows("For input string: \"abc\""));
        field("Port").setText("65536");
        tap("Forbind Mumble");
        assertTrue(shows("Kontrollér server, port og brugernavn"));
        field("Port").setText("64738");
        field("Brugernavn").setText(" ");
        tap("Forbind Mumble");
        assertTrue(shows("Kontrollér server, port og brugernavn"));
        assertFalse(prefs.contains("host") || prefs.contains("port") || prefs.contains("user"));
    }

    @Test public void refusedLoginShowsTheServersReason() {
        start();
        identity();
        field("Brugernavn").setText("bad name");
        tap("Forbind Mumble");
        assertTrue(host.until(() -> shows("Mumble afbrudt") && shows("Invalid username"), 10000));
    }

    @Test public void untrustedServerCertificateIsRefusedUntilAccepted() throws Exception {
        start();
        identity();
        field("Port").setText("64739");
        tap("Forbind Mumble");
        assertTrue(host.until(() -> shows("Mumble TLS-forbindelse mislykkedes"), 10000));
        BridgeService.instance.acceptCertificate();
        tap("Forbind Mumble");
        assertTrue(host.until(() -> shows("Mumble forbundet"), 10000));
    }
}
