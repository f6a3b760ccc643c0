/*
 * Stand-in for a phone's BitmapFactory header read, under Robolectric's default graphics: on
 * Android, decodeByteArray sets Options.outMimeType from the bytes (null when they are no image),
 * while Robolectric's own shadow leaves it null. This shadow runs Robolectric's decode, then sets
 * outMimeType from the format that javax.imageio reads (png → image/png, jpeg → image/jpeg).
 * Registered in robolectric.properties, so the tests and the start command both use it.
 */
package dk.selrelin.zemlabridge.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class ImageMimeShadow extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options options) {
        Bitmap bitmap = ShadowBitmapFactory.decodeByteArray(data, offset, length, options);
        if (options != null) options.outMimeType = mimeType(data, offset, length);
        return bitmap;
    }

    private static String mimeType(byte[] data, int offset, int length) {
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(data, offset, length))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            return readers.hasNext() ? "image/" + readers.next().getFormatName().toLowerCase(Locale.ROOT) : null;
        } catch (IOException unreadable) {
            return null;
        }
    }
}
