package bmir.protocol.com.projectgoth.Roshan;

import static bmir.protocol.com.projectgoth.Roshan.Emulator.*;
import static gateway.Gateway.pk;
import static org.junit.Assert.*;

import bmir.gif.Roster;
import bmir.gif.ScrollMenu;
import bmir.gif.TagData;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Sign-in over TCP, through the login form: an unknown user (refused at 200, connection dropped)
 * and a wrong password (refused at 202) show the gateway's text; the retry signs in and the
 * contact list (group and contact packets in one stream) arrives.
 */
public class SignInTest {

    @Test
    public void refusedTriesShowTheErrorThenTheRetrySignsInAndContactsArrive() throws Exception {
        start();
        Peer.register("alice", "secret1", "61400000001");
        Peer.register("bob", "secret2", "61400000003");
        Peer alice = new Peer("alice", "secret1");
        // Bob, named Bobby, is added to alice's contacts at the gateway before the phone signs in,
        // so he arrives with the contact list.
        alice.ask(pk(405, 3, "Bobby", 12, "bob"), 402);
        alice.socket.close();

        connect();
        waitForState(43);
        choose("Login");
        login("nobody", "secret1");
        assertEquals("There is no user called nobody. Please check your username or register.", error());
        login("alice", "wrong1");
        assertEquals("The password is not correct. Please try again.", error());
        login("alice", "secret1");
        waitForState(41);
        choose("Remind me later");
        waitForState(10);
        // The group and the contact come in separate packets of one stream; the contact must carry
        // the group's id.
        TagData group = entry("Friends"), contact = entry("bob");
        assertEquals("Bobby", contact.displayName);
        assertEquals(group.groupId, contact.groupId);
    }

    /** Signs in on the login form. */
    static void login(String username, String password) throws Exception {
        waitForState(15);
        fill("Username", username);
        fill("Password", password);
        choose("Login");
    }

    /** Waits for the error box, returns its text and closes it (back to the login form). */
    static String error() throws Exception {
        waitFor("the error", new Callable<Boolean>() {
            public Boolean call() throws Exception { return canvas.getCurrentMode() == 21; }
        });
        // A paint is forced before the dialog's lines are read.
        canvas.repaint();
        canvas.serviceRepaints();
        String text = shown(canvas.errorDialog);
        command("Back");
        return text;
    }

    /** The contact list row of that group name or contact username. */
    private static TagData entry(String name) {
        for (int i = 0; i < Roster.getItemCount(); i++) {
            TagData e = Roster.getEntry(i);
            // Rows of kind 0 are groups, matched by group name; the others match by username.
            if (name.equals(e.kind == 0 ? e.groupName : e.username)) return e;
        }
        throw new AssertionError("no " + name + " in the contact list");
    }

    /** The text a message box shows, its wrapped lines joined. */
    static String shown(ScrollMenu dialog) throws Exception {
        Vector lines = (Vector) get(dialog, "items");
        StringBuffer b = new StringBuffer();
        // Wrapped lines are joined with single spaces, so whole messages can be compared as one
        // string.
        for (int i = 0; i < lines.size(); i++) b.append(i > 0 ? " " : "").append(lines.elementAt(i));
        return b.toString();
    }
}
