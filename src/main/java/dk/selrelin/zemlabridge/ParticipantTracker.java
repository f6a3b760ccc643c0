/*
 * Compares each ready membership snapshot, a map from user id to name, with the previous one and
 * reports the differences to the sink. previous holds the last snapshot and is null when there is
 * no baseline. gap() clears it, so the next ready snapshot is reported as a fresh room listing.
 */
package dk.selrelin.zemlabridge;

import java.util.Map;
import java.util.TreeMap;

// Turns successive room membership snapshots into present/joined/left/renamed
// events; an incomplete snapshot is reported as a gap.
public final class ParticipantTracker {
    public interface Sink { void event(String action, String name, String channel); }
    private final Sink sink;
    private String channel = "";
    private Map<String, String> previous;

    public ParticipantTracker(Sink sink) { this.sink = sink; }

    public synchronized void gap() {
        // A gap is reported only once per outage; while previous is null, further gaps are silent.
        if (previous != null) sink.event("gap", "", channel);
        previous = null;
    }

    public synchronized void snapshot(String room,
                                      Map<String, String> users,
                                      boolean ready) {
        if (!ready) { gap(); return; }
        if (previous == null || !channel.equals(room)) {
            // channel starts empty, so the first snapshot in a named room also emits a room event.
            if (!channel.equals(room)) sink.event("room", "", room);
            channel = room;
            for (String name : users.values()) sink.event("present", name, room);
        } else {
            // For example, previous {a=Ann, b=Bo} and users {b=Bob, c=Cy} give left Ann, then
            // joined Cy and renamed Bob in the order users iterates.
            for (String id : previous.keySet())
                if (!users.containsKey(id))
                    sink.event("left", previous.get(id), room);
            for (String id : users.keySet())
                if (!previous.containsKey(id))
                    sink.event("joined", users.get(id), room);
                else if (!users.get(id).equals(previous.get(id)))
                    sink.event("renamed", users.get(id), room);
        }
        // Copied so that later changes to the caller's map cannot alter the baseline.
        previous = new TreeMap<>(users);
    }
}
