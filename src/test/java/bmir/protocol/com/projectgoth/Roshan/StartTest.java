package bmir.protocol.com.projectgoth.Roshan;

import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.account;
import static bmir.protocol.com.projectgoth.Roshan.ContactsTest.form;
import static bmir.protocol.com.projectgoth.Roshan.Emulator.*;
import static bmir.protocol.com.projectgoth.Roshan.SignInTest.error;
import static bmir.protocol.com.projectgoth.Roshan.SignInTest.shown;
import static org.junit.Assert.*;

import bmir.gif.FormScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first start: the first screen, the connection type, the connection test,
 * registration (terms unticked, a wrong security code, then the right one) and the login form it
 * leads to; then the
 * login form's own rules: an empty username, and Exit. The tests run in name order, each on the
 * screen the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void firstScreenContinuesToTheConnectionType() throws Exception {
        start();
        assertEquals(service, canvas.alertForm.title);
        assertTrue(text(canvas.alertForm).startsWith("Starting " + service + " for the first time."));
        waitFor("the soft keys Continue and Exit", () -> commands().equals("Continue|Exit|")); // put up by its first paint
        press(Canvas.FIRE);
        waitForState(42);
        assertEquals(service, canvas.currentForm.title);
        // Drops the form's introduction up to its hint, leaving only the option labels in order.
        assertEquals("TCP HTTP Manual", text(canvas.currentForm).replaceAll(".*below. If you are unsure, try TCP first. ", ""));
        waitFor("the soft key Exit", () -> commands().contains("Exit|")); // the soft keys are put anew on each paint
    }

    @Test
    public void freshAccountIsRegisteredThenTheLoginFormHoldsIt() throws Exception {
        choose("Manual");
        waitForState(13);
        edit("Server", "127.0.0.1");
        edit("Port", "" + socketPort);
        choose("Connect");
        waitForState(43);
        choose("Registration");
        form(30);
        edit("Username", "carol");
        edit("Password", "secret3");
        edit("Mobile Number", "+61400000007");
        edit("Enter Security Code", "nope");
        // This untick of the terms must make Submit stop before the security code is checked.
        tick("TC");
        choose("Submit");
        assertEquals("You must agree to the terms and conditions.", error());
        // Ticks the terms again, so the next refusal comes from the wrong security code.
        tick("TC");
        choose("Submit");
        assertEquals("The security code is not correct. Please type the digits in the new picture.", error());
        form(30);
        assertEquals("carol", value("Username"));            // the form came back filled, with a new picture
        // The digits come from resource record 2, the new picture that the refusal brought.
        edit("Enter Security Code", securityCode(FormScreen.resources.getRecordString((short) 2)));
        choose("Submit");
        waitFor("the welcome", () -> canvas.getCurrentMode() == 20);
        assertTrue(shown((bmir.gif.ScrollMenu) field("announceDialog")).startsWith("Welcome, carol!"));
        command("Continue");
        waitForState(15);
        assertEquals("carol", value("Username"));
        assertEquals("secret3", value("Password"));
        assertEquals("+61400000007", get(account("carol"), "mobile"));
    }

    /** No request goes out: the form's own check stops it. */
    @Test
    public void loginWithAnEmptyUsernameIsRefusedOnThePhone() throws Exception {
        // Runs on the login form the registration test left, and clears its username.
        fill("Username", "");
        choose("Login");
        assertEquals("Username is required.", error());
        waitForState(15);
        // No session on carol's account shows that no sign-in request reached the gateway.
        assertNull(get(account("carol"), "session"));
    }

    /** On the login form Exit quits at once: no sign-out to wait for. */
    @Test
    public void zExitOnTheLoginFormQuitsAtOnce() throws Exception {
        command("Exit");
        waitFor("the MIDlet destroyed", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Main));
    }

    /** Edits a form field as a user does: FIRE (Edit) opens the text box, Continue stores the text. */
    static void edit(String label, String text) throws Exception {
        choose(label);
        type(label, text);
        // Waits for the screen state that choose() left, that is, the form again after Continue.
        waitForState(ChatCanvas.screenState);
    }

    /** FIRE (Edit) on the check option of that value: it toggles. */
    static void tick(String value) {
        FormScreen form = canvas.currentForm;
        for (int i = 0; i < form.getItemCount(); i++)
            if (form.getItemType(i) == FormScreen.TYPE_OPTION_ITEM && value.equals(form.getItemValue(i))) {
                choose(form.getItemLabel(i));
                return;
            }
        throw new AssertionError("no option " + value);
    }

    /** Types into the text box of that title once it shows, and continues. */
    static void type(String title, String text) throws Exception {
        waitFor(title, () -> current() instanceof TextBox && title.equals(((TextBox) current()).getTitle()));
        ContactsTest.type(text);
    }

    static String value(String label) {
        FormScreen form = canvas.currentForm;
        for (int i = 0; i < form.getItemCount(); i++)
            if (label.equals(form.getItemLabel(i)) && form.getItemType(i) != FormScreen.TYPE_LABEL) return form.getItemValue(i);
        throw new AssertionError("no field " + label);
    }

    /** The texts and button labels of a form, in order. */
    static String text(FormScreen form) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < form.getItemCount(); i++) {
            String s = form.getItemLabel(i);
            // Spacer rows and rows without a label add nothing to the text.
            if (s != null && form.getItemType(i) != FormScreen.TYPE_SPACE) b.append(b.length() > 0 ? " " : "").append(s);
        }
        return b.toString();
    }
}
