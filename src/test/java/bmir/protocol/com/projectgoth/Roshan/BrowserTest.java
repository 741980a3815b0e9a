/*
 * These tests drive the client's built-in browser end to end through the emulator. A one-time
 * setup registers two users and signs one in, and all tests then share that session, since nothing
 * resets it between them. Each test opens a page from a menu on a contact-list row, moves the
 * focus, types into fields and submits. It then checks the laid-out page through text(), and
 * checks the gateway's stored accounts through reflection. Every helper works on the same static
 * canvas and HtmlRenderer state, so calls must follow the order open, focus or type, submit, and
 * then loaded before the page is read.
 */
package bmir.protocol.com.projectgoth.Roshan;

import static bmir.protocol.com.projectgoth.Roshan.Emulator.*;
import static org.junit.Assert.*;

import bmir.gif.HtmlRenderer;
import bmir.gif.ListEntry;
import bmir.gif.Roster;
import bmir.gif.ScrollMenu;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** The service's pages in the built-in browser, opened from the menus after sign-in. */
public class BrowserTest {

    /**
     * Runs once for the whole class, so every test starts from this signed-in session and from
     * whatever earlier tests left in the gateway's accounts.
     */
    @BeforeClass
    public static void signInFirst() throws Exception {
        start();
        Peer.register("walker", "secret1", "61400111222");
        Peer.register("zed", "secret2", "61400333444");
        // Gives up to 52 tries (n from 0 to 51, sleeping 100 ms between them) for the one expected
        // failure; any other assertion error is rethrown at once.
        for (int n = 0; ; n++)
            try {
                signIn("walker", "secret1");
                break;
            } catch (AssertionError e) { // a repaint was rebuilding the first screen's soft keys
                if (n > 50 || !e.getMessage().startsWith("no command Continue")) throw e;
                Thread.sleep(100);
            }
        // Waits for the state reached after sign-in and dismisses its prompt, then waits for state
        // 10, which open() also waits for after closing a page.
        waitForState(41);
        choose("Remind me later");
        waitForState(10);
    }

    @Test
    public void accountFormIsPostedWithEveryKindOfFieldAndSaved() throws Exception {
        open(3, "My Account");
        assertTrue(text(), text().startsWith("My Account: My Account Username: walker Mobile: 61400111222"));
        type("[mobile]", "61400999888");
        type("[password]", "secret22");
        focus("[country]");
        press(Canvas.FIRE);                       // opens the list; "India" is two rows down
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        // FIRE toggles the checkbox, so the mailAlerts value of true checked below holds only if
        // it starts unchecked.
        focus("[alerts]");
        press(Canvas.FIRE);
        submit("[Save]");
        assertTrue(text(), text().contains("Your details are saved. Username: walker Mobile: 61400999888"));
        // Reads the gateway's private accounts map by reflection, so the test checks what was
        // stored and not only what the reply page says.
        Object walker = ((Map) get(gateway, "accounts")).get("walker");
        assertEquals("secret22 India true", get(walker, "password") + " " + get(walker, "country") + " " + get(walker, "mailAlerts"));
    }

    @Test
    public void communitySearchGoesByGetItsLinkShowsAGifAndBackReturns() throws Exception {
        open(3, Emulator.service + " Community");
        assertTrue(text(), text().contains("walker (online)") && text().contains("zed (offline)"));
        type("[q]", "walk");
        submit("[Find]");
        // The form went by GET, so the query is part of the URL recorded last in the browser
        // history.
        assertEquals("http://wap.messenger.example/community?q=walk", HtmlRenderer.history.lastElement());
        assertTrue(text(), text().contains("walker (online)") && !text().contains("zed"));
        focus("walker");
        press(Canvas.FIRE);
        loaded();
        assertTrue(text(), text().startsWith("Profile of walker: Profile of walker [image] walker is online."));
        // Item 0 is the title text run and item 1 is the image, matching the "Profile of walker
        // [image]" order checked above.
        Image avatar = (Image) get(HtmlRenderer.items.elementAt(1), "image");
        assertEquals(40, avatar.getWidth());
        cmd("Back");
        loaded();
        assertTrue(text(), text().contains("walker (online)") && !text().contains("zed"));
    }

    @Test
    public void invitePageRefusesAnEmptyMobileNumber() throws Exception {
        open(3, "My Profile");
        assertTrue(text(), text().startsWith("Profile of walker:"));
        focus("Invite");
        press(Canvas.FIRE);
        loaded();
        type("[name]", "Ann");                   // the mobile number is left empty
        submit("[Invite]");
        assertTrue(text(), text().startsWith("Invite Friend: Invite Friend Please give a mobile number."));
        // The account history must gain no "invited" entry when the form is refused.
        assertFalse(get(((Map) get(gateway, "accounts")).get("walker"), "history").toString().contains("invited"));
    }

    @Test
    public void mailTextWithAnAmpersandArrivesWhole() throws Exception {
        open(4, "Open Mail");
        type("[to]", "zed");
        type("[text]", "fish & chips");
        submit("[Send mail]");
        assertTrue(text(), text().contains("Your mail has been sent to zed."));
        // Each mail entry is a String array with the text at index 1, and the test takes the last
        // entry as the one just sent. An unencoded ampersand in the form body would split the
        // value at "&".
        java.util.List<String[]> mail = (java.util.List<String[]>) get(((Map) get(gateway, "accounts")).get("zed"), "mail");
        assertEquals("fish & chips", mail.get(mail.size() - 1)[1]);
    }

    /** A help topic lives below the root (help/start); its links begin with a slash. */
    @Test
    public void linkWithALeadingSlashGoesFromTheServerRoot() throws Exception {
        // Settings opens a submenu rather than a page, so Help is chosen from that menu and the
        // load is awaited here.
        open(3, "Settings");
        select(menu(), "Help");
        loaded();
        focus("Getting started");
        press(Canvas.FIRE);
        loaded();
        assertTrue(text(), text().startsWith("Help: Getting started:"));
        focus("Community");
        press(Canvas.FIRE);
        loaded();
        // The link resolves against the server root, not against the help/ directory of the
        // current page.
        assertEquals("http://wap.messenger.example/community", HtmlRenderer.history.lastElement());
        assertTrue(text(), text().contains("walker (online)"));
    }

    @Test
    public void scrapbookMailAndHelpOpenFromTheirMenus() throws Exception {
        open(3, "My Scrapbook");
        assertTrue(text(), text().startsWith("Scrapbook of walker:"));
        open(4, "Open Mail");
        assertTrue(text(), text().startsWith("Mail:"));
        open(3, "Settings");
        select(menu(), "Help");                   // the item the gateway added at sign-in
        loaded();
        assertTrue(text(), text().startsWith("Help: Help Choose a topic:"));
    }

    /** The help index ends its topics with a rule as wide as the page (width="100%"). */
    @Test
    public void imageWithAPercentWidthStillLaysOutThePage() throws Exception {
        open(3, "Settings");
        select(menu(), "Help");
        loaded();
        assertTrue(text(), text().contains("[image]") && text().endsWith("Help"));
    }

    /** A later frame that covers only part of the logical screen is drawn over the frame before. */
    @Test
    public void animatedGifFrameIsDrawnAtItsOffsetOverTheFrameBefore() {
        byte[] gif = { 'G', 'I', 'F', '8', '9', 'a', 2, 0, 2, 0, (byte) 0x80, 0, 0, (byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF,
                ',', 0, 0, 0, 0, 2, 0, 2, 0, 0, 2, 4, 0x04, 0x41, 0x10, 0x05, 0, // 2x2 of red (index 0) at 0,0
                ',', 1, 0, 1, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 0x01, 0, ';' };      // 1x1 of blue (index 1) at 1,1
        Image image = HtmlRenderer.decodeImage(gif);
        assertEquals("2x2", image.getWidth() + "x" + image.getHeight());
        int[] rgb = new int[4];
        // Reads the 2x2 area with scanlength 2, so rgb[0] is pixel (0,0) and rgb[3] is pixel
        // (1,1).
        image.getRGB(rgb, 0, 2, 0, 0, 2, 2);
        // The mask drops the alpha byte, so only the colour is compared.
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[3] & 0xFFFFFF);
    }

    /** Keys 3 and 9 on a page without links (the client's own page for a failed load) focus no link. */
    @Test
    public void pagingAPageWithoutLinksFocusesNone() throws Exception {
        onEventThread(() -> {
            canvas.openChat("http://wap.messenger.example/img/nobody.gif", null, 48); // the gateway answers 404
            return true;
        });
        loaded();
        assertEquals("Error: There was an error loading the page.", text());
        onEventThread(() -> {
            canvas.handleKeyPress(51);
            canvas.handleKeyPress(57);
            return true;
        });
        // -1 is the value focused() treats as no focus.
        assertEquals(-1, get(HtmlRenderer.class, "focusIndex"));
    }

    /** From the contact list (closing any page), on the row of that kind (3 rooms, 4 mail), a menu item. */
    private static void open(int kind, String item) throws Exception {
        // A page that is already open is closed through its menu first, so the row selection below
        // works on the contact list.
        if (ChatCanvas.screenState == 48) {
            cmd("Menu");
            select(menu(), "Close Window");
            waitForState(10);
        }
        // Up to 20 presses are made: ten DOWN and then ten UP, so a row above the start is still
        // reached. The loop stops as soon as the selected entry has the wanted kind.
        for (int n = 0; n < 20 && Roster.getEntry(Roster.getSelectedIndex()).kind != kind; n++)
            press(n < 10 ? Canvas.DOWN : Canvas.UP);
        cmd("Menu");
        select(menu(), item);
        // Every item other than Settings loads a page, so open() returns only after that page is
        // ready.
        if (!item.equals("Settings")) loaded();
    }

    /** Runs a soft key once it is there: the canvas rebuilds its commands on every repaint. */
    private static void cmd(final String label) throws Exception {
        // waitFor polls until the callable returns true. An AssertionError or an
        // InvocationTargetException from command() means the soft key is not there yet, so it
        // counts as "try again" rather than as a failure.
        waitFor(label, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                try {
                    command(label);
                    return true;
                } catch (AssertionError e) {
                    return false;
                } catch (InvocationTargetException e) {
                    return false;
                }
            }
        });
    }

    private static ScrollMenu menu() throws Exception {
        // getActiveMenu is not public, so it is called by reflection.
        return (ScrollMenu) call(canvas, "getActiveMenu");
    }

    private static void select(ScrollMenu m, String item) throws Exception {
        // Makes at most 40 DOWN presses. If the label is never reached, the assertion below fails
        // and names the expected item.
        for (int n = 0; n < 40 && !item.equals(m.getItemLabel(m.getSelectedIndex())); n++) press(Canvas.DOWN);
        assertEquals(item, m.getItemLabel(m.getSelectedIndex()));
        cmd("Select");
    }

    private static void loaded() throws Exception {
        waitFor("the page", new Callable<Boolean>() {
            public Boolean call() {
                // Each poll forces a repaint, so the layout is rebuilt before the two states are
                // checked.
                canvas.repaint();
                canvas.serviceRepaints();
                return ChatCanvas.screenState == 48 && ChatCanvas.loadState == 3;
            }
        });
    }

    /** Focuses a text field, opens its editor, types the value and goes on. */
    private static void type(String field, String value) throws Exception {
        focus(field);
        press(Canvas.FIRE);
        // The editor must be current before the cast to TextBox, otherwise current() may still
        // return the canvas.
        shown(true);
        ((TextBox) current()).setString(value);
        command("Continue");
        shown(false);
    }

    /** Waits until the display shows the text editor (or the canvas again). */
    private static void shown(final boolean editor) throws Exception {
        waitFor(editor ? "the editor" : "the page", new Callable<Boolean>() {
            public Boolean call() {
                // The same check waits in both directions: it succeeds when whether a TextBox is
                // shown matches the wanted value.
                return current() instanceof TextBox == editor;
            }
        });
    }

    private static void submit(String button) throws Exception {
        focus(button);
        press(Canvas.FIRE);
        loaded();
    }

    /** Moves the focus along the page (right within a row, else down) to a link text or [control]. */
    private static void focus(String what) throws Exception {
        // Tries RIGHT first, and if focusIndex did not change (the row has no more links), moves
        // DOWN. It stops after 80 steps.
        for (int n = 0; n < 80 && !what.equals(focused()); n++) {
            Object at = get(HtmlRenderer.class, "focusIndex");
            press(Canvas.RIGHT);
            if (at.equals(get(HtmlRenderer.class, "focusIndex"))) press(Canvas.DOWN);
        }
        // On failure the message carries the whole page text, which shows where the focus search
        // ended.
        assertEquals(text(), what, focused());
    }

    private static String focused() throws Exception {
        int i = (Integer) get(HtmlRenderer.class, "focusIndex");
        if (i < 0) return null;
        // An anchor's startPos indexes into items, so a link is named by the first item it covers,
        // for example "[Save]" or "Invite".
        ListEntry a = (ListEntry) ((Vector) get(HtmlRenderer.class, "anchors")).elementAt(i);
        return show(HtmlRenderer.items.elementAt(a.startPos));
    }

    /** The page as laid out: its title, then its text runs, controls as [name] and images as [image]. */
    private static String text() throws Exception {
        // For example, a title "Error" and one text run give "Error: There was an error loading
        // the page."
        StringBuffer b = new StringBuffer((String) get(HtmlRenderer.class, "pageTitle")).append(':');
        for (Object item : HtmlRenderer.items) b.append(' ').append(show(item));
        return b.toString();
    }

    private static String show(Object item) throws Exception {
        // The first non-null member decides how an item is shown. A text run gives its raw text, a
        // control gives its name, label or title in brackets (such as "[mobile]"), and an item
        // with none of these counts as an image.
        String[][] parts = { { "textRun", "text" }, { "field", "name" }, { "listView", "label" },
            { "checkbox", "label" }, { "button", "label" }, { "textPanel", "title" } };
        for (String[] part : parts) {
            Object o = get(item, part[0]);
            if (o != null) return part[0].equals("textRun") ? (String) get(o, part[1]) : "[" + get(o, part[1]) + "]";
        }
        return "[image]";
    }

    private static Object call(Object o, String name) throws Exception {
        // getDeclaredMethod finds only a method declared on the object's own runtime class, with
        // no parameters, not one it inherits.
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }
}
