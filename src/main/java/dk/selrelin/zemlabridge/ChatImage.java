/*
 * Extracts one embedded image from chat HTML and returns its raw bytes, or null on any failure.
 * The first img tag is found, its quoted src is URL-decoded and must be a whole base64 data URI of
 * an allowed type. The bytes are then decoded, and only their header is parsed to check size,
 * dimensions and actual format.
 */
package dk.selrelin.zemlabridge;

import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Conservative transport for images between the chat APIs.  A message
 *  image is accepted only from the first Mumble HTML img tag whose source
 *  is a data URI, and is decoded/bounds-checked before it is passed on. */
final class ChatImage {
    static final int MAX_BYTES = 512 * 1024;
    private static final Pattern IMAGE = Pattern.compile(
        "(?i)<img\\b[^>]*?\\s+src\\s*=\\s*([\"'])([^<>\"']+)\\1[^>]*>");
    private static final Pattern DATA = Pattern.compile(
        "(?i)data:image/(?:jpeg|png|webp);base64,([A-Za-z0-9+/=]+)");

    static byte[] fromMumble(String html) {
        // Input longer than 2 MiB of characters is rejected before any regex runs over it.
        if (html == null || html.length() > 2 * 1024 * 1024) return null;
        Matcher img = IMAGE.matcher(html);
        if (!img.find()) return null;
        // Only a quoted src attribute holding a base64 data URI is accepted.
        Matcher data = DATA.matcher(Uri.decode(img.group(2)));
        // matches() requires the entire decoded src to be the data URI. The length cap on the
        // base64 text rejects oversized payloads before decoding allocates them.
        if (!data.matches() || data.group(1).length() > 699052)
            return null;
        try {
            byte[] bytes = Base64.getDecoder().decode(data.group(1));
            if (bytes.length == 0 || bytes.length > MAX_BYTES) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // The long cast keeps the product from overflowing int; for example, 5000 by 4000
            // gives 20,000,000 pixels and is rejected. The sniffed MIME type must also be one of
            // the three, whatever the data URI declared.
            if (bounds.outWidth < 1 || bounds.outHeight < 1
                    || (long) bounds.outWidth * bounds.outHeight > 16_000_000L
                    || (!"image/jpeg".equals(bounds.outMimeType)
                        && !"image/png".equals(bounds.outMimeType)
                        && !"image/webp".equals(bounds.outMimeType))) return null;
            return bytes;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
