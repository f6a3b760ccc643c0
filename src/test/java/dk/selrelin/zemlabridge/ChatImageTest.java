package dk.selrelin.zemlabridge;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ChatImageTest {
    static byte[] png() throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test public void takesTheFirstImageWhoseWholeSourceIsADataUri() throws Exception {
        byte[] png = png();
        String data = "data:image/png;base64," + Base64.getEncoder().encodeToString(png);
        assertArrayEquals(png, ChatImage.fromMumble("hi <img alt='x' src=\"" + data + "\"/> <img src=\"http://a/b.png\">"));
        assertArrayEquals(png, ChatImage.fromMumble("<IMG src='" + data.replace("+", "%2B") + "'>"));
        assertNull(ChatImage.fromMumble("<img src=\"http://a/b.png\"> <img src=\"" + data + "\">"));
        assertNull(ChatImage.fromMumble("<img src=\"" + data + "#x\">"));
    }

    @Test public void refusesWhatIsNotAnImageOfAnAllowedKind() throws Exception {
        String text = Base64.getEncoder().encodeToString("not an image".getBytes("UTF-8"));
        assertNull(ChatImage.fromMumble("<img src=\"data:image/png;base64," + text + "\">"));
        assertNull(ChatImage.fromMumble("<img src=\"data:image/gif;base64," + Base64.getEncoder().encodeToString(png()) + "\">"));
        assertNull(ChatImage.fromMumble("<img src=\"data:image/png;base64,\">"));
        assertNull(ChatImage.fromMumble("<img src=\"data:image/png;base64,"
                + Base64.getEncoder().encodeToString(new byte[ChatImage.MAX_BYTES + 1]) + "\">"));
        assertNull(ChatImage.fromMumble(null));
    }
}
