package bmir.protocol.com.projectgoth.Roshan;

import static bmir.protocol.com.projectgoth.Roshan.Emulator.get;
import static gateway.Gateway.pk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bmir.gif.HtmlRenderer;
import bmir.gif.Roster;
import bmir.gif.ScrollMenu;
import bmir.gif.TagData;

import java.lang.reflect.Method;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The contact list, editing it, contact requests and blocking, presence and details.
 * One sign-in; the tests run in name order, each expecting the roster the ones before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    /**
     * Kept across tests because their sockets stay open, and later tests push presence from them.
     */
    static Emulator.Peer amy, eve;

    /**
     * Over the socket, bob makes group Work and adds amy (who accepts), cat (who never answers),
     * eve into Work (who accepts and adds bob back) and an MSN contact. On the phone he then signs
     * in with "Show offline contacts" ticked.
     */
    @BeforeClass
    public static void signIn() throws Exception {
        Emulator.start();
        for (String user : new String[] { "bob", "amy", "cat", "eve", "fay", "gus", "dan" })
            Emulator.Peer.register(user, "secret", "+60123456789");
        amy = new Emulator.Peer("amy", "secret");
        eve = new Emulator.Peer("eve", "secret");
        Emulator.Peer bob = new Emulator.Peer("bob", "secret");
        // The id of the new group Work is read from record 1 of the reply and then given as eve's
        // group.
        int work = bob.ask(pk(408, 2, "Work"), 401).getRecordInt((short) 1);
        bob.ask(pk(405, 12, "amy"), 402);
        // Each ask waits for its reply before the next step, so the gateway's state is built in
        // exactly this order.
        amy.ask(pk(413, 1, "bob", 2, (byte) 0), 1);
        bob.ask(pk(405, 12, "cat"), 402);
        bob.ask(pk(405, 12, "eve", 2, work), 402);
        eve.ask(pk(413, 1, "bob", 2, (byte) 1), 402);
        bob.ask(pk(413, 1, "eve", 2, (byte) 0), 1);
        bob.ask(pk(907, 15, "bob@msn.example", 16, "pw"), 1);
        bob.ask(pk(405, 14, "joe@msn.example"), 402);
        // bob's own socket is closed before the phone signs in as bob.
        bob.socket.close();
        Emulator.connect();
        Emulator.choose("Login");
        Emulator.waitForState(15);
        Emulator.fill("Username", "bob");
        Emulator.fill("Password", "secret");
        // Ticked so contacts at presence 99 (cat, joe, and later fay once offline) stay in the
        // rows the tests compare.
        Emulator.choose("Show offline contacts");
        Emulator.choose("Login");
        // form() rather than waitForState(), so no dialog is still over the form when Remind me
        // later is chosen.
        form(41);
        Emulator.choose("Remind me later");
        Emulator.waitForState(10);
    }

    /** Groups and contacts sorted by presence, collapse/expand, presence pushes, offline kept. */
    @Test
    public void contactListSortsByPresenceCollapsesAndKeepsOfflineContacts() throws Exception {
        // Contacts sort by presence, lowest first: amy at 1 comes before cat and joe at 99.
        assertEquals("Friends[amy:1, cat:99, joe@msn.example:99] Work[eve:1]", rows());
        row("Work");
        Emulator.press(Canvas.FIRE);
        assertTrue(entry("Work").collapsed);
        assertEquals(1, entry("eve").hidden); // hidden
        Emulator.press(Canvas.FIRE);
        assertEquals(false, entry("Work").collapsed);
        // Signing in to MSN reports joe offline; with "Show offline contacts" he stays listed.
        row("amy");
        menu("Other IM");
        select("MSN");
        select("Sign In");
        // The MSN sign-in must finish before amy's pushes, or its roster update could land between
        // them.
        Emulator.waitFor("MSN signed in", () -> ChatCanvas.msnEnabled);
        amy.send(pk(600, 1, (byte) 4));
        // amy moves to 4 but stays first, because everyone else in Friends is at 99.
        waitFor("amy away", "Friends[amy:4, cat:99, joe@msn.example:99] Work[eve:1]");
        amy.send(pk(600, 1, (byte) 1));
        waitFor("amy back", "Friends[amy:1, cat:99, joe@msn.example:99] Work[eve:1]");
    }

    /** Presence pushes re-sort amy while the cursor is on the last row, eve: it stays on eve. */
    @Test
    public void cursorStaysOnItsContactWhenPresenceReSorts() throws Exception {
        row("eve");
        amy.send(pk(600, 1, (byte) 3));
        waitFor("amy busy", "Friends[amy:3, cat:99, joe@msn.example:99] Work[eve:1]");
        amy.send(pk(600, 1, (byte) 1));
        waitFor("amy back", "Friends[amy:1, cat:99, joe@msn.example:99] Work[eve:1]");
        // The index is checked first, since the cursor may be past the last row while the list is
        // being rebuilt.
        Emulator.waitFor("the cursor on eve", () -> Roster.getSelectedIndex() < Roster.getItemCount()
            && Roster.getEntry(Roster.getSelectedIndex()) == entry("eve"));
    }

    /** Add a group, a contact into it, rename the group, move and delete the contact, delete it. */
    @Test
    public void editsAddRenameMoveAndDeleteGroupsAndContacts() throws Exception {
        row("Friends");
        menu("Add Group");
        type("Family");
        waitFor("group added", "Family[] Friends[amy:1, cat:99, joe@msn.example:99] Work[eve:1]");
        // FIRE on an empty group leaves it expanded.
        Emulator.press(Canvas.FIRE); // an empty group does not collapse: its menu's Expand is greyed
        assertEquals(false, entry("Family").collapsed);
        home();
        menu("Add Contact");
        Emulator.choose(Emulator.service);
        Emulator.fill(Emulator.service + " Username", "dan");
        Emulator.choose("Continue");
        pick("Family", "Finish");
        waitFor("dan added", "Family[dan:99] Friends[amy:1, cat:99, joe@msn.example:99] Work[eve:1]");
        row("Family");
        menu("Rename Group");
        type("Kin");
        waitFor("renamed", "Friends[amy:1, cat:99, joe@msn.example:99] Kin[dan:99] Work[eve:1]");
        row("dan");
        menu("Move to Group");
        pick("Work", "Finish");
        waitFor("moved", "Friends[amy:1, cat:99, joe@msn.example:99] Kin[] Work[eve:1, dan:99]");
        row("dan");
        menu("Delete Contact");
        Emulator.command("Continue");
        waitFor("deleted", "Friends[amy:1, cat:99, joe@msn.example:99] Kin[] Work[eve:1]");
        row("Kin");
        menu("Delete Group");
        Emulator.command("Continue");
        waitFor("group deleted", "Friends[amy:1, cat:99, joe@msn.example:99] Work[eve:1]");
        // Friends and Work remain; the contacts are amy, cat, eve and joe.
        assertEquals(2, ((java.util.List) get(account("bob"), "groups")).size());
        assertEquals(4, ((java.util.List) get(account("bob"), "contacts")).size());
    }

    /** Entries the client or the gateway refuses, each told in a dialog; nothing changes. */
    @Test
    public void editsRefusedAreToldAndChangeNothing() throws Exception {
        row("Work");
        menu("Delete Group");
        // Work still holds eve, so the client refuses to delete it.
        assertEquals("Group must be empty and must not contain hidden contacts.", dialog());
        home();
        menu("Add Group");
        type("friends");
        // "friends" differs from Friends only in case and is still refused.
        assertEquals("You already have a group called friends.", dialog());
        home();
        menu("Add Contact");
        Emulator.choose(Emulator.service);
        Emulator.choose("Continue");
        assertEquals(Emulator.service + " Username is required.", dialog());
        // Back closes the dialog and returns to the form, so the Username field can be filled.
        Emulator.command("Back");
        Emulator.fill(Emulator.service + " Username", "nobody");
        Emulator.choose("Continue");
        pick("Friends", "Finish");
        assertEquals("There is no user called nobody.", dialog());
        home();
        assertEquals("Friends[amy:1, cat:99, joe@msn.example:99] Work[eve:1]", rows());
    }

    /** A request allowed, one rejected; a user blocked from the chat menu, listed, unblocked. */
    @Test
    public void requestsAllowedOrRejectedThenAUserBlockedAndUnblocked() throws Exception {
        Emulator.Peer fay = new Emulator.Peer("fay", "secret"), gus = new Emulator.Peer("gus", "secret");
        fay.ask(pk(405, 12, "bob"), 402);
        button("Allow");
        pick("Friends", "Finish");
        // fay at 1 sorts before cat at 99.
        waitFor("fay allowed", "Friends[amy:1, fay:1, cat:99, joe@msn.example:99] Work[eve:1]");
        gus.ask(pk(405, 12, "bob"), 402);
        button("Reject");
        Emulator.waitForState(10);
        // Rejecting leaves no pending request on the gateway.
        assertEquals("[]", get(account("bob"), "requests").toString());
        assertEquals("Friends[amy:1, fay:1, cat:99, joe@msn.example:99] Work[eve:1]", rows());
        row("fay");
        Emulator.press(Canvas.FIRE);
        menu("Block User");
        Emulator.command("Continue");
        // The gateway's account is checked, not the phone, because the block list is kept there.
        gateway("fay blocked", "bob", "blocked", "[fay]");
        idle();
        // Leaves the chat that FIRE opened on fay, so row() finds the roster again.
        Emulator.press(Canvas.LEFT);
        row("amy");
        menu("Settings");
        select("Blocked Users");
        Emulator.waitFor("blocked list", () -> Emulator.canvas.getCurrentMode() == 34);
        assertEquals("fay", Emulator.canvas.currentMenu.getItemLabel(0));
        Emulator.command("Unblock");
        gateway("fay unblocked", "bob", "blocked", "[]");
        idle();
        menu("Settings");
        select("Blocked Users");
        assertEquals("Your block list is empty.", dialog());
        home();
        // Waiting for fay:99 makes the roster settle here, not during a later test.
        fay.socket.close(); // now, not when the garbage collector closes it in a later test, moving its cursor
        gus.socket.close();
        waitFor("fay offline", "fay:99");
    }

    /** bob's presence reaches a watcher; a contact's details edited; its profile opened. */
    @Test
    public void setPresenceReachesAWatcherThenDetailsAndProfile() throws Exception {
        row("eve");
        menu("Set Presence");
        select("Busy");
        idle();
        while (eve.next(404).getRecordByte((short) 2) != 3) continue; // eve sees bob busy
        row("eve");
        menu("View Details");
        Emulator.waitForState(9);
        assertEquals("eve", Emulator.canvas.currentForm.getItemValue(4)); // the service's Username
        Emulator.fill("Display Name", "");
        Emulator.choose("Update");
        assertEquals("Display Name is required.", dialog());
        Emulator.command("Back");
        Emulator.fill("Display Name", "Eve Lee");
        Emulator.choose("Update");
        waitFor("renamed", "Work[Eve Lee:1]");
        // The state is set only after the list is updated, so the roster is waited on first.
        Emulator.waitForState(10); // set after the list is updated
        row("Eve Lee");
        menu("View Profile");
        Emulator.waitForState(44);
        // The profile link uses the username eve, not the new display name.
        assertTrue(HtmlRenderer.history.lastElement().toString().endsWith("profile?u=eve"));
        menu("Close Window");
        Emulator.waitForState(10);
    }

    // ---------------------------------------------------------------- helpers (ChatTest's too)

    /** The roster as the user sees it: each group with its contacts as display name:presence. */
    static String rows() {
        // Kind 0 rows open a group, kind 1 rows add a contact, and other kinds are skipped. For
        // example, groups A with x at 1 and an empty B give "A[x:1] B[]". An empty roster gives
        // "]".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < Roster.getItemCount(); i++) {
            TagData t = Roster.getEntry(i);
            if (t.kind == 0) b.append(b.length() == 0 ? "" : "] ").append(t.groupName).append('[');
            else if (t.kind == 1) b.append(b.charAt(b.length() - 1) == '[' ? "" : ", ").append(t.displayName).append(':').append(t.presence);
        }
        return b.append(']').toString();
    }

    /** Waits until the roster shows that text (all of it, or a group of it) and no menu is open. */
    static void waitFor(String what, String roster) throws Exception {
        try {
            // contains() lets callers give one group or one contact; mode 0 means no menu or
            // dialog is open.
            Emulator.waitFor(what, () -> rows().contains(roster) && Emulator.canvas.getCurrentMode() == 0);
        } catch (AssertionError e) {
            // On timeout this fails with the expected and actual rows side by side; if they match
            // by now, the timeout is rethrown.
            assertEquals(roster, rows());
            throw e;
        }
    }

    /** Waits for the form of that state, with no dialog left over it. */
    static void form(int state) throws Exception {
        Emulator.waitFor("form " + state, () -> ChatCanvas.screenState == state && Emulator.canvas.currentForm != null
            && Emulator.canvas.currentForm.type == state && Emulator.canvas.getCurrentMode() == 0);
    }

    /**
     * Groups match by group name, contacts by display name; returns the first match, or null if
     * there is none.
     */
    static TagData entry(String name) {
        for (int i = 0; i < Roster.getItemCount(); i++)
            if (name.equals(Roster.getEntry(i).kind == 0 ? Roster.getEntry(i).groupName : Roster.getEntry(i).displayName)) return Roster.getEntry(i);
        return null;
    }

    /** Moves the roster cursor onto the group or contact of that name. */
    static void row(String name) {
        // At most 40 DOWN presses; the assertion fails if the row is still not reached.
        for (int n = 0; n < 40 && Roster.getEntry(Roster.getSelectedIndex()) != entry(name); n++) Emulator.press(Canvas.DOWN);
        assertTrue("row " + name, Roster.getEntry(Roster.getSelectedIndex()) == entry(name));
    }

    static ScrollMenu active() throws Exception {
        // getActiveMenu is not public, so it is called by reflection.
        Method m = ChatCanvas.class.getDeclaredMethod("getActiveMenu");
        m.setAccessible(true);
        return (ScrollMenu) m.invoke(Emulator.canvas);
    }

    /** Once a menu holding that label is open, moves its selection onto the item of that label and runs the command. */
    static void pick(String label, String command) throws Exception {
        Emulator.waitFor(label + " in a menu", () -> {
            ScrollMenu m = active();
            // Menus whose mode is 20 to 23 are not searched, so the wait goes on until another
            // menu is active.
            for (int i = 0; m != null && (m.mode < 20 || m.mode > 23) && i < m.getItemCount(); i++)
                if (label.equals(m.getItemLabel(i))) return true;
            return false;
        });
        ScrollMenu m = active();
        for (int n = 0; n < 40 && !label.equals(m.getItemLabel(m.getSelectedIndex())); n++) Emulator.press(Canvas.DOWN);
        assertEquals(label, m.getItemLabel(m.getSelectedIndex()));
        Emulator.command(command);
    }

    static void select(String label) throws Exception {
        pick(label, "Select");
    }

    /** The Menu soft key on the contact list or chat, then an item of that menu. */
    static void menu(String item) throws Exception {
        Emulator.command("Menu");
        select(item);
    }

    /** Types into the text box once it shows, and continues. */
    static void type(String text) throws Exception {
        Emulator.waitFor("the text box", () -> Emulator.current() instanceof TextBox);
        ((TextBox) Emulator.current()).setString(text);
        Emulator.command("Continue");
    }

    /** Presses FIRE on a button of the contact request form once it shows. */
    static void button(String label) throws Exception {
        Emulator.waitFor("contact request", () -> ChatCanvas.screenState == 8 && Emulator.canvas.alertForm != null
            && Emulator.canvas.alertForm.type == 8);
        // At most 40 DOWN presses; FIRE is pressed on whichever button is selected then.
        for (int n = 0; n < 40 && !label.equals(Emulator.canvas.alertForm.getItemLabel(Emulator.canvas.alertForm.getSelectedIndex())); n++)
            Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
    }

    /** The text of the warning or error dialog, once one shows. */
    static String dialog() throws Exception {
        Emulator.waitFor("a dialog", () -> Emulator.canvas.getCurrentMode() == 21);
        return SignInTest.shown(Emulator.canvas.errorDialog);
    }

    /** Back until the contact list shows with no menu open. */
    static void home() throws Exception {
        // At most 8 Backs and no assertion; callers check the screen afterwards.
        for (int n = 0; n < 8 && !(ChatCanvas.screenState == 10 && Emulator.canvas.getCurrentMode() == 0); n++) Emulator.command("Back");
    }

    /** Waits until no menu or dialog is open (the answer to the last request was handled). */
    static void idle() throws Exception {
        Emulator.waitFor("no menu", () -> Emulator.canvas.getCurrentMode() == 0);
    }

    /** Waits until a field of a gateway account reads so. */
    static void gateway(String what, String user, String field, String value) throws Exception {
        Emulator.waitFor(what, () -> {
            synchronized (Emulator.gateway) { // the gateway changes its state under this lock
                return get(account(user), field).toString().equals(value);
            }
        });
    }

    /**
     * Returns null for a username the gateway has no account for.
     */
    static Object account(String name) throws Exception {
        return ((Map) get(Emulator.gateway, "accounts")).get(name);
    }
}
