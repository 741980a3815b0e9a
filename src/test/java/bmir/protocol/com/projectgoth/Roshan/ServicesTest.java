/*
 * Drives the signed-in client through other-IM setup and removal, SMS, call-through and call-back,
 * a file offer from a second user, and Exit. It checks the screens and also dave's account record
 * on the gateway, read by reflection through get and account. signIn runs once for the class and
 * leaves dave activated and on the idle screen. The tests then run in name order, each starting
 * from the screen the one before left. zExit has to come last because it ends the MIDlet. The
 * helpers info, history and im read the info box, dave's newest history line and his IM map.
 */
package bmir.protocol.com.projectgoth.Roshan;

import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.account;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.form;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.home;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.idle;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.menu;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.select;
import static bmir.protocol.com.projectgoth.Roshan.Emulator.*;
import static bmir.protocol.com.projectgoth.Roshan.SignInTest.shown;
import static bmir.protocol.com.projectgoth.Roshan.StartTest.edit;
import static bmir.protocol.com.projectgoth.Roshan.StartTest.type;
import static bmir.protocol.com.projectgoth.Roshan.StartTest.value;
import static gateway.Gateway.pk;
import static org.junit.Assert.*;

import bmir.gif.ScrollMenu;


import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Other IM, SMS and calls for dave, who signs in for the first time and activates his account with the
 * code the gateway sent him by SMS; then a file offered to him, and at last Exit. Name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {
    /**
     * Holds the title and text of each message the emulator reports, collected from its threads;
     * Vector's methods are synchronized. The call-through test looks for the dialed tel: URL in
     * here.
     */
    static final Vector<String> platformRequests = new Vector<String>();

    @BeforeClass
    public static void signIn() throws Exception {
        start();
        // Added before any test runs, so the tel: request of the call-through is caught whenever
        // it arrives.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> platformRequests.add(title + " " + text));
        Peer.register("dave", "secret4", "+61400000004");
        // fred is registered here only so that offerOfAFileOpensOnFire can sign him in as the
        // sender.
        Peer.register("fred", "secret6", "+61400000006");
        Emulator.signIn("dave", "secret4");
        form(41);
        choose("Enter Code");
        // The code is read straight from dave's account record, where the gateway kept what it
        // sent him by SMS. Without activation, the gateway refuses the SMS and call requests used
        // below.
        type("Enter Code", (String) get(account("dave"), "code"));
        // Mode 20 is also the mode info() waits for; Continue closes that box.
        waitFor("the activation", () -> canvas.getCurrentMode() == 20);
        command("Continue");
        waitForState(10);
        idle();
    }

    @Test
    public void anotherImIsSetUpSignedInAndRemoved() throws Exception {
        menu("Other IM");
        select("MSN");
        select("Add/Edit IM");
        form(22);
        fill("Username", "dave@msn.example");
        fill("Password", "msnpass");
        choose("Save");
        waitFor("the sign-in menu", () -> canvas.getCurrentMode() == 24);
        // Key 2 is MSN's code in the gateway's IM table. Its value is the saved username and
        // password, in that order.
        assertArrayEquals(new String[] { "dave@msn.example", "msnpass" }, (String[]) im().get(2));
        select("Sign In");
        idle();
        // imOn holds the codes of the other IMs that are signed in; the gateway clears it on each
        // sign-in and sign-out.
        assertTrue(((java.util.Set<?>) get(account("dave"), "imOn")).contains(2));
        menu("Other IM");
        select("MSN");
        select("Remove IM");
        assertTrue(shown(canvas.blockDialog).startsWith("Removing MSN IM will remove all MSN contacts"));
        command("Continue");
        // The gateway drops an IM from im, and from imOn, when its username arrives empty. The
        // wait polls until that request has been handled.
        waitFor("MSN removed", () -> !im().containsKey(2));
        waitFor("the sign-in menu", () -> canvas.getCurrentMode() == 24);
        home();
    }

    @Test
    public void callThroughCallBackRecentNumbersAndSms() throws Exception {
        menu("Send SMS");
        type("SMS Message:", "see you at 8");
        type("Mobile Number", "+61400000099");
        // Sending needs an activated account. The gateway then appends "<time> SMS to <number>:
        // <text>" to dave's history, which is why endsWith is used.
        assertEquals("Your SMS has been sent.", info());
        assertTrue(history().endsWith("SMS to +61400000099: see you at 8"));

        menu("Make Call");
        form(17);
        // The origin field starts with the mobile number dave registered with.
        assertEquals("+61400000004", value("Origin Number"));
        edit("Destination Number", "+61299990000");
        choose("Call now");                     // Call-through is ticked (setting 15 starts at 2)
        waitFor("the confirmation", () -> canvas.getCurrentMode() == 22);
        // The gateway records "<time> call-through to +61299990000 via +800nnnnnnn". Removing
        // everything up to " via " leaves only the access number, for example +8000000001 when its
        // call counter is 1.
        String access = history().replaceAll(".* via ", "");
        assertEquals("Your phone will dial " + access + ", which connects you to +61299990000. Continue?", shown(canvas.blockDialog));
        command("Continue");
        // Continue makes the phone dial the access number. That dial is seen here only as a tel:
        // URL among the messages the listener from signIn collected.
        waitFor("the dialer", () -> platformRequests.toString().contains("tel:" + access));

        menu("Make Call");
        form(17);
        // A new form starts with an empty destination. The number called before is offered only
        // from this field's recent list.
        assertNull(value("Destination Number"));
        press(Canvas.RIGHT);                    // recent numbers of this field
        select("+61299990000");
        assertEquals("+61299990000", value("Destination Number"));
        choose("Call-through");                 // untick: call back
        choose("Call now");
        // With Call-through unticked, the gateway's first answer only asks for confirmation and
        // writes no history. The request that follows Continue writes the call-back line and
        // brings the info box.
        waitFor("the confirmation", () -> canvas.getCurrentMode() == 22);
        assertTrue(shown(canvas.blockDialog).contains("We call you back at +61400000004"));
        command("Continue");
        assertTrue(info().startsWith("Your call is on its way"));
        assertTrue(history().endsWith("call-back to +61400000004 for +61299990000"));
    }

    /** The File Received dialog: FIRE opens the offer, as its Ok soft key does. */
    @Test
    public void offerOfAFileOpensOnFire() throws Exception {
        Peer fred = new Peer("fred", "secret6");
        // Traced through the gateway's message handler: records 1 and 3 (both 1) make this a
        // one-to-one message to dave. Content 5 in record 6 makes the text in record 8 the link of
        // a 502 offer pushed to dave, not a chat line. The handler answers with type 1.
        fred.ask(pk(500, 1, (byte) 1, 2, "fred", 3, (byte) 1, 4, "dave", 6, (short) 5, 8, "http://wap.messenger.example/help"), 1);
        waitFor("the offer", () -> canvas.getCurrentMode() == 37);
        press(Canvas.FIRE);
        waitFor("the offered page", () -> ChatCanvas.screenState == 48 && ChatCanvas.loadState == 3);
        assertEquals(0, canvas.getCurrentMode());
        command("Menu");
        select("Close Window");
        waitForState(10);
    }

    @Test
    public void zExitSignsOutThenQuits() throws Exception {
        menu("Exit");
        // Exit signs out before the MIDlet ends. So once Main is gone, the gateway's signOff has
        // already cleared dave's session and set his presence to 99.
        waitFor("the MIDlet destroyed", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Main));
        assertNull(get(account("dave"), "session"));
        assertEquals(99, get(account("dave"), "presence"));
    }

    /** The text of the info box once it shows; Continue closes it. */
    static String info() throws Exception {
        // The lines of announceDialog are read by reflection before Continue closes it. idle()
        // then waits for the idle screen, so the next step starts from there.
        waitFor("the info box", () -> canvas.getCurrentMode() == 20);
        String text = shown((ScrollMenu) field("announceDialog"));
        command("Continue");
        idle();
        return text;
    }

    static String history() throws Exception {
        List<?> h = (List<?>) get(account("dave"), "history");
        // Returns the newest history line, or an empty string when dave has none yet. That way an
        // endsWith check fails instead of throwing.
        return h.isEmpty() ? "" : (String) h.get(h.size() - 1);
    }

    static Map<?, ?> im() throws Exception {
        // dave's other-IM map, read by reflection: IM code to {username, password}.
        return (Map<?, ?>) get(account("dave"), "im");
    }
}
