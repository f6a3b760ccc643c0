/*
 * Keeps an in-memory list of participant events, loaded from a JSON file in the given directory,
 * and persists it from a background thread. event() appends and marks the list dirty, and the
 * thread polls every 500 ms; when the list is dirty, flush() rewrites the whole file. All list
 * access holds the instance lock, so appends and writes never interleave. close() only stops the
 * loop, which does one last flush on its way out.
 */
package dk.selrelin.zemlabridge;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Local file holding the last seven days of participant events.
public final class EventJournal {
    private final File file;
    private final ArrayList<JSONObject> events = new ArrayList<>();
    private volatile boolean dirty, running = true;

    public EventJournal(File directory) {
        file = new File(directory, "participant-events.json");
        try {
            JSONArray old = new JSONArray(new String(
                Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < old.length(); i++) events.add(old.getJSONObject(i));
        } catch (Exception ignored) {}
        prune();
        new Thread(() -> {
            while (running) {
                try { Thread.sleep(500); flush(); } catch (InterruptedException ignored) {}
            }
            flush();
        }, "zemla-history").start();
    }

    private String clean(String value, int max) {
        if (value == null) return "";
        String cleaned = value.replaceAll("[\\p{Cntrl}]", "");
        return cleaned.length() > max ? cleaned.substring(0, max) : cleaned;
    }

    private void prune() {
        long cutoff = System.currentTimeMillis() / 1000 - 7L * 24 * 60 * 60;
        // Times are epoch seconds, and an entry without a time reads as 0, so it is always
        // dropped. Events are only appended, so index 0 is the oldest and the size cap keeps the
        // newest 256.
        events.removeIf(event -> event.optLong("time") < cutoff);
        while (events.size() > 256) events.remove(0);
    }

    public synchronized void event(String side, String action, String name, String channel) {
        try {
            events.add(new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("time", System.currentTimeMillis() / 1000)
                .put("side", side).put("action", action).put("name", clean(name, 160))
                .put("channel", clean(channel, 1000)));
            prune(); dirty = true;
        } catch (Exception e) { Log.w("ZemlaHistory", "EVENT_APPEND_FAILED"); }
    }

    private synchronized void flush() {
        if (!dirty) return;
        try {
            byte[] data = new JSONArray(events).toString().getBytes(StandardCharsets.UTF_8);
            // Dropping the oldest entries until the JSON is at most 256 KiB bounds the file size
            // even when single events are long.
            while (data.length > 256 * 1024 && !events.isEmpty()) {
                events.remove(0); data = new JSONArray(events).toString().getBytes(StandardCharsets.UTF_8);
            }
            File temp = new File(file.getParentFile(), file.getName() + ".tmp");
            Files.write(temp.toPath(), data);
            // Writing a temp file and then replacing the target leaves the previous file intact if
            // the write fails.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            dirty = false;
        } catch (Exception e) { Log.w("ZemlaHistory", "EVENT_WRITE_FAILED"); }
    }

    public void close() { running = false; }
    /**
     * Forces a rewrite so that entries which have aged out are removed from disk as well as from
     * memory.
     */
    public synchronized void maintenance() { prune(); dirty = true; }
}
