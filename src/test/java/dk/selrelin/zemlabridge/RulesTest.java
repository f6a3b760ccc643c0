package dk.selrelin.zemlabridge;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that chat, /who, the roster comment and the journal rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void chatGuardKnowsRelayedTextRepeatsAndControlCharacters() {
        assertTrue(ChatGuard.relayed("  ZELLO: bob: hi") && ChatGuard.relayed("mumble:x"));
        assertFalse(ChatGuard.relayed("zello x") || ChatGuard.relayed(null));
        ChatGuard guard = new ChatGuard();
        assertTrue(guard.first("k0"));
        assertFalse(guard.first("k0"));
        for (int i = 1; i <= 2048; i++) guard.first("k" + i);
        assertTrue(guard.first("k0"));
        assertEquals("a\tb\nc", ChatGuard.clean(" a\tb\nc\u0007 ", 10));
        assertEquals("abc", ChatGuard.clean("abcdef", 3));
        assertEquals("", ChatGuard.clean(null, 3));
    }

    @Test public void whoIsOnlyAPrivateSlashWhoFromSomeoneElse() {
        assertTrue(WhoCommand.matches(" /WHO ", false, true, 0, 0));
        assertFalse(WhoCommand.matches("/who", true, true, 0, 0));
        assertFalse(WhoCommand.matches("/who", false, false, 0, 0));
        assertFalse(WhoCommand.matches("/who", false, true, 1, 0));
        assertFalse(WhoCommand.matches("/who", false, true, 0, 1));
        assertFalse(WhoCommand.matches("/who me", false, true, 0, 0));
    }

    @Test public void rosterBodyIsEscapedSortedAndBounded() {
        assertEquals("a&amp;&lt;b&gt;&quot;&#91;x&#93;", RosterComment.escape("a&<b>\"[x]"));
        String body = RosterComment.body("Lobby", Arrays.asList("zed", "amy", "amy", " ", "<b>"), -1, false);
        assertEquals("<font color=\"#ff8800\">Zello · Lobby (3)</font><br>Partial list<br>• &lt;b&gt;<br>• amy<br>• zed", body);
        List<String> many = new ArrayList<>();
        for (int i = 0; i < 60; i++) many.add(String.format("user%02d", i));
        String long60 = RosterComment.body("Lobby", many, 60, true);
        assertTrue(long60.contains("• user49<br>… and 10 more") && !long60.contains("user50"));
    }

    @Test public void rosterMergeKeepsTheRestAndRefusesWhatItCannotPlace() {
        String block = "<font color=\"#ff8800\">[Zemla: zello]</font><br>B<br><font color=\"#ff8800\">[/Zemla: zello]</font>";
        assertEquals("Mine<br>" + block, RosterComment.merge("Mine", "B"));
        assertEquals(block, RosterComment.merge("", "B"));
        assertEquals("x" + block + "y", RosterComment.merge("x" + block.replace(">B<", ">old<") + "y", "B"));
        assertEquals("x" + block + "y", RosterComment.merge("x[Zemla: Zello-deltagere] old [/Zemla: Zello-deltagere]y", "B"));
        assertNull(RosterComment.merge("[Zemla: zello][/Zemla: zello][Zemla: Zello-deltagere]", "B"));
        assertNull(RosterComment.merge("[/Zemla: zello] [Zemla: zello]", "B"));
        assertNull(RosterComment.merge("[Zemla: zello][Zemla: zello][/Zemla: zello]", "B"));
        assertNull(RosterComment.merge(null, "B"));
        assertNull(RosterComment.merge(String.join("", Collections.nCopies(4800, "x")), "B"));
    }

    @Test public void presenceNeedsOneContactWhoseStatusAgreesWithTheLabel() {
        RosterPresence presence = new RosterPresence(Arrays.asList(
                new RosterPresence.Contact("bob", "Bobby", 2), new RosterPresence.Contact("amy", "", 3),
                new RosterPresence.Contact("kim", "Twin", 2), new RosterPresence.Contact("lea", "twin", 2),
                new RosterPresence.Contact("dup", "", 2), new RosterPresence.Contact("dup", "", 3),
                new RosterPresence.Contact("", "Nobody", 2)));
        assertEquals(RosterPresence.State.AVAILABLE, presence.resolve("bobby", "Available"));
        assertEquals(RosterPresence.State.AVAILABLE, presence.resolve("Bob", "Available"));
        assertEquals(RosterPresence.State.BUSY, presence.resolve("amy", "Busy"));
        assertEquals(RosterPresence.State.UNKNOWN, presence.resolve("amy", "Available"));
        assertEquals(RosterPresence.State.UNKNOWN, presence.resolve("Twin", "Available"));
        assertEquals(RosterPresence.State.UNKNOWN, presence.resolve("dup", "Available"));
        assertEquals(RosterPresence.State.UNKNOWN, presence.resolve("Nobody", "Available"));
        assertEquals(RosterPresence.State.UNKNOWN, presence.resolve(null, "Available"));
    }

    @Test public void trackerTurnsSnapshotsIntoEvents() {
        List<String> events = new ArrayList<>();
        ParticipantTracker tracker = new ParticipantTracker((action, name, channel) -> events.add(action + " " + name + " " + channel));
        Map<String, String> users = new TreeMap<>(Map.of("a", "Ann", "b", "Bo"));
        tracker.snapshot("Root", users, true);
        tracker.snapshot("Root", new TreeMap<>(Map.of("b", "Bob", "c", "Cy")), true);
        tracker.snapshot("Root", users, false);
        tracker.gap();
        tracker.snapshot("Root", users, true);
        tracker.snapshot("Other", users, true);
        assertEquals(Arrays.asList("room  Root", "present Ann Root", "present Bo Root", "left Ann Root", "renamed Bob Root",
                "joined Cy Root", "gap  Root", "present Ann Root", "present Bo Root", "room  Other", "present Ann Other",
                "present Bo Other"), events);
    }

    @Test public void journalPersistsSevenDaysAndTheNewest256() throws Exception {
        File folder = Files.createTempDirectory("journal").toFile();
        long now = System.currentTimeMillis() / 1000;
        JSONArray old = new JSONArray();
        old.put(new JSONObject().put("time", now - 8L * 24 * 3600).put("name", "stale"));
        for (int i = 0; i < 300; i++) old.put(new JSONObject().put("time", now - 60).put("name", "n" + i));
        Files.write(new File(folder, "participant-events.json").toPath(), old.toString().getBytes("UTF-8"));
        EventJournal journal = new EventJournal(folder);
        journal.event("Zello", "joined", "bob\u0007", "Lobby");
        journal.close();
        Thread.sleep(1500);
        JSONArray saved = new JSONArray(new String(Files.readAllBytes(new File(folder, "participant-events.json").toPath()), "UTF-8"));
        assertEquals(256, saved.length());
        assertEquals("n45", saved.getJSONObject(0).getString("name"));
        JSONObject last = saved.getJSONObject(255);
        assertEquals("Zello joined bob Lobby", last.getString("side") + " " + last.getString("action") + " "
                + last.getString("name") + " " + last.getString("channel"));
    }
}
