/*
 * Stages one image's bytes in a cache file and serves them through a content URI as the answer to
 * a GET_CONTENT request from one allowed calling package. Creating a Stage writes the file,
 * publishes it in the shared static field and enables the picker activity. Closing it clears that
 * field, revokes read grants, disables the activity and deletes the file. The activity and the
 * nested Provider both read the shared field, so only the most recently created, still-open Stage
 * is served, and the provider answers only for that Stage's exact URI.
 */
package dk.selrelin.zemlabridge;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/** Temporarily enabled picker that returns the staged relay image to Zello's GET_CONTENT request. */
public final class RelayImagePicker extends Activity {
    /**
     * Volatile because the staging code writes it while the activity and the provider, whose calls
     * can arrive on binder threads, read it.
     */
    private static volatile Stage active;

    /**
     * DONT_KILL_APP keeps the process alive while the component state changes, so the picker can
     * be found by other apps only between staging and close.
     */
    private static void setPickerEnabled(Context context, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, RelayImagePicker.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Read once into a local so the checks and the returned URI use the same Stage even if
        // close runs concurrently.
        Stage image = active;
        // getCallingPackage is null unless the activity was started for a result. When any check
        // fails, no result is set and finish returns the default RESULT_CANCELED.
        if (image != null && "com.loudtalks".equals(getCallingPackage())
                && Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()))
            setResult(RESULT_OK, new Intent().setDataAndType(image.uri, image.mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // Finishes unconditionally because the activity has no UI and only hands back a result.
        finish();
    }

    /**
     * Owns one temp file from construction until close, so it suits try-with-resources.
     */
    static final class Stage implements AutoCloseable {
        private final Context context;
        private final File file;
        private final Uri uri;
        private final String mime;
        /**
         * Set by the provider once a read descriptor has been handed out, which tells the owner
         * whether the image was actually fetched.
         */
        volatile boolean opened;

        Stage(Context context, byte[] bytes) throws IOException {
            this.context = context;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Decodes only the header. outMimeType stays null for bytes that are not a decodable
            // image, giving a null mime and the ".jpg" extension. A GIF also falls to ".jpg",
            // while PNG gives ".png".
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            mime = bounds.outMimeType;
            String extension = "image/png".equals(mime) ? ".png"
                    : "image/webp".equals(mime) ? ".webp" : ".jpg";
            file = File.createTempFile("zemla-relay-", extension, context.getCacheDir());
            uri = Uri.parse("content://" + context.getPackageName() + ".relay-image/" + file.getName());
            try {
                Files.write(file.toPath(), bytes);
                // Published before enabling the picker so the activity never starts without an
                // image to return. A newer Stage replaces this one, and then this Stage's close
                // only deletes its file.
                active = this;
                setPickerEnabled(context, true);
            } catch (IOException | RuntimeException e) {
                // If the write fails, the field still points elsewhere and close just deletes the
                // file. If enabling fails, close also clears the field and disables the picker.
                close();
                throw e;
            }
        }

        @Override
        public void close() {
            if (active == this) {
                active = null;
                context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                setPickerEnabled(context, false);
            }
            // Runs even for a Stage no longer active, so a replaced Stage still removes its own
            // file.
            file.delete();
        }
    }

    public static final class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        /**
         * Exact URI equality with the current Stage, so URIs of replaced or closed Stages resolve
         * to nothing.
         */
        private Stage match(Uri uri) {
            Stage image = active;
            return image != null && image.uri.equals(uri) ? image : null;
        }

        @Override public String getType(Uri uri) {
            Stage image = match(uri);
            return image == null ? null : image.mime;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            Stage image = match(uri);
            // Only the plain "r" mode is accepted; "rw", "w" and the like are refused like unknown
            // URIs.
            if (image == null || !"r".equals(mode)) throw new FileNotFoundException();
            ParcelFileDescriptor descriptor =
                    ParcelFileDescriptor.open(image.file, ParcelFileDescriptor.MODE_READ_ONLY);
            // Set only after the open succeeded, so a failed open does not count as fetched.
            image.opened = true;
            return descriptor;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            Stage image = match(uri);
            if (image == null) return null;
            // A null projection gets the two openable columns, which callers use for the file name
            // and size.
            String[] columns = projection == null
                    ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                    : projection;
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                // Size is read from the file at query time. Requested columns that are not
                // recognised get null values.
                if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(image.file.getName());
                else if (OpenableColumns.SIZE.equals(column)) row.add(image.file.length());
                else row.add(null);
            }
            return cursor;
        }

        /**
         * The provider is read-only, and every write operation is refused.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            throw new UnsupportedOperationException();
        }
        @Override public int delete(Uri uri, String where, String[] args) {
            throw new UnsupportedOperationException();
        }
    }
}
