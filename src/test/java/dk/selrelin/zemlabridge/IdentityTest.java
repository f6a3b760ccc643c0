package dk.selrelin.zemlabridge;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The client identity, its export and its import. */
public class IdentityTest extends AppTestBase {
    private File temporary(String name) throws Exception {
        File file = new File(Files.createTempDirectory("zemla").toFile(), name);
        file.deleteOnExit();
        return file;
    }

    @Test public void firstStartMakesTheIdentityAndExportWritesItsBytes() throws Exception {
        start();
        String id = identity();
        assertEquals(40, id.length());

        File saved = temporary("backup.p12");
        tap("Gem Mumble-certifikat");
        answer("Gem backup");
        host.pick(saved);
        assertArrayEquals(Files.readAllBytes(ClientIdentity.file(host.app).toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals("Mumble-identiteten er gemt.", dialogText());
        answer("OK");

        tap("Gem Mumble-certifikat");
        answer("Gem backup");
        host.pick(null);
        assertNull(host.dialog());
    }

    @Test public void importReplacesTheIdentityOnlyWithTheRightPassword() throws Exception {
        File other = temporary("other.p12");
        Process keytool = new ProcessBuilder("keytool", "-J-Dkeystore.pkcs12.legacy", "-genkeypair", "-alias", "other", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=Other", "-storetype", "PKCS12", "-keystore", other.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        start();
        String before = identity();

        tap("Importer Mumble-certifikat");
        host.pick(other);
        android.widget.EditText password = (android.widget.EditText) org.robolectric.Shadows.shadowOf(host.dialog()).getView();
        password.setText("wrong");
        answer("Importer");
        assertTrue(dialogText().startsWith("Import mislykkedes."));
        answer("OK");
        assertTrue(shows("Mumble-id: " + before));

        tap("Importer Mumble-certifikat");
        host.pick(other);
        password = (android.widget.EditText) org.robolectric.Shadows.shadowOf(host.dialog()).getView();
        password.setText("secret");
        answer("Importer");
        String after = ClientIdentity.fingerprint(ClientIdentity.certificate(host.app), "SHA-1");
        assertNotEquals(before, after);
        assertTrue(shows("Mumble-id: " + after));
        assertTrue(Arrays.stream(host.app.getFilesDir().list()).anyMatch(n -> n.startsWith("mumble-identity-before-import-")));
    }

    @Test public void importIsRefusedWhileConnectedAndAFileOverOneMebibyteFails() throws Exception {
        start();
        connect("bridge-import");
        tap("Importer Mumble-certifikat");
        assertEquals("Frakobl Mumble før du skifter identitet.", dialogText());
        assertNull(host.picker);
        answer("OK");

        tap("Frakobl Mumble");
        File big = temporary("big.p12");
        Files.write(big.toPath(), new byte[1024 * 1024 + 1]);
        tap("Importer Mumble-certifikat");
        host.pick(big);
        assertEquals("Certifikat kunne ikke gemmes eller læses: IOException", dialogText());
    }
}
