/*
 * Sends photos from storage and camera to bob's chat, uploads to the scrapbook and receives a
 * photo. The setup runs once per class: it builds a storage folder under a fresh user.home, starts
 * the emulator, registers alice and bob, signs alice in and has bob send a first message so a chat
 * with him exists. Before each test, toChat leads back to that chat from whatever screen the last
 * test left. Tests move through menus with pick and the file picker with browse, then check bob's
 * packets and the photos the gateway stored.
 */
package bmir.protocol.com.projectgoth.Roshan;

import static bmir.protocol.com.projectgoth.Roshan.Emulator.*;
import static gateway.Gateway.pk;
import static org.junit.Assert.*;

import bmir.gif.CameraCapture;
import bmir.gif.FilePicker;
import bmir.gif.HtmlRenderer;
import bmir.gif.ListEntry;
import bmir.gif.MenuItem;
import bmir.gif.Packet;
import bmir.gif.ScrollMenu;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Photos from storage and camera into a chat, upload to the scrapbook, a photo received. */
public class PhotoTest {
    /**
     * Shared by all tests: the socket user who receives offers and sends messages.
     */
    static Peer bob;
    /**
     * The bytes of pic.jpg, compared with what the gateway stores.
     */
    static byte[] picture;

    /** The picker's storage: c/Photos with an image, a text file, an oversized image and a .jpg that is no picture. */
    @BeforeClass
    public static void signIn() throws Exception {
        // c/Photos is made under the new home's .microemulator/filesystem, the tree behind the
        // picker's c/ root.
        File home = Files.createTempDirectory("photo-home").toFile(), photos = new File(home, ".microemulator/filesystem/c/Photos");
        photos.mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpeg", new File(photos, "pic.jpg"));
        picture = Files.readAllBytes(new File(photos, "pic.jpg").toPath());
        Files.write(new File(photos, "notes.txt").toPath(), "not a picture".getBytes());
        // 160000 bytes is over 150 KB (153600 bytes), so the picker refuses it.
        Files.write(new File(photos, "big.jpg").toPath(), new byte[160000]);
        // Named .jpg but holding text, so it passes by name and fails as an image.
        Files.write(new File(photos, "bad.jpg").toPath(), "not a picture".getBytes());
        // Set before start launches the emulator, so its file system is rooted in the new home.
        System.setProperty("user.home", home.getPath());
        start();
        Peer.register("alice", "secret", "61400111");
        Peer.register("bob", "secret", "61400222");
        Emulator.signIn("alice", "secret");
        waitForState(41);
        choose("Remind me later");
        waitForState(10);
        bob = new Peer("bob", "secret");
        // This first message opens the chat that toChat goes back to.
        bob.ask(message(1, "hi alice", null), 1);
    }

    /** Each test starts in the chat with bob. */
    @Before
    public void toChat() throws Exception {
        // A screen other than the canvas is left by Close if it has one, else by Back; commands is
        // read on the event thread, since soft keys are put on paint.
        if (current() != canvas) command(onEventThread(() -> commands().contains("Close")) ? "Close" : "Back");
        if (ChatCanvas.screenState == 45 || ChatCanvas.screenState == 47) command("Close");
        // State 48 has no Close soft key; it is closed through its menu.
        if (ChatCanvas.screenState == 48) {
            command("Menu");
            pick("Close Window");
        }
        waitFor("the chat with bob", () -> {
            // Each poll on the list (state 10) presses RIGHT until the chat (state 6) shows in
            // mode 0.
            if (ChatCanvas.screenState == 10) press(Canvas.RIGHT);
            return ChatCanvas.screenState == 6 && canvas.getCurrentMode() == 0;
        });
    }

    @Test
    public void sendPhotoFromStorage() throws Exception {
        command("Menu");
        pick("Send Photo");
        pick("From Storage");
        browse("c/");
        browse("Photos/");
        browse("notes.txt");                     // not an image: the listing stays
        assertEquals(0, picker().mode);
        browse("...");                           // back up to c/, in again
        // After going up, the rows are those of c/ again, with Photos/ second.
        assertEquals("Photos/", names().get(1));
        browse("Photos/");
        browse("big.jpg");                       // over 150 KB: refused, Back to the listing
        assertEquals("File size too large.", picker().statusText);
        assertNull(picker().imageData);
        command("Back");
        browse("pic.jpg");
        // The image loads after FIRE, so the test waits for its data.
        waitFor("the picture", () -> picker().imageData != null);
        command("Continue");
        Packet offer = bob.next(502);
        assertEquals("alice sent you a photo. Open it?", offer.getRecordString((short) 4));
        // The gateway stored the file byte for byte.
        assertArrayEquals(picture, (byte[]) lastPhoto("data"));
        assertEquals(6, ChatCanvas.screenState);
    }

    /** A .jpg that is no picture: its error shows, nothing can be sent, and DOWN does not fail. */
    @Test
    public void sendPhotoThatIsNoPicture() throws Exception {
        command("Menu");
        pick("Send Photo");
        pick("From Storage");
        browse("c/");
        browse("Photos/");
        browse("bad.jpg");
        assertNull(picker().imageData);
        press(Canvas.DOWN);
        assertFalse(onEventThread(() -> commands().contains("Continue"))); // soft keys are put anew on each paint
        command("Back");
    }

    @Test
    public void sendPhotoFromCamera() throws Exception {
        command("Menu");
        pick("Send Photo");
        pick("From Camera");
        command("Capture");
        waitFor("the preview", () -> ((CameraCapture) field("cameraCapture")).state == 2);
        command("Continue");
        bob.next(502);
        // Width and height come from the gateway's last stored photo.
        assertEquals(320, (int) (Integer) lastPhoto("width"));    // Camera Default: 320x240
        assertEquals(240, (int) (Integer) lastPhoto("height"));
    }

    @Test
    public void uploadToScrapbook() throws Exception {
        press(Canvas.LEFT);
        waitForState(10);
        command("Menu");
        pick("My Scrapbook");
        waitFor("the scrapbook", () -> ChatCanvas.screenState == 48 && ChatCanvas.loadState == 3);
        // At most 20 DOWN presses, stopping once the focused anchor has flags 3.
        for (int n = 0; n < 20 && focused().flags != 3; n++) press(Canvas.DOWN);
        press(Canvas.FIRE);                       // "Upload a photo"
        pick("From Storage");
        browse("c/");
        browse("Photos/");
        browse("pic.jpg");
        waitFor("the picture", () -> picker().imageData != null);
        // The gateway's list keeps photos from earlier tests, so growth is checked, not size.
        int before = photos().size();
        command("Continue");
        waitFor("the upload", () -> photos().size() > before);
        assertTrue(((String) lastPhoto("caption")).startsWith("Uploaded"));
        assertArrayEquals(picture, (byte[]) lastPhoto("data"));
        assertEquals(48, ChatCanvas.screenState);
    }

    @Test
    public void receivePhoto() throws Exception {
        // Content 2 with the picture bytes in record 8 instead of text.
        bob.ask(message(2, null, picture), 1);
        waitFor("the offer", () -> canvas.getCurrentMode() == 37);
        assertEquals("bob sent you a photo. Open it?", String.join(" ", (Vector<String>) get(canvas.currentMenu, "items")));
        command("Ok");
        waitFor("the photo page", () -> ChatCanvas.screenState == 48 && ChatCanvas.loadState == 3);
        // The page title names the photo the gateway stored last, the one bob just sent.
        assertEquals("Photo " + lastPhoto("id"), get(HtmlRenderer.class, "pageTitle"));
    }

    private static Packet message(int content, String text, byte[] data) {
        // Record 8 holds either the text or the raw bytes, chosen by whether text is null.
        return pk(500, 1, (byte) 1, 2, "bob", 3, (byte) 1, 4, "alice", 6, (short) content, 8, text != null ? text : data);
    }

    /** The photos the gateway stored, oldest first. */
    private static java.util.List<?> photos() throws Exception {
        return (java.util.List<?>) get(gateway, "photos");
    }

    /** A field of the photo the gateway stored last. */
    private static Object lastPhoto(String name) throws Exception {
        // The list must not be empty, or the index is -1.
        return get(photos().get(photos().size() - 1), name);
    }

    /** Moves the menu shown now to the item of that label and presses FIRE. */
    private static void pick(String label) throws Exception {
        // getActiveMenu is private, so it is called by reflection on each pick.
        Method active = ChatCanvas.class.getDeclaredMethod("getActiveMenu");
        active.setAccessible(true);
        ScrollMenu m = (ScrollMenu) active.invoke(canvas);
        // At most 40 DOWN presses; FIRE is pressed on whatever row is then selected.
        for (int n = 0; n < 40 && !label.equals(m.getItemLabel(m.getSelectedIndex())); n++) press(Canvas.DOWN);
        press(Canvas.FIRE);
    }

    private static FilePicker picker() throws Exception {
        return (FilePicker) field("fileBrowser");
    }

    private static Vector<String> names() throws Exception {
        Vector<String> names = new Vector<String>();
        for (Object item : (Vector<?>) get(picker(), "items")) names.add(((MenuItem) item).name);
        return names;
    }

    /** In the file picker: waits for the listing, moves to the row of that name, presses FIRE. */
    private static void browse(String name) throws Exception {
        // A task of -1 is the idle value taken as a finished listing; the row is then looked up by
        // name.
        waitFor("the listing", () -> picker() != null && picker().task == -1);
        int i = names().indexOf(name);
        assertTrue(name + " in " + names(), i >= 0);
        while ((Integer) get(picker(), "selected") != i) press((Integer) get(picker(), "selected") < i ? Canvas.DOWN : Canvas.UP);
        press(Canvas.FIRE);
        // Waiting again lets the next step see what opening the row did.
        waitFor("the picker", () -> picker().task == -1);
    }

    private static ListEntry focused() throws Exception {
        // anchors and focusIndex are static fields of HtmlRenderer, read by reflection.
        return (ListEntry) ((Vector<?>) get(HtmlRenderer.class, "anchors")).elementAt((Integer) get(HtmlRenderer.class, "focusIndex"));
    }
}
