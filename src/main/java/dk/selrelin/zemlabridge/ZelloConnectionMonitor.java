/*
 * Tracks another app's sign-in state and the status of one configured channel, and reports a
 * combined state to a Listener. Broadcasts and change notifications on the contacts cursor both
 * update fields on a private handler thread, count an event and schedule a refresh. Each refresh
 * re-queries the contacts provider, finds the channel row and hands the result to the listener on
 * that thread. Call start before anything else, and call close once after start.
 */
package dk.selrelin.zemlabridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

public final class ZelloConnectionMonitor {
    public interface Listener {
        /**
         * events is the running count of broadcasts and content changes so far, so two calls can
         * be compared to see whether anything happened in between.
         */
        void changed(ZelloConnectionState state, long events);
    }

    private final Context context;
    private final Listener listener;
    private final HandlerThread thread = new HandlerThread("zemla-zello-status");

    private Handler worker;
    private ContentObserver observer;
    /**
     * Null means the last broadcast had no signed-in extra, which resolves to UNKNOWN unless a
     * signing flag is set.
     */
    private Boolean signedIn;
    private boolean signingIn;
    private boolean signingOut;
    /**
     * Kept open so its content observer stays registered until the next refresh or close.
     */
    private Cursor cursor;
    private long events;
    private boolean closed;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            accept(intent);
        }
    };

    private final Runnable refresh = this::refreshNow;

    public ZelloConnectionMonitor(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void accept(Intent intent) {
        if (intent == null) return;
        // Extras are read on the receiving thread and only the copied values are passed to the
        // worker.
        final Boolean state = intent.hasExtra("STATE_SIGNED_IN")
                ? intent.getBooleanExtra("STATE_SIGNED_IN", false)
                : null;
        final boolean signingInNow = intent.getBooleanExtra("STATE_SIGNING_IN", false);
        final boolean signingOutNow = intent.getBooleanExtra("STATE_SIGNING_OUT", false);
        // Needs worker, so broadcasts are handled only after start has run.
        worker.post(() -> {
            if (closed) return;
            signedIn = state;
            signingIn = signingInNow;
            signingOut = signingOutNow;
            events++;
            schedule();
        });
    }

    /**
     * Each call cancels the pending refresh and reposts it, so a burst collapses into one refresh
     * 200 ms after its last event; events at 0, 100 and 150 ms give one refresh at 350 ms.
     */
    private void schedule() {
        worker.removeCallbacks(refresh);
        worker.postDelayed(refresh, 200);
    }

    public void start() {
        thread.start();
        worker = new Handler(thread.getLooper());
        // Built on worker, so onChange runs on the same thread as every other state update.
        observer = new ContentObserver(worker) {
            @Override public void onChange(boolean selfChange) {
                events++;
                schedule();
            }
        };
        Intent sticky = context.registerReceiver(receiver, new IntentFilter("com.loudtalks.APP_STATE"),
                Context.RECEIVER_EXPORTED);
        // The returned sticky broadcast, if any, gives the initial state at once; otherwise a
        // refresh runs with signedIn null and reports UNKNOWN.
        if (sticky != null) accept(sticky); else worker.post(refresh);
    }

    private void closeCursor() {
        if (cursor != null) {
            // Failures are ignored so the field is still cleared below.
            try { cursor.unregisterContentObserver(observer); cursor.close(); }
            catch (Exception ignored) {}
        }
        cursor = null;
    }

    private void refreshNow() {
        if (closed) return;
        boolean available = false;
        boolean channelFound = false;
        int channelStatus = -1;
        // Closing first keeps at most one cursor and observer registration alive.
        closeCursor();
        try {
            String channel = context.getSharedPreferences("bridge", Context.MODE_PRIVATE)
                    .getString("chatChannel", "");
            cursor = context.getContentResolver().query(
                    Uri.parse("content://com.loudtalks.provider/contacts"), null, null, null, null);
            if (cursor != null) {
                available = true;
                cursor.registerContentObserver(observer);
                int name = cursor.getColumnIndexOrThrow("name");
                int type = cursor.getColumnIndexOrThrow("type");
                int status = cursor.getColumnIndexOrThrow("status");
                while (cursor.moveToNext()) {
                    // Only the first row with type 1 and a name equal to the configured channel
                    // counts.
                    if (cursor.getInt(type) == 1 && channel.equals(cursor.getString(name))) {
                        channelFound = true;
                        channelStatus = cursor.getInt(status);
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
            available = false;
        }
        listener.changed(ZelloConnectionState.resolve(signedIn, signingIn, signingOut,
                available, channelFound, channelStatus), events);
    }

    public void close() {
        // The receiver is removed at once; the rest is posted so it runs on the thread that owns
        // the cursor, and the closed flag turns any later queued tasks into no-ops.
        context.unregisterReceiver(receiver);
        worker.post(() -> {
            closed = true;
            worker.removeCallbacks(refresh);
            closeCursor();
            thread.quitSafely();
        });
    }
}
