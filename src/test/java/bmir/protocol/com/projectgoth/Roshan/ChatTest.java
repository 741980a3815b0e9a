package bmir.protocol.com.projectgoth.Roshan;

import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.active;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.dialog;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.form;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.idle;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.menu;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.row;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.select;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.waitFor;
import static bmir.protocol.com.projectgoth.Roshan.Emulator.get;
import static gateway.Gateway.pk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bmir.gif.ChatItem;
import bmir.gif.IconGrid;
import bmir.gif.Packet;
import bmir.gif.Roster;

import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Private chat with emoticons, group chat, chat rooms. One sign-in, name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    /**
     * Shared by all tests, which run in name order and build on each other: the lobby made in
     * roomsListedSearchedJoinedCreatedMutedAndKicked is joined in
     * roomsRefuseAnEmptySearchAShortNameAndANonOwnersKick, and roomListWhenEmptyOpensOnMoreRooms
     * runs before any room exists.
     */
    static Emulator.Peer amy, cat, dan;

    /** bob has amy, cat and dan as contacts, all three online and seeing him. */
    @BeforeClass
    public static void signIn() throws Exception {
        Emulator.start();
        for (String user : new String[] { "bob", "amy", "cat", "dan" }) Emulator.Peer.register(user, "secret", "+60123456789");
        amy = new Emulator.Peer("amy", "secret");
        cat = new Emulator.Peer("cat", "secret");
        dan = new Emulator.Peer("dan", "secret");
        Emulator.Peer bob = new Emulator.Peer("bob", "secret");
        for (Emulator.Peer p : new Emulator.Peer[] { amy, cat, dan }) {
            // Set up over the peers' own sockets before the client signs in, so the list already
            // holds all three.
            bob.ask(pk(405, 12, p == amy ? "amy" : p == cat ? "cat" : "dan"), 402);
            p.ask(pk(413, 1, "bob", 2, (byte) 0), 1);
        }
        bob.socket.close();
        Emulator.signIn("bob", "secret");
        form(41);
        Emulator.choose("Remind me later");
        // Waits for the list to show all three, so no test starts before the contacts arrive.
        waitFor("contacts", "Friends[amy:1, cat:1, dan:1]");
    }

    /** Private chat: send and receive, emoticons fetched and cached, Insert Emoticon, switch, close. */
    @Test
    public void chatPrivatelyWithEmoticons() throws Exception {
        row("amy");
        Emulator.press(Canvas.FIRE);
        write("hello :)");
        assertEquals("hello :)", text(amy.next(500)));
        amy.send(pk(500, 1, (byte) 1, 2, "amy", 3, (byte) 1, 4, "bob", 6, (short) 1, 8, "hi bob ;)"));
        shows("bob: hello :)amy: hi bob ;)");
        // Both emoticons were drawn, so their pictures were fetched and cached, also in a record store.
        Emulator.waitFor("emoticons", () -> IconGrid.getEntry(":)") != null && IconGrid.getEntry(";)") != null);
        assertEquals(144, IconGrid.getEntry(";)").pixels.length);
        // The record store is named after the emoticon text.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains(";)"));
        Emulator.command("Write");
        Emulator.command("Insert Emoticon");
        // Waits until every name in IconGrid.names has a picture before moving in the grid.
        Emulator.waitFor("all emoticons", () -> IconGrid.names.stream().allMatch(name -> IconGrid.getEntry(name.toString()) != null));
        Emulator.press(Canvas.RIGHT);
        Emulator.command("Insert");
        // The box holds the emoticon and a space; the message amy receives comes without the
        // space.
        assertEquals(":( ", textBox().getString());
        Emulator.command("Send");
        assertEquals(":(", text(amy.next(500)));
        cat.send(pk(500, 1, (byte) 1, 2, "cat", 3, (byte) 1, 4, "bob", 6, (short) 1, 8, "psst"));
        Emulator.waitFor("cat's chat", () -> chats().equals("[amy, cat]"));
        // cat's chat opened as a second tab; RIGHT goes to it and LEFT back to amy's.
        Emulator.press(Canvas.RIGHT);
        shows("cat: psst");
        Emulator.press(Canvas.LEFT);
        shows("bob: hello :)amy: hi bob ;)bob: :(");
        menu("Close Chat");
        // cat's chat is left open; later tests start with it in the list.
        assertEquals("[cat]", chats());
        friends();
    }

    /** Private chat, a message the gateway refuses (amy blocked bob) shows as an error line. */
    @Test
    public void chatRefusedMessageShowsAsAnError() throws Exception {
        row("amy");
        Emulator.press(Canvas.FIRE);
        amy.ask(pk(417, 1, "bob", 2, (byte) 2), 1);
        // While amy is hidden her row moves to the end of the list.
        waitFor("amy hidden", "Friends[cat:1, dan:1, amy:99]");
        write("still there?");
        shows("bob: still there?Error: amy is not accepting your messages.");
        // amy is shown to bob again so the later tests find her online.
        amy.ask(pk(417, 1, "bob", 2, (byte) 1), 1);
        waitFor("amy back", "Friends[amy:1, cat:1, dan:1]");
        friends();
    }

    /** Private chat, an emoticon list with a double space (an empty name): a message is still sent and shown. */
    @Test
    public void chatSendsDespiteTwoSpacesInTheEmoticonList() throws Exception {
        String names = String.join(" ", IconGrid.names), extra = String.join(" ", IconGrid.extraNames);
        // Doubling each space puts empty names into the list.
        ChatCanvas.parseWordLists(names.replace(" ", "  "), extra);
        row("cat");
        Emulator.press(Canvas.FIRE);
        write("hi :)");
        // Restored right after sending and before the asserts, so a failed assert cannot leave the
        // doubled list to later tests.
        ChatCanvas.parseWordLists(names, extra);
        assertEquals("hi :)", text(cat.next(500)));
        shows("bob: hi :)");
        menu("Close Chat");
        friends();
    }

    /** Private chat, a word as wide as a line, then one wider than a line: the message is sent and shown, wrapped. */
    @Test
    public void chatWrapsLongWords() throws Exception {
        // The loop below builds the longest run of i that still fits wrapWidth; twice that run is
        // wider than a line.
        String word = "";
        while (ChatCanvas.smallFont.stringWidth(word + "i") <= (Integer) get(ChatItem.class, "wrapWidth")) word += "i";
        row("dan");
        Emulator.press(Canvas.FIRE);
        write(word + " " + word + word);
        shows("bob: " + word + " " + word + word);
        assertEquals(word + " " + word + word, text(dan.next(500)));
        menu("Close Chat");
        friends();
    }

    /** A private chat becomes a group chat by inviting cat; bob writes to both, then leaves. */
    @Test
    public void groupChatByInvitingIntoAPrivateChat() throws Exception {
        row("amy");
        Emulator.press(Canvas.FIRE);
        menu("Invite User");
        select("cat");
        // The chat counts as a group chat once its room type is 2.
        Emulator.waitFor("group chat", () -> open().getRoomType() == 2);
        String chat = open().getRoomId();
        assertTrue(text(cat.next(500)).startsWith("bob invited cat. In this chat: bob, amy, cat."));
        write("hi both");
        assertEquals("hi both", text(cat.next(500)));
        // amy's copy carries the group chat's room id in record 4, so she got it inside that chat.
        assertEquals(chat, amy.next(500).getRecordString((short) 4));
        menu("Close Chat");
        // Closing the chat must take bob out of the gateway's members.
        gateway("left", "chats", chat, "members", "[amy, cat]");
        Emulator.waitFor("the chat closed", () -> !chats().contains(chat));
        friends();
    }

    /** Group chat, inviting a contact who went offline after the list was shown: the gateway says so. */
    @Test
    public void groupChatInviteToAContactGoneOffline() throws Exception {
        row("dan");
        Emulator.press(Canvas.FIRE);
        menu("Invite User");
        // dan drops offline while the invite list still shows him.
        dan.socket.close();
        Emulator.waitFor("dan offline", () -> ContactsTest.rows().contains("dan:99"));
        select("dan");
        assertEquals("dan is not online.", dialog());
        while (Emulator.canvas.getCurrentMode() != 0) Emulator.command("Back");
        friends();
    }

    /** Chat rooms, no room yet: the room list opens on More Rooms, not on the separator before it. */
    @Test
    public void roomListWhenEmptyOpensOnMoreRooms() throws Exception {
        rooms();
        assertEquals("More Rooms", active().getItemLabel(active().getSelectedIndex()));
        while (Emulator.canvas.getCurrentMode() != 0) Emulator.command("Back");
    }

    /** Chat rooms: list and search rooms, join one and list its users, leave; create one, mute and kick. */
    @Test
    public void roomsListedSearchedJoinedCreatedMutedAndKicked() throws Exception {
        cat.send(pk(705, 1, "lobby"));
        // Waits until the gateway holds the lobby with cat as owner, before the list is read.
        gateway("lobby made", "rooms", "lobby", "owner", "cat");
        rooms();
        assertEquals("lobby", active().getItemLabel(0));
        select("Search");
        form(34);
        Emulator.fill("Room Name", "lob");
        Emulator.choose("Search");
        Emulator.waitFor("results", () -> active() != null && "Chat Rooms (1/1)".equals(active().title));
        select("lobby");
        shows("lobby: Welcome to lobby. Here: cat.");
        menu("View User's Profile");
        // The user list is filled in after it opens, so both rows are waited for.
        Emulator.waitFor("room users", () -> Emulator.canvas.getCurrentMode() == 33 && active().getItemCount() == 2);
        assertEquals("cat (Admin)", active().getItemLabel(0) + " " + active().getItemDetail(0));
        assertEquals("bob", active().getItemLabel(1));
        Emulator.command("Back");
        select("Leave Room");
        gateway("left lobby", "rooms", "lobby", "members", "[cat]");
        idle();
        assertEquals(false, chats().contains("lobby"));
        rooms();
        select("Create Room");
        form(11);
        Emulator.fill("New room name", "bobroom");
        Emulator.choose("Create");
        shows("bobroom: Welcome to bobroom. Nobody else is here yet.");
        cat.send(pk(703, 1, "bobroom"));
        shows("bobroom: Welcome to bobroom. Nobody else is here yet.bobroom: cat has entered.");
        menu("Mute User");
        select("cat");
        gateway("cat muted", "rooms", "bobroom", "muted", "[cat]");
        menu("Mute User");
        // The mute mark of row 1 arrives after the list, so it is waited for too.
        Emulator.waitFor("room users", () -> Emulator.canvas.getCurrentMode() == 42 && active().getItemCount() == 2
                && active().getItemDetail(1) != null);
        assertEquals("cat (Un-mute)", active().getItemLabel(1) + " " + active().getItemDetail(1));
        select("cat");
        gateway("cat may speak", "rooms", "bobroom", "muted", "[]");
        menu("Kick User");
        select("cat");
        gateway("cat kicked", "rooms", "bobroom", "members", "[bob]");
        // cat gets other room messages first; they are skipped until the kick notice.
        String said;
        while (!(said = text(cat.next(500))).startsWith("You have been kicked")) continue;
        assertEquals("You have been kicked out of bobroom by bob.", said);
        shows("bobroom: cat has been kicked out by bob.");
        friends();
    }

    /** Chat rooms, entries refused: an empty search, a too short room name, a kick by a non-owner. */
    @Test
    public void roomsRefuseAnEmptySearchAShortNameAndANonOwnersKick() throws Exception {
        rooms();
        select("Search");
        form(34);
        Emulator.choose("Search");
        assertEquals("Room Name is required.", dialog());
        Emulator.command("Back");
        Emulator.command("Back");
        select("Create Room");
        form(11);
        Emulator.fill("New room name", "ab");
        Emulator.choose("Create");
        assertEquals("A room name has 3 to 30 characters.", dialog());
        Emulator.command("Back");
        Emulator.command("Back");
        select("lobby");
        // The lobby from the earlier test still exists; bob joins it as a non-owner.
        shows("lobby: Welcome to lobby.");
        menu("Kick User");
        select("cat");
        assertEquals("Only the owner of lobby can do that.", dialog());
        while (Emulator.canvas.getCurrentMode() != 0) Emulator.command("Back");
        menu("Leave Room");
        friends();
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the room list from the "Chat Rooms" row at the top of the contact list. */
    private static void rooms() throws Exception {
        idle();
        friends();
        while (Roster.getSelectedIndex() != 0) Emulator.press(Canvas.UP);
        // The Chat Rooms row is at index 0.
        Emulator.press(Canvas.FIRE);
        Emulator.waitFor("room list", () -> Emulator.canvas.getCurrentMode() == 7);
    }

    /** Write, type the text, Send. */
    private static void write(String text) throws Exception {
        Emulator.command("Write");
        textBox().setString(text);
        Emulator.command("Send");
    }

    /** The text box, once it shows. */
    private static TextBox textBox() throws Exception {
        Emulator.waitFor("the text box", () -> Emulator.current() instanceof TextBox);
        return (TextBox) Emulator.current();
    }

    private static String text(Packet message) {
        return message.getRecordString((short) 8);
    }

    private static ChatItem open() {
        return Emulator.canvas.contactList.getItem(Emulator.canvas.contactList.getSelectedIndex());
    }

    /** The open chat as read on screen: its lines joined, colour and emoticon marks taken out. */
    private static String shown() throws Exception {
        StringBuilder b = new StringBuilder();
        Vector lines = (Vector) get(open(), "lines");
        synchronized (lines) { // as addMessage holds it while it adds lines
            for (Object line : lines) b.append(line);
        }
        // Removes ¤n¤ runs, lone ¤ and ± so text compares as read.
        return b.toString().replaceAll("¤[0-9]*¤|¤|±", "");
    }

    private static void shows(String text) throws Exception {
        try {
            Emulator.waitFor(text, () -> ChatCanvas.screenState == 6 && shown().contains(text));
        } catch (AssertionError e) {
            // On timeout the compare shows the text that was there instead.
            assertEquals(text, shown());
        }
    }

    /** The open chats by contact name or room. */
    private static String chats() throws Exception {
        Vector<String> names = new Vector<String>();
        // A room has no contact name, so its room id stands for it.
        for (Object c : (Vector) get(Emulator.canvas.contactList, "items"))
            names.add(((ChatItem) c).getName() != null ? ((ChatItem) c).getName() : ((ChatItem) c).getRoomId());
        return names.toString();
    }

    /** Back to the Friends tab (the contact list). */
    private static void friends() {
        while (Emulator.canvas.contactList.getSelectedIndex() != -1) Emulator.press(Canvas.LEFT);
    }

    /** Waits until a field of a gateway room ("rooms") or group chat ("chats") reads so. */
    private static void gateway(String what, String map, String name, String field, String value) throws Exception {
        Emulator.waitFor(what, () -> {
            synchronized (Emulator.gateway) { // the gateway changes its state under this lock
                // A room not yet made counts as not there, and waiting goes on.
                Object room = ((Map) get(Emulator.gateway, map)).get(name);
                return room != null && String.valueOf(get(room, field)).equals(value);
            }
        });
    }
}
