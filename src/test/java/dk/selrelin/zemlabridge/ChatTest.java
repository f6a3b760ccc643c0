package dk.selrelin.zemlabridge;

import android.widget.CheckBox;

import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import dk.selrelin.zemlabridge.host.MumbleClient;
import dk.selrelin.zemlabridge.host.Zello;
import se.talvitec.humla.model.IMessage;
import se.talvitec.humla.model.IUser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Chat and images both ways, /who, the roster comment and the journal. */
public class ChatTest extends AppTestBase {
    private void armedWithChat(String user) {
        start();
        ((CheckBox) view("Videresend chat begge veje")).performClick();
        other = new MumbleClient(user + "-anna", "127.0.0.1", 64738);
        host.zello.contact(0, "bob", 2, "");
        host.zello.contact(0, "carol", 3, "Carol C");
        host.zello.open("Lobby");
        host.zello.post("bob", "before the bridge", null);
        ready(user);
        ((CheckBox) view("Jeg har valgt den rigtige modtager i Zello")).performClick();
        tap("Start bro");
        assertTrue(host.until(() -> ZelloChatService.status.equals("Chat aktiv: Lobby"), 10000));
    }

    private List<String> heard() {
        return other.messages.stream().map(IMessage::getMessage).collect(Collectors.toList());
    }

    private List<String> zelloRows() {
        return host.zello.rows("Lobby").stream().map(r -> r.author + ": " + r.body).collect(Collectors.toList());
    }

    private void say(String text) throws Exception {
        other.session.sendChannelTextMessage(other.session.getSessionChannel().getId(), text, false);
    }

    private IUser bridge() { return other.find(host.app.getSharedPreferences("bridge", 0).getString("user", "")); }

    @Test public void textCrossesBothWaysButNeverTwice() throws Exception {
        armedWithChat("bridge-chat");
        host.zello.post("Lobby", new Zello.Row(Zello.SELF, "own words", null, true));
        host.zello.post("bob", "hello from zello", null);
        assertTrue(host.until(() -> heard().contains("Zello: bob: hello from zello"), 8000));
        say("Zello: from elsewhere");
        say("hi from mumble");
        assertTrue(host.until(() -> zelloRows().contains(Zello.SELF + ": Mumble: " + other.session.getSessionUser().getName() + ": hi from mumble"), 8000));
        host.run(2000);
        assertEquals(1, heard().size());
        assertFalse(zelloRows().stream().anyMatch(r -> r.contains("from elsewhere")));
    }

    @Test public void imagesCrossBothWaysWithTheirBytes() throws Exception {
        armedWithChat("bridge-image");
        byte[] png = ChatImageTest.png();
        say("<img src=\"data:image/png;base64," + Base64.getEncoder().encodeToString(png) + "\"/>");
        assertTrue(host.until(() -> host.zello.rows("Lobby").stream().anyMatch(r -> r.own && r.image != null), 15000));
        assertArrayEquals(png, host.zello.rows("Lobby").stream().filter(r -> r.own && r.image != null).findFirst().get().image);

        byte[] jpeg = Base64.getDecoder().decode("/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAP//////////////////////////////////////////////////////////////////////////////////////wgALCAABAAEBAREA/8QAFBABAAAAAAAAAAAAAAAAAAAAAP/aAAgBAQABPxA=");
        host.zello.post("bob", "", jpeg);
        assertTrue(host.until(() -> heard().stream().anyMatch(m -> m.contains("<img")), 15000));
        String message = heard().stream().filter(m -> m.contains("<img")).findFirst().get();
        assertTrue(message.startsWith("Zello: bob<br/><img src=\"data:image/jpeg;base64,"));
        String data = message.substring(message.indexOf("base64,") + 7, message.lastIndexOf('"')).replace("%2B", "+");
        assertArrayEquals(jpeg, Base64.getDecoder().decode(data));
    }

    @Test public void whoAnswersPrivatelyOncePerTenSeconds() throws Exception {
        start();
        other = new MumbleClient("who-anna", "127.0.0.1", 64738);
        connect("bridge-who");
        assertTrue(host.until(() -> bridge() != null, 5000));
        other.session.sendUserTextMessage(bridge().getSession(), "/who");
        assertTrue(host.until(() -> heard().contains("The Zello participant list requires a running bridge with chat enabled."), 5000));
        stop();
        armedWithChat("bridge-who2");
        assertTrue(host.until(() -> bridge() != null, 5000));
        other.session.sendUserTextMessage(bridge().getSession(), "/who");
        other.session.sendUserTextMessage(bridge().getSession(), "/who");
        assertTrue(host.until(() -> heard().stream().anyMatch(m -> m.startsWith("Zello · Lobby<br>Connected: 2<br>• bob<br>• Carol C")), 8000));
        host.run(2000);
        assertEquals(1, heard().size());
        assertTrue(other.messages.get(0).getTargetUsers().size() == 1);
    }

    @Test public void rosterCommentIsMarkedAndKeepsTheRestAndTheJournalRecords() throws Exception {
        armedWithChat("bridge-roster");
        BridgeService.instance.HumlaSession().setUserComment(BridgeService.instance.HumlaSession().getSessionId(), "My own words");
        assertTrue(host.until(() -> comment().contains("[Zemla: zello]") && comment().contains("• Carol C<br>• bob"), 15000));
        assertTrue(comment().startsWith("My own words<br>"));
        tap("Stop bro");
        assertTrue(host.until(() -> comment().contains("the participant list is not updating"), 15000));
        assertTrue(comment().startsWith("My own words<br>"));

        other.close();
        assertTrue(host.until(() -> file("participant-events.json").contains("\"action\":\"left\",\"name\":\"bridge-roster-anna\""), 5000));
        String journal = file("participant-events.json");
        assertTrue(journal.contains("\"side\":\"Mumble\",\"action\":\"present\",\"name\":\"bridge-roster-anna\""));
        assertTrue(journal.contains("\"side\":\"Zello\",\"action\":\"present\",\"name\":\"bob\""));
    }

    private String comment() {
        IUser bridge = bridge();
        if (bridge == null) return "";
        if (bridge.getComment() == null) {
            try { other.session.requestComment(bridge.getSession()); } catch (Exception ignored) { }
            host.run(300);
        }
        return bridge.getComment() == null ? "" : bridge.getComment();
    }
}
