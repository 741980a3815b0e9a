/*
 * Signs a fresh user in with record stores written as files under a temporary user.home, then
 * changes settings: three toggles, cache clearing, camera calibration and retest, and the About
 * box. Next it starts a second JVM with the same home and class path, which runs main and prints
 * one line that the test compares. main runs only in that child process; it starts the client on
 * its first screen and prints the stored values it finds. note and row look up a ScrollMenu's rows
 * by label and are used by both processes.
 */
package bmir.protocol.com.projectgoth.Roshan;

import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.active;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.form;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.idle;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.menu;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.select;
import static bmir.protocol.com.projectgoth.Roshan.Emulator.*;
import static bmir.protocol.com.projectgoth.Roshan.StartTest.text;
import static bmir.protocol.com.projectgoth.Roshan.StartTest.value;
import static org.junit.Assert.*;

import bmir.gif.ScrollMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import platform.RecordStoreHelper;

/**
 * The Settings menu after sign-in, with the record stores kept as files; then a restart
 * (a new JVM, since the canvas keeps static state) shows what was kept.
 */
public class SettingsTest {

    @Test
    public void settingsAreChangedThenKeptAcrossARestart() throws Exception {
        // A fresh directory for each run, set before start() and passed to the child as
        // -Duser.home, so both processes use the same files.
        File home = Files.createTempDirectory("settings-home").toFile();
        System.setProperty("user.home", home.getPath());
        fileRms = true;
        start();
        Peer.register("erin", "secret5", "+61400000005");
        signIn("erin", "secret5");
        form(41);
        // Skips the activation form; the rest of this test does not need an activated account.
        choose("Remind me later");
        waitForState(10);
        idle();
        menu("Settings");
        assertEquals("TCP", note("Current Conn."));
        select("Save Password");
        select("Sound");
        select("Emoticons");
        // Each select toggles its row, so all three read OFF afterwards; the child expects to find
        // the same values.
        assertEquals("OFF OFF OFF", note("Save Password") + " " + note("Sound") + " " + note("Emoticons"));

        // Creates a store on the event thread so that Clear Cache has something to remove. The
        // check after it lists the stores to see that it is gone.
        onEventThread(() -> { RecordStore.openRecordStore("cached emoticon", true).closeRecordStore(); return true; });
        select("Clear Cache");
        waitFor("the cache cleared", () -> canvas.getCurrentMode() == 3);
        assertFalse(Arrays.asList(RecordStoreHelper.listStores(57, 1)).contains("cached emoticon"));

        select("Camera Settings");                 // the first time it calibrates the camera
        waitFor("the resolutions", () -> canvas.getCurrentMode() == 36);
        select("320x240");
        // Choosing 320x240 stores 6 in setting 8, the same value the child prints as camera=.
        assertEquals(6, ChatCanvas.getSetting(8));
        onEventThread(() -> {                       // as if 640x480 had failed its test
            // Opening with createIfNecessary false throws if calibration did not create this
            // store. setRecord then writes the single byte '0' (offset 0, length 1) into record 1.
            RecordStore size = RecordStore.openRecordStore("&width=640&height=480", false);
            size.setRecord(1, "0".getBytes(), 0, 1);
            size.closeRecordStore();
            return true;
        });
        select("Camera Retest");
        waitFor("the resolutions", () -> canvas.getCurrentMode() == 36);
        // After the retest, the chosen 320x240 still carries the * mark.
        assertEquals("*", note("320x240"));
        assertFalse("640x480 tested again", active().isItemDisabled(row(active(), "640x480"))); // true: disabled
        command("Back");
        select("About " + service);
        waitForState(1);
        assertTrue(text(canvas.alertForm).startsWith("Ver: " + Main.version + " "));
        // Close returns to mode 3, the same mode the Clear Cache wait saw.
        command("Close");
        assertEquals(3, canvas.getCurrentMode());

        // The child gets the same class path and home. Its stderr is merged into stdout, so a
        // stack trace from main ends up in out, which is also the assertion's message.
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, SettingsTest.class.getName())
            .redirectErrorStream(true).start();
        // \A matches only at the start of input, so next() returns the whole output once the child
        // closes its stream. Empty output would throw NoSuchElementException instead.
        String out = new Scanner(restart.getInputStream()).useDelimiter("\\A").next();
        assertTrue(out, out.contains("SHOWN state=15 user=erin password=null savePassword=false sound=OFF emoticons=OFF"
            + " camera=6 calibrated=1 conn=2 server=127.0.0.1:" + socketPort + "\n"));
    }

    /** The restart: the program's first screen and stored settings, as it shows them. */
    public static void main(String[] args) {
        try {
            fileRms = true;
            // Starts on screen 15, the state SignInTest.login waits for on the login form. That is
            // why Username, Password and Save Password can be read there.
            firstState = 15;
            start();
            int save = 0;
            while (!"Save Password".equals(canvas.currentForm.getItemValue(save))) save++;
            System.out.println("SHOWN state=" + ChatCanvas.screenState + " user=" + value("Username") + " password=" + value("Password")
                + " savePassword=" + canvas.currentForm.isItemChecked(save) + " sound=" + note(canvas.settingsMenu, "Sound")
                + " emoticons=" + note(canvas.settingsMenu, "Emoticons") + " camera=" + ChatCanvas.getSetting(8)
                + " calibrated=" + ChatCanvas.getSetting(9) + " conn=" + ChatCanvas.getSetting(10)
                + " server=" + NetworkThread.gatewayHost + ":" + NetworkThread.clientVersion);
        } catch (Throwable e) {
            // The trace goes to stdout, the stream the parent reads, so a failure here shows up in
            // the parent's assertion message.
            e.printStackTrace(System.out);
        }
        // The parent reads until the stream ends, which needs this process to end; System.exit
        // ends it even if threads started by start() are still running.
        System.exit(0);
    }

    /** The note on the right of a row of the menu shown now. */
    static String note(String label) throws Exception {
        // Reads the menu that is active now. If the label is missing, row() makes the test fail.
        return note(active(), label);
    }

    static String note(ScrollMenu menu, String label) {
        return menu.getItemDetail(row(menu, label));
    }

    static int row(ScrollMenu menu, String label) {
        // Returns the first row whose label matches exactly. When none matches, an AssertionError
        // naming the label fails the test.
        for (int i = 0; i < menu.getItemCount(); i++)
            if (label.equals(menu.getItemLabel(i))) return i;
        throw new AssertionError("no row " + label);
    }
}
