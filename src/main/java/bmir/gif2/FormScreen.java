/*
 * Builds and draws a scrollable form of stacked items for a small MIDP canvas. The constructor
 * picks a fixed set of captions, fields, check boxes, buttons and separators by form type, works
 * out which run of items fits under the title bar, and focuses a starting item.
 * focusNext/focusPrevious move focus between focusable items, and scrollDown/scrollUp shift the
 * visible window. Both update firstVisibleIndex, lastVisibleIndex and scrollMode, which paint then
 * reads to draw either downwards from the first visible item or upwards from the last. The heights
 * in measureRemaining mirror the heights the draw helpers return, so the two must change together.
 * Layout sizes are static and shared by every instance, and the line heights are reset from the
 * measuring font whenever a form is built.
 */
package bmir.gif2;

import bmir.client.com.projectgoth.Roshan.ChatCanvas;
import bmir.client.com.projectgoth.Roshan.GatewayClient;
import bmir.client.com.projectgoth.Roshan.Main;
import bmir.client.com.projectgoth.Roshan.UiUtil;
import bmir.client.com.projectgoth.Roshan.UserSettings;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance owns its item list, focus index and visible window; every size below is static, so
 * all forms share them.
 */
public final class FormScreen
{
    /**
     * Top of the item area; the title bar is drawn into the space above it.
     */
    private static int topY;
    /**
     * Button height, font height + 4 (16 for a 12-pixel font); a drawn button takes this plus 2
     * pixels of spacing.
     */
    private static int largeLineHeight;
    private static int separatorHeight;
    /**
     * lineHeight, rowHeight and itemHeight all end up as font height + 2, but they size different
     * kinds: caption lines, input and drop-box rows, and check boxes, each with its own spacing
     * added by the draw helpers.
     */
    private static int lineHeight;
    private static int rowHeight;
    private static int itemHeight;
    private static int leftMargin;
    private static int textWidth;
    private static int contentWidth;
    // Item kinds: 0 text field, 1 password field, 2 label, 3 drop box,
    // 4 separator, 5 button, 6 check box, 16 input field with an image below
    private Vector items;

    /**
     * Focused item; setSelectedIndex refuses to place it on a trailing caption or separator.
     */
    private int selectedIndex;
    /**
     * Bounds of the window paint draws; lastVisibleIndex can name an item only partly on screen,
     * because the layout scans count the item that drives the remaining height below zero.
     */
    private int firstVisibleIndex;
    private int lastVisibleIndex;

    // 0 lays the items out downwards from firstVisibleIndex, 1 upwards from lastVisibleIndex
    private int scrollMode;

    /**
     * Height of the decoded security-code image; kind 16 items are measured with it, so it must be
     * set before any layout pass counts one.
     */
    private static int imageHeight;
    /**
     * Drawn in the title bar that paint puts over the top of the screen.
     */
    public String title;
    public int formType;
    /**
     * Supplies the image bytes under key 3 and a prefilled string under key 1; it starts null and
     * is dereferenced when form 30 is built and whenever a kind 16 item is painted, so it must be
     * assigned first.
     */
    public static ChatPacket resources = null;

    static
    {
        separatorHeight = 3;
        leftMargin = 4;
        // Fixed once at class load; with a 176-pixel screen this gives 170, and contentWidth below
        // becomes 150, the width of every input frame.
        textWidth = ChatCanvas.screenWidth - 6;
        contentWidth = FormScreen.textWidth - 20;
    }

    /**
     * text is read only by some types: an initial field value for 4 and 34, a user name for 8, a
     * service name for 22, and a multi-line body for 12, 18, 35 and 36; types 12, 18, 35, 36 and
     * 22 call methods on it, so it must be non-null there.
     */
    public FormScreen(final String title, final int formType, final String text)
    {
        this.items = new Vector();
        this.selectedIndex = 0;
        this.firstVisibleIndex = 0;
        this.lastVisibleIndex = 0;
        this.scrollMode = 0;
        this.title = title;
        this.formType = formType;
        // Row heights follow the font of the shared measuring Graphics, e.g. a 12-pixel font gives
        // 14 for topY, lineHeight, rowHeight and itemHeight and 16 for largeLineHeight.
        FormScreen.itemHeight = FormScreen.rowHeight = FormScreen.lineHeight = FormScreen.topY = ChatCanvas.measureGraphics.getFont().getHeight() + 2;
        FormScreen.largeLineHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 4;
        Image img;
        switch (this.formType)
        {
            case 1:
            {
                this.addWrappedText("Ver: " + Main.midletVersion);
                this.addWrappedText("Web: www.chat.example");
                this.addWrappedText("Wap: wap.chat.example");
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.addWrappedText("Copyright 2006 Example Labs Ltd.");
                break;
            }
            // A caption then a column of buttons split by separators; the default focus scan lands
            // on the first button.
            case 3:
            {
                this.addWrappedText("Type of Contact:");
                this.items.addElement(new FormItem(false, null, (byte)5, "mig33"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Mobile Number"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "MSN"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Yahoo!"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Google Talk"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "AIM"));
                break;
            }
            // Each addTextField call appends a caption, an empty field and a separator, so this
            // form is seven such triples followed by the button.
            case 9:
                this.addTextField("Display Name", null);
                this.addTextField("mig33 Username", null);
                this.addTextField("Mobile Number", null);
                this.addTextField("MSN Username", null);
                this.addTextField("Yahoo! ID", null);
                this.addTextField("Gtalk Username", null);
                this.addTextField("AIM Username", null);
                this.items.addElement(new FormItem(false, null, (byte)5, "Update"));
                break;
            case 12:
            case 18:
            case 35:
            case 36:
            {
                // One wrapped paragraph per line, an empty line becomes a separator
                int i = 0;
                // Two newlines in a row give a separator; a newline at the very end adds nothing,
                // because the loop ends once i reaches the text length.
                while (i < text.length())
                {
                    final int newLinePos = text.indexOf("\n", i);
                    if (newLinePos == -1)
                    {
                        this.addWrappedText(text.substring(i, text.length()));
                        break;
                    }
                    if (text.substring(i, newLinePos) != null && text.substring(i, newLinePos).length() != 0) {
                        this.addWrappedText(text.substring(i, newLinePos));
                    }
                    else
                    {
                        this.items.addElement(new FormItem(false, null, (byte)4, null));
                    }
                    i = newLinePos + 1;
                }
                break;
            }
            // The saved flags read through ChatCanvas.readSetting set each check box's initial
            // state, and the first button, Login, takes focus from the selection switch below.
            case 15:
            {
                this.addTextField("Username", null);
                this.items.addElement(new FormItem(false, null, (byte)2, "Password"));
                // Built by hand with kind 1 so its text is drawn masked.
                this.items.addElement(new FormItem(false, null, (byte)1, "Password"));
                this.addWrappedCheckbox("Save Password", ChatCanvas.readSetting(1) == 1, "Save Password");
                this.addWrappedCheckbox("Sign in as Invisible", ChatCanvas.readSetting(13) == 1, "Sign in as Invisible");
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Login"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Register"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Forgot Details"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Connection Type"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.addWrappedText("Connect to:");
                this.addWrappedCheckbox("MSN", ChatCanvas.readSetting(4) == 1, "MSN");
                this.addWrappedCheckbox("Yahoo!", ChatCanvas.readSetting(5) == 1, "Yahoo!");
                this.addWrappedCheckbox("Google Talk", ChatCanvas.readSetting(3) == 1, "Google Talk");
                this.addWrappedCheckbox("AIM", ChatCanvas.readSetting(7) == 1, "AIM");
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.addWrappedCheckbox("Show offline contacts", ChatCanvas.readSetting(6) == 1, "Show offline contacts");

                break;
            }
            case 4:
            {
                // Username field prefilled from text.
                this.addTextField("mig33 Username", text);
                this.addWrappedCheckbox("Share my mobile number", false, "Share Mobile");
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Continue"));
                break;
            }
            case 11:
            {
                this.addTextField("New room name", null);
                this.items.addElement(new FormItem(false, null, (byte)5, "Create"));
                this.items.addElement(new FormItem(false, null, (byte)5, "Help?"));
                break;
            }
            case 13:
            {
                // Prefilled with the gateway's current host and port.
                this.addTextField("Server", GatewayClient.serverHost);
                this.addTextField("Port", GatewayClient.serverPort);
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Connect"));
                break;
            }
            case 22:
            {
                // Built by hand rather than with addTextField so a format hint can sit between the
                // caption and the field when text matches the service name tested below.
                this.items.addElement(new FormItem(false, null, (byte)2, "Username"));
                if (text.equals("MSN")) {
                    this.addWrappedText("(e.g. user@mail.com)");
                }

                this.items.addElement(new FormItem(false, null, (byte)0, "Username"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)2, "Password"));
                this.items.addElement(new FormItem(false, null, (byte)1, "Password"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Save"));
                break;
            }

            case 23:
            {

                this.addWrappedText("Invite your friends to join mig33. Get bonus credit when they activate their account.");
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.addTextField("Mobile Number", null);
                // Prefilled from the first stored user name.
                this.addTextField("Your name", UserSettings.names[0]);
                this.items.addElement(new FormItem(false, null, (byte)5, "Invite Friend"));
                break;
            }
            case 14:
            {

                this.addWrappedText("Your username and password will be sent by SMS to your mobile phone.");
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                // Prefilled with the number ChatCanvas holds for the caller.
                this.addTextField("Mobile Number", ChatCanvas.callerNumber);
                this.items.addElement(new FormItem(false, null, (byte)5, "Continue"));
                break;
            }
            case 40:
            {
                this.addWrappedText("This is your mobile number. Please change it if it is incorrect.");
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.addTextField("Mobile Number", ChatCanvas.callerNumber);
                this.items.addElement(new FormItem(false, null, (byte)5, "Continue"));
                break;
            }
            case 8:
            {
                // text is the other user's name; it appears here and in both check boxes, and the
                // View User button carries it as its second constructor argument.
                this.addWrappedText(text + " has added you to his/her contact list.");
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Allow"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Reject"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, text, (byte)5, "View User"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Skip"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Skip All"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                // Adding the user back starts checked; sharing the number starts unchecked.
                this.addWrappedCheckbox("Add " + text + " to my contact list", true, "Add to Contact List");
                this.addWrappedCheckbox("Share my mobile number with " + text, false, "Share Mobile");
                break;
            }
            case 17:
            {

                // Two caption and drop-box (kind 3) pairs; the call-through check box and the
                // Compare Rates button appear only when ChatCanvas.callThroughEnabled is set, and
                // the check box starts checked when setting 15 equals 2.
                this.items.addElement(new FormItem(false, null, (byte)2, "Destination Number"));
                this.items.addElement(new FormItem(false, null, (byte)3, "Destination Number"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)2, "Origin Number"));
                this.items.addElement(new FormItem(false, null, (byte)3, "Origin Number"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                if (ChatCanvas.callThroughEnabled)
                {
                    this.addWrappedCheckbox("Call-through", ChatCanvas.readSetting(15) == 2, "Call-through");
                    this.items.addElement(new FormItem(false, null, (byte)4, null));
                }
                this.items.addElement(new FormItem(false, null, (byte)5, "Call now"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));

                if (ChatCanvas.callThroughEnabled)
                {
                    this.items.addElement(new FormItem(false, null, (byte)5, "Compare Rates"));
                    this.items.addElement(new FormItem(false, null, (byte)4, null));
                }
                this.items.addElement(new FormItem(false, null, (byte)5, "Help?"));
                break;
            }
            case 41:
            {
                this.addWrappedText("Enter your authentication code to make calls, send SMS and receive your free credit!");
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Enter Code"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Resend Code"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Remind me later"));
                break;
            }
            case 42:
            {
                this.addWrappedText("Please select your connection type below. If you are unsure, try TCP first.");
                this.items.addElement(new FormItem(false, null, (byte)5, "TCP"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "HTTP"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Manual"));
                break;
            }
            case 43:
            {
                // Names the transport from Main.connectionState: TCP when it equals Main.TWO,
                // otherwise HTTP.
                this.addWrappedText("Connection test using " + ((Main.connectionState == Main.TWO) ? "TCP" : "HTTP") + " is successful. Please select:");
                this.items.addElement(new FormItem(false, null, (byte)5, "Login"));
                this.addWrappedText("Or");
                this.items.addElement(new FormItem(false, null, (byte)5, "Registration"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                break;
            }
            case 30:
            {
                this.addTextField("Username", null);
                this.addTextField("Password", null);
                // The mobile number field is built by hand under two caption lines and prefilled
                // with string 1 from resources.
                this.items.addElement(new FormItem(false, null, (byte)2, "Mobile Number"));
                this.items.addElement(new FormItem(false, null, (byte)2, "(Inc. Country Code)"));
                this.items.addElement(new FormItem(false, FormScreen.resources.getStringValue((short)1), (byte)0, "Mobile Number"));
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)2, "Enter Security Code"));
                this.items.addElement(new FormItem(false, null, (byte)16, "Enter Security Code"));
                // Decodes the image here so imageHeight is known when the layout pass below
                // measures the kind 16 item; drawImageItem decodes it again on every paint.
                img = Image.createImage(FormScreen.resources.getBytesValue((short)3), 0, FormScreen.resources.getBytesValue((short)3).length);
                FormScreen.imageHeight = img.getHeight();
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.addWrappedCheckbox("I agree to the terms and conditions (see www.chat.example)", true, "TC");
                this.items.addElement(new FormItem(false, null, (byte)4, null));
                this.items.addElement(new FormItem(false, null, (byte)5, "Submit"));
                this.items.addElement(new FormItem(false, null, (byte)5, "Help?"));
                break;
            }
            case 34:
            {
                // Room name field prefilled from text.
                this.addTextField("Room Name", text);
                this.items.addElement(new FormItem(false, null, (byte)5, "Search"));
                this.items.addElement(new FormItem(false, null, (byte)5, "Help?"));
                break;
            }
            case 49:
            {
                this.addWrappedText("Starting mig33 for the first time. We are about to perform a few tests to ensure that the phone is configured correctly");
                break;
            }
            default:
                break;
        }
        // Initial window: walk down from item 0, subtracting each item's height from the space
        // under the title bar until it goes negative.
        this.firstVisibleIndex = 0;
        int heightSum = ChatCanvas.screenHeight - FormScreen.topY;
        int i;
        // Example: with 194 pixels free and text-field triples of 15 + 16 + 3, five triples use
        // 170; the next caption leaves 9 and the next field takes it to -7, so the loop stops on
        // that field.
        for (i = 0; i < this.items.size() && (heightSum = this.measureRemaining(i, heightSum)) >= 0; ++i) {}
        // A negative total means item i is cut off but still counts as visible; if everything
        // fits, the loop ran to size and the last visible item is size - 1.
        this.lastVisibleIndex = ((heightSum < 0) ? i : (i - 1));
        int tmp_selectedIndex = 0;
        switch (this.formType)
        {
            // Text-only forms have nothing to focus, so focus sits on the first visible item.
            case 1:
            case 12:
            case 18:
            case 35:
            case 36:
            case 49:
            {
                tmp_selectedIndex = this.firstVisibleIndex;
                break;
            }
            // Skips the fields so focus starts on the first button; the scan has no size bound, so
            // these forms must contain a button.
            case 15:
            case 40:
            {
                tmp_selectedIndex = 0;
                while (this.getItemType(tmp_selectedIndex) != 5) {
                    ++tmp_selectedIndex;
                }
                break;
            }
            default:
            {
                // Otherwise focus goes to the first button, text field, password, image entry or
                // drop box; check boxes are passed over here.
                while (this.getItemType(tmp_selectedIndex) != 5 && this.getItemType(tmp_selectedIndex) != 0 && this.getItemType(tmp_selectedIndex) != 1 && this.getItemType(tmp_selectedIndex) != 16 && this.getItemType(tmp_selectedIndex) != 3 && tmp_selectedIndex < this.items.size()) {
                    ++tmp_selectedIndex;
                }
                break;
            }
        }
        // Goes through setSelectedIndex, which also shifts the window if the index lies past
        // lastVisibleIndex.
        this.setSelectedIndex(tmp_selectedIndex);
    }

    /**
     * Replaces every text or image-entry item whose caption, read through getItemLabel, equals
     * label with a new item holding value and the same kind; if either argument is null, nothing
     * changes.
     */
    public final void setItemValue(final String label, final String value)
    {
        if (label != null && value != null)
        {
            for (int i = 0; i < this.size(); ++i) {
                if ((this.getItemType(i) == 0 || this.getItemType(i) == 16) && this.getItemLabel(i).equals(label)) {
                    this.items.setElementAt(new FormItem(false, value, this.getItemType(i), label), i);
                }
            }
        }
    }

    /**
     * Appends the caption, the field itself (kind 0, starting with text) and a separator, 15 + 16
     * + 3 = 34 pixels with a 12-pixel font.
     */
    private void addTextField(final String label, final String text)
    {
        this.items.addElement(new FormItem(false, null, (byte)2, label));
        this.items.addElement(new FormItem(false, (text != null) ? text : null, (byte)0, label));
        this.items.addElement(new FormItem(false, null, (byte)4, null));
    }

    /**
     * Moves the window down one item and switches paint to bottom-up drawing; unlike focusNext it
     * leaves the focus alone.
     */
    public final void scrollDown()
    {
        synchronized (this)
        {
            if (this.lastVisibleIndex <= this.size() - 1)
            {
                // Rough total that counts every item as a caption line: with 194 pixels free and
                // lineHeight 14, a form of 13 or more items (13 × 15 = 195) counts as overflowing.
                final int remaining = ChatCanvas.screenHeight - FormScreen.topY - this.size() * (FormScreen.lineHeight + 1);
                if (remaining < 0) {
                    // At the end of the list only the mode changes, so paint redraws anchored to
                    // the bottom.
                    if (this.lastVisibleIndex != this.size() - 1) {
                        ++this.lastVisibleIndex;
                        ++this.firstVisibleIndex;
                    }
                    this.scrollMode = 1;
                }
            }
        }
    }

    /**
     * Moves focus to the next focusable item and, when that item is at or past the bottom of the
     * window, rebuilds the window upwards from it.
     */
    public final void focusNext()
    {
        synchronized (this)
        {
            if (this.getSelectedIndex() < this.size() - 1)
            {
                int newIndex;
                // Stops at a field, password, drop box, image entry, button, or a check box whose
                // flag read by isItemBold is set; captions, separators and other kinds are
                // skipped.
                for (newIndex = this.getSelectedIndex() + 1; newIndex <= this.size() - 1 && this.getItemType(newIndex) != 0 && this.getItemType(newIndex) != 1 && this.getItemType(newIndex) != 3 && this.getItemType(newIndex) != 16 && this.getItemType(newIndex) != 5 && (this.getItemType(newIndex) != 6 || (this.getItemType(newIndex) == 6 && !this.isItemBold(newIndex))); ++newIndex) {}
                // Nothing focusable below, so fall back to the last item, which setSelectedIndex
                // will not accept if it is a caption or separator.
                if (newIndex > this.size() - 1) {
                    newIndex = this.size() - 1;
                }
                if (newIndex > this.size() - 1) {
                    return;
                }
                // Inside the window only the index changes; at or past its bottom the window is
                // recomputed so the new item becomes the last visible one.
                if (newIndex >= this.lastVisibleIndex)
                {
                    this.setSelectedIndex(newIndex);
                    // A check box followed by more unflagged check boxes extends the window end
                    // over them, so the whole group shows.
                    if (this.getItemType(newIndex) == 6) {
                        while (newIndex + 1 <= this.size() - 1 && this.getItemType(newIndex + 1) == 6 && !this.isItemBold(newIndex + 1)) {
                            ++newIndex;
                        }
                    }
                    this.lastVisibleIndex = newIndex;
                    // Scan back from the new last item, subtracting heights until the space runs
                    // out or the list start is passed.
                    int firstIndex = this.lastVisibleIndex;
                    int remaining = ChatCanvas.screenHeight - FormScreen.topY;
                    while (firstIndex >= 0 && (remaining = this.measureRemaining(firstIndex, remaining)) >= 0) {
                        --firstIndex;
                    }
                    // Space left over means the scan passed item 0 (firstIndex is -1), so draw
                    // top-down from 0; otherwise firstIndex is the item that overflowed, and
                    // bottom-up drawing makes it the one cut off.
                    if (remaining > 0) {
                        this.firstVisibleIndex = firstIndex + 1;
                        this.scrollMode = 0;
                    }
                    else {
                        this.firstVisibleIndex = firstIndex;
                        this.scrollMode = 1;
                    }
                }
                else {
                    this.setSelectedIndex(newIndex);
                }
            }
        }
    }

    /**
     * Moves the window up one item and returns paint to top-down drawing, but only when the whole
     * list does not fit on one screen.
     */
    public final void scrollUp()
    {
        synchronized (this)
        {
            if (this.firstVisibleIndex >= 0)
            {
                int remaining = ChatCanvas.screenHeight - FormScreen.topY;
                int i = 0;
                // Measures from item 0 with real heights, unlike the estimate in scrollDown.
                while (i < this.size() && (remaining = this.measureRemaining(i, remaining)) >= 0) {
                    ++i;
                }
                if (remaining < 0) {
                    if (this.firstVisibleIndex > 0) {
                        --this.lastVisibleIndex;
                        --this.firstVisibleIndex;
                    }
                    this.scrollMode = 0;
                }
            }
        }
    }

    /**
     * Moves focus to the previous focusable item; the window is pulled up only if that item or its
     * caption lies above the first visible item.
     */
    public final void focusPrevious()
    {
        synchronized (this)
        {
            if (this.getSelectedIndex() > 0)
            {
                int newIndex;
                // Steps back over separators, captions and unflagged check boxes; the scan stops
                // at index 0 without testing it.
                for (newIndex = this.getSelectedIndex() - 1; newIndex > 0 && (this.getItemType(newIndex) == 4 || this.getItemType(newIndex) == 2 || (this.getItemType(newIndex) == 6 && !this.isItemBold(newIndex))); --newIndex) {}
                // When the scan reaches index 0, focus stays where it was.
                if (newIndex > 0)
                {
                    this.setSelectedIndex(newIndex);
                    // Backs over the separator and caption directly above so they scroll into view
                    // too; e.g. a field at 4 under a caption at 3 and a separator at 2 gives 2.
                    while (newIndex - 1 >= 0 && (this.getItemType(newIndex - 1) == 4 || this.getItemType(newIndex - 1) == 2)) {
                        --newIndex;
                    }
                    // When that point is above the window, it becomes the first visible item, and
                    // a forward scan finds the new last one, counting the item that overflows.
                    if (newIndex <= this.firstVisibleIndex)
                    {
                        this.firstVisibleIndex = newIndex;
                        int lastIndex = this.firstVisibleIndex;
                        int remaining = ChatCanvas.screenHeight - FormScreen.topY;
                        while (lastIndex < this.size() && (remaining = this.measureRemaining(lastIndex, remaining)) >= 0) {
                            ++lastIndex;
                        }
                        // When all remaining items fit, this is size.
                        this.lastVisibleIndex = lastIndex;
                        this.scrollMode = 0;
                    }
                }
            }
        }
    }

    /**
     * Subtracts item i's on-screen height from remaining and returns the result; each amount
     * equals what the matching draw helper returns, e.g. 18 for a button with a 12-pixel font.
     * Callers stop once the result is negative.
     */
    private int measureRemaining(final int i, int remaining)
    {
        switch (this.getItemType(i))
        {
            case 6:
            {
                remaining -= FormScreen.itemHeight + 2;
                break;
            }
            case 2:
            {
                remaining -= FormScreen.lineHeight + 1;
                break;
            }
            case 4:
            {
                remaining -= FormScreen.separatorHeight;
                break;
            }
            case 16:
            {
                remaining -= FormScreen.rowHeight + 3 + FormScreen.imageHeight;
                break;
            }
            case 5:
            {
                remaining -= FormScreen.largeLineHeight + 2;
                break;
            }
            case 0:
            case 1:
            case 3:
            {
                remaining -= FormScreen.rowHeight + 2;
                break;
            }
            default:
            {
                // Kinds with no case return 0 whatever remaining was.
                return 0;
            }
        }
        return remaining;
    }

    /**
     * Fills the fields captioned Username and Password and moves focus to the first one left
     * empty, with the username taking precedence; if both are filled, focus does not change.
     */
    public final synchronized void setCredentials(final String username, final String password)
    {
        int selIndex = -1;
        for (int i = 0; i < this.size(); ++i) {
            if (this.getItemType(i) == 0 || this.getItemType(i) == 1) {
                if (this.getItemLabel(i).equals("Username")) {
                    // The replacement keeps the caption but is always kind 0 for the username and
                    // kind 1 for the password.
                    this.items.setElementAt(new FormItem(false, username, (byte)0, "Username"), i);
                    if (username == null || username.length() == 0) {
                        selIndex = i;
                    }
                }
                else if (this.getItemLabel(i).equals("Password")) {
                    this.items.setElementAt(new FormItem(false, password, (byte)1, "Password"), i);
                    if ((password == null || password.length() == 0) && selIndex == -1) {
                        selIndex = i;
                    }
                }
            }
            else if (this.getItemType(i) == 5 && selIndex != -1) {
                // Focus is applied only when a button comes after the empty field; later buttons
                // reapply the same index.
                this.setSelectedIndex(selIndex);
            }
        }
    }

    public final synchronized int size()
    {
        return this.items.size();
    }

    public final synchronized int getSelectedIndex()
    {
        return this.selectedIndex;
    }

    /**
     * Every index accessor uses Vector.elementAt, so an index outside 0..size()-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final synchronized int getItemType(final int index)
    {
        return ((FormItem)this.items.elementAt(index)).kind;
    }

    /**
     * Returns the flag that makes drawSelectableItem show the box and lets focus moves stop on a
     * check box.
     */
    private synchronized boolean isItemBold(final int index)
    {
        return ((FormItem)this.items.elementAt(index)).enabled;
    }

    /**
     * The tick state drawSelectableItem uses to pick the checked box image.
     */
    public final synchronized boolean isItemChecked(final int index)
    {
        return ((FormItem)this.items.elementAt(index)).selectedFlag;
    }

    /**
     * Changes the item in place, so the next paint shows the new state.
     */
    public final synchronized void setItemChecked(final int index, final boolean checked)
    {
        ((FormItem)this.items.elementAt(index)).selectedFlag = checked;
    }

    /**
     * Writes the label field, which drawInputField and drawImageItem render as the entered text.
     */
    public final synchronized void setItemText(final int index, final String text)
    {
        ((FormItem)this.items.elementAt(index)).label = text;
    }

    /**
     * Reads that same label field, the text typed into a field.
     */
    public final synchronized String getItemValue(final int index)
    {
        return ((FormItem)this.items.elementAt(index)).label;
    }

    /**
     * Reads the value field, which paint shows as the text of captions, buttons and check boxes,
     * and which setItemValue and setCredentials compare against.
     */
    public final synchronized String getItemLabel(final int index)
    {
        return ((FormItem)this.items.elementAt(index)).value;
    }

    /**
     * Redraws the whole screen from the current window and scroll mode; it locks the same object
     * as the focus and scroll methods, so their window updates cannot interleave with drawing.
     */
    public final synchronized void paint(Graphics g)
    {
        // Small, plain, proportional system font (size 8, style 0, face 64) for every item.
        g.setFont(Font.getFont(64, 0, 8));
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
        // Form 42 gets the logo centred in the area below the title bar, drawn before the items so
        // they paint over it.
        if (this.formType == 42)
        {
            g.drawRGB(ChatCanvas.getEmoticonPixels(42), 0, ChatCanvas.logoWidth, (ChatCanvas.screenWidth - 6) / 2 - ChatCanvas.logoWidth / 2, FormScreen.topY + (ChatCanvas.screenHeight - FormScreen.topY) / 2 - ChatCanvas.logoHeight / 2, ChatCanvas.logoWidth, ChatCanvas.logoHeight, true);
        }
        if (this.scrollMode == 0)
        {

            // Top-down: stack items from firstVisibleIndex starting under the title bar, each
            // helper returning the height it used, until the running y passes the screen bottom.
            int heightSum =  FormScreen.topY;

            for (int i = this.firstVisibleIndex; heightSum <= ChatCanvas.screenHeight && i <= this.size() - 1; ++i)
            {
                g.setStrokeStyle(0);
                switch (this.getItemType(i))
                {
                    case 6:
                    {
                        heightSum += FormScreen.drawSelectableItem(g, ((FormItem)this.items.elementAt(i)).value, FormScreen.leftMargin + 2, heightSum, i == this.getSelectedIndex(), ((FormItem)this.items.elementAt(i)).enabled, ((FormItem)this.items.elementAt(i)).selectedFlag);
                        break;
                    }
                    case 3:
                    case 0:
                    case 1:
                    {
                        heightSum += FormScreen.drawInputField(g, this.getItemType(i), ((FormItem)this.items.elementAt(i)).label, heightSum, i == this.getSelectedIndex());
                        break;
                    }

                    case 2:
                    {
                        heightSum += FormScreen.drawTextLine(g, ((FormItem)this.items.elementAt(i)).value, heightSum);
                        break;
                    }
                    case 5:
                    {
                        heightSum += FormScreen.drawButton(g, ((FormItem)this.items.elementAt(i)).value, FormScreen.leftMargin + 2, heightSum, i == this.getSelectedIndex());
                        break;
                    }
                    case 4:
                    {
                        heightSum += FormScreen.separatorHeight;
                        break;
                    }
                    case 16:
                    {
                        heightSum += FormScreen.drawImageItem(g, ((FormItem)this.items.elementAt(i)).label, heightSum, i == this.getSelectedIndex());
                        break;
                    }
                    default:
                        break;
                }
            }
            // Drawn last, on top of the items.
            UiUtil.drawTitleBar(g, this.title, FormScreen.topY, false);
            // Up arrow when items lie above the window; down arrow when the last drawn item ran
            // past the bottom edge.
            if (this.firstVisibleIndex > 0) {
                ChatCanvas.drawArrowUp(g, ChatCanvas.screenWidth - 8, FormScreen.topY + 4);
            }
            if (heightSum > ChatCanvas.screenHeight) {
                ChatCanvas.drawArrowDown(g, ChatCanvas.screenWidth - 8, ChatCanvas.screenHeight - 7);
            }
            return;
        }
        // Bottom-up: the last visible item is drawn at screenHeight - largeLineHeight - 4, e.g.
        // 208 - 16 - 4 = 188, so a button there spans 188 to 204; y then moves up by that item's
        // height, and the item before it is drawn at the new y.
        int y = ChatCanvas.screenHeight - FormScreen.largeLineHeight - 4;
        for (int i = this.lastVisibleIndex; y >= 0 && i >= 0; --i)
        {
            switch (this.getItemType(i))
            {
                case 0:
                case 1:
                case 3:
                {
                    y -= FormScreen.drawInputField(g, this.getItemType(i), ((FormItem)this.items.elementAt(i)).label, y, i == this.getSelectedIndex());
                    break;
                }
                case 2:
                {
                    y -= FormScreen.drawTextLine(g, ((FormItem)this.items.elementAt(i)).value, y);
                    break;
                }
                case 4:
                {
                    y -= FormScreen.separatorHeight;
                    break;
                }
                case 5:
                {
                    y -= FormScreen.drawButton(g, ((FormItem)this.items.elementAt(i)).value, FormScreen.leftMargin + 2, y, i == this.getSelectedIndex());
                    break;
                }
                case 6:
                {
                    y -= FormScreen.drawSelectableItem(g, ((FormItem)this.items.elementAt(i)).value, FormScreen.leftMargin + 2, y, i == this.getSelectedIndex(), ((FormItem)this.items.elementAt(i)).enabled, ((FormItem)this.items.elementAt(i)).selectedFlag);
                    break;
                }
                case 16:
                {
                    // Draws the image entry with its top imageHeight above the current y, then
                    // moves y up a further rowHeight.
                    final int imageTop = y - FormScreen.imageHeight;
                    FormScreen.drawImageItem(g, ((FormItem)this.items.elementAt(i)).label, imageTop, i == this.getSelectedIndex());
                    y = imageTop - FormScreen.rowHeight;
                    break;
                }
                default:
                    break;
            }
        }
        UiUtil.drawTitleBar(g, this.title, FormScreen.topY, false);
        // Arrows appear only when items ran past the top edge; the down arrow shows unless the
        // window already ends at the last item.
        if (y < 0)
        {
            if (this.firstVisibleIndex >= 0) {
                ChatCanvas.drawArrowUp(g, ChatCanvas.screenWidth - 8, FormScreen.topY + 4);
            }
            if (this.lastVisibleIndex != this.size() - 1) {
                ChatCanvas.drawArrowDown(g, ChatCanvas.screenWidth - 8, ChatCanvas.screenHeight - 7);
            }
        }
    }

    /**
     * When enabled, draws a 12 × 12 box from ChatCanvas.getEmoticonPixels (3 or 2 when focused, 1
     * or 0 otherwise, the higher of each pair when checked), then the text to its right, centred
     * in itemHeight; returns itemHeight + 2 to match measureRemaining.
     */
    private static int drawSelectableItem(final Graphics g, final String text, final int x, final int y, final boolean selected, final boolean enabled, final boolean selectedFlag)
    {
        g.setColor(0, 0, 0);

        if (enabled)
        {
            if (selected) {
                g.drawRGB(ChatCanvas.getEmoticonPixels(selectedFlag ? 3 : 2), 0, 12, x, y + 2, 12, 12, true);
            }
            else {
                g.drawRGB(ChatCanvas.getEmoticonPixels(selectedFlag ? 1 : 0), 0, 12, x, y + 2, 12, 12, true);
            }
        }
        // Anchor 20 is TOP | LEFT; the text starts leftMargin pixels past the 12-pixel box.
        g.drawString(text, x + FormScreen.leftMargin + 12, y + FormScreen.itemHeight / 2 - ChatCanvas.fontHeight(g) / 2, 20);
        return FormScreen.itemHeight + 2;
    }

    /**
     * One caption line at the left margin, centred in lineHeight; returns lineHeight + 1.
     */
    private static int drawTextLine(final Graphics g, final String text, final int y)
    {
        g.setColor(0, 0, 0);
        g.drawString(text, FormScreen.leftMargin, y + FormScreen.lineHeight / 2 - ChatCanvas.fontHeight(g) / 2, 20);
        return FormScreen.lineHeight + 1;
    }

    /**
     * Draws a frame contentWidth wide and rowHeight tall at y, the arrow for kind 3, the focus
     * highlight and the text cut to fit; returns rowHeight + 2.
     */
    private static int drawInputField(final Graphics g, final int kind, String text, final int y, final boolean selected)
    {
        UiUtil.drawFrame(g, FormScreen.leftMargin, FormScreen.leftMargin + FormScreen.contentWidth, y, y + FormScreen.rowHeight);
        if (kind == 3) {
            // Drop box: a gradient square inset 3 pixels at the frame's right end, holding a black
            // right-pointing triangle whose base is 5 pixels left of the tip and 6 pixels tall.
            UiUtil.drawGradientBox(g, leftMargin + contentWidth - rowHeight + 3, leftMargin + contentWidth - 3, y + 3, y + rowHeight - 3, 255, 255, 255, 188, 212, 246);
            g.setColor(0, 0, 0);
            g.fillTriangle(leftMargin + contentWidth - (rowHeight - 6) / 2, y + rowHeight / 2, leftMargin + contentWidth - (rowHeight - 6) / 2 - 5, y + rowHeight / 2 - 3, leftMargin + contentWidth - (rowHeight - 6) / 2 - 5, y + rowHeight / 2 + 3);
        }
        if (selected) {
            UiUtil.drawSelection(g, FormScreen.leftMargin, FormScreen.leftMargin + FormScreen.contentWidth, y, y + FormScreen.rowHeight);
        }
        if (text != null && text.length() > 0) {
            // Passwords show one asterisk per character, so a six-character password draws as six
            // asterisks.
            if (kind == 1) {
                final StringBuffer buf = new StringBuffer();
                for (int i = 0; i < text.length(); ++i) {
                    buf.append('*');
                }
                text = buf.toString();
            }
            g.setColor(0, 0, 0);
            // Drop-box text stops short of the arrow square (contentWidth - rowHeight - 4, 132
            // pixels with the example sizes); other fields use contentWidth - 6.
            if (kind == 3) {
                g.drawString(ChatCanvas.truncateText(text, FormScreen.contentWidth - FormScreen.rowHeight - 4, g), FormScreen.leftMargin + 4, y + FormScreen.rowHeight / 2 - ChatCanvas.fontHeight(g) / 2, 20);
            }
            else {
                g.drawString(ChatCanvas.truncateText(text, FormScreen.contentWidth - 6, g), FormScreen.leftMargin + 4, y + FormScreen.rowHeight / 2 - ChatCanvas.fontHeight(g) / 2, 20);
            }
        }
        return FormScreen.rowHeight + 2;
    }

    /**
     * Draws a half-width entry frame at y + 1, its text, and below it the image from resources key
     * 3; returns rowHeight + imageHeight + 3, the amount measureRemaining subtracts.
     */
    private static int drawImageItem(final Graphics g, final String text, final int y, final boolean selected)
    {
        final Image img = Image.createImage(FormScreen.resources.getBytesValue((short)3), 0, FormScreen.resources.getBytesValue((short)3).length);
        // Refreshes the shared imageHeight from the image just decoded.
        FormScreen.imageHeight = img.getHeight();
        // Right edge at (leftMargin + contentWidth) / 2, e.g. (4 + 150) / 2 = 77.
        UiUtil.drawFrame(g, FormScreen.leftMargin, (FormScreen.leftMargin + FormScreen.contentWidth) / 2, y + 1, y + 1 + FormScreen.rowHeight);
        if (selected) {
            UiUtil.drawSelection(g, FormScreen.leftMargin, (FormScreen.leftMargin + FormScreen.contentWidth) / 2, y + 1, y + FormScreen.rowHeight + 1);
        }
        if (text != null && text.length() > 0) {
            g.setColor(0, 0, 0);
            g.drawString(ChatCanvas.truncateText(text, FormScreen.contentWidth - 4, g), FormScreen.leftMargin + 3, y + 2, 20);
        }
        g.drawImage(img, FormScreen.leftMargin, y + FormScreen.rowHeight + 3, 20);
        return FormScreen.rowHeight + FormScreen.imageHeight + 3;
    }

    /**
     * Draws a button as wide as its text plus 10 pixels, with the gradient fill and focus
     * highlight; returns largeLineHeight + 2, matching measureRemaining.
     */
    private static int drawButton(final Graphics g, final String text, final int x, final int y, final boolean selected)
    {
        final int right = x + g.getFont().stringWidth(text) + 10;
        final int bottom = y + FormScreen.largeLineHeight;
        UiUtil.drawFrame(g, x, right, y, bottom);
        UiUtil.drawGradientBox(g, x, right, y, bottom, 255, 255, 255, 188, 212, 246);
        if (selected) {
            UiUtil.drawSelection(g, x, right, y, bottom);
        }
        g.setColor(0, 0, 0);
        // Text inset 6 pixels and centred vertically within largeLineHeight.
        g.drawString(text, x + 6, y + (bottom - y - ChatCanvas.fontHeight(g)) / 2, 20);
        return FormScreen.largeLineHeight + 2;
    }

    /**
     * An index past the bottom shifts firstVisibleIndex by one and becomes the last visible item;
     * an index above the top becomes the first, and lastVisibleIndex drops by one. focusNext and
     * focusPrevious rebuild the window themselves afterwards.
     */
    public final synchronized void setSelectedIndex(final int v)
    {
        if (v > this.lastVisibleIndex)
        {
            ++this.firstVisibleIndex;
            this.lastVisibleIndex = v;
        }
        else if (v < this.firstVisibleIndex)
        {
            this.firstVisibleIndex = v;
            --this.lastVisibleIndex;
        }
        // Focus is refused only when the index is the last item and that item is a caption or
        // separator; the window shift above still happens.
        if ((this.getItemType(v) != 2 && this.getItemType(v) != 4) || v != this.size() - 1) {
            this.selectedIndex = v;
        }
    }

    /**
     * Breaks text into caption lines (kind 2) no wider than textWidth, joining words greedily;
     * empty text adds nothing.
     */
    private synchronized void addWrappedText(final String text)
    {
        int k = 0;
        int noofwords = 0;
        String line = "";
        if (text.length() > 0)
        {
            // Counts words as spaces + 1: each pass finds the next space, and when indexOf returns
            // -1 the increment makes k zero and ends the loop. Text "a b c" gives 3, and doubled
            // spaces produce empty words.
            do
            {
                ++noofwords;
                k = text.indexOf(" ", k);
            }
            while (++k > 0);
        }
        k = 0;
        for (int i = 0; i < noofwords; ++i)
        {
            String word;
            if (i < noofwords - 1)
            {
                // Every word but the last ends at the next space; k then moves past that space.
                word = text.substring(k, text.indexOf(" ", k));
                k = text.indexOf(" ", k) + 1;
            }
            else
            {
                word = text.substring(k, text.length());
            }
            // Append while the line, a space and the word fit: with textWidth 170, a 120-pixel
            // line, a 4-pixel space and a 40-pixel word (164) stay together, but a 50-pixel word
            // starts a new line.
            if (line.length() > 0 && ChatCanvas.measureGraphics.getFont().stringWidth(line + " " + word) <= FormScreen.textWidth)
            {
                line = line.concat(" " + word);
            }
            else if (line.length() != 0 || ChatCanvas.measureGraphics.getFont().stringWidth(word) > FormScreen.textWidth)
            {
                // A full line is emitted and the word starts the next one; a word wider than
                // textWidth on its own still gets a line of its own, unbroken.
                if (line != null && line.length() > 0) {
                    this.items.addElement(new FormItem(false, null, (byte)2, line));
                }
                line = word;
            }
            else
            {
                line = line.concat(word);
            }
            // The last word always flushes the current line.
            if (i + 1 == noofwords) {
                this.items.addElement(new FormItem(false, null, (byte)2, line));
            }
        }
    }

    // Adds a check box with as much of the text as fits on one line; the rest follows as a label
    private synchronized void addWrappedCheckbox(final String text, final boolean selectedFlag, final String text2)
    {
        // Same word split as addWrappedText, but the width limit is textWidth - (19 + leftMargin),
        // e.g. 170 - 23 = 147, to leave room for the box; empty text adds no check box.
        int k = 0;
        int noofwords = 0;
        String line = "";
        if (text.length() > 0)
        {
            do
            {
                ++noofwords;
                k = text.indexOf(" ", k);
            }
            while (++k > 0);
        }
        k = 0;
        int i = 0;
        while (i < noofwords)
        {
            String word;
            if (i < noofwords - 1)
            {
                word = text.substring(k, text.indexOf(" ", k));
                k = text.indexOf(" ", k) + 1;
            }
            else
            {
                word = text.substring(k, text.length());
            }
            if (line.length() > 0 && ChatCanvas.measureGraphics.getFont().stringWidth(line + " " + word) <= FormScreen.textWidth - (19 + FormScreen.leftMargin))
            {
                line = line.concat(" " + word);
            }
            else if (line.length() != 0 || ChatCanvas.measureGraphics.getFont().stringWidth(word) > FormScreen.textWidth - (19 + FormScreen.leftMargin))
            {
                // At the first word that does not fit, the check box takes the words gathered so
                // far, and the rest of text, starting with the separating space, becomes one
                // caption line that is not wrapped further. If the first word alone is too wide,
                // the box gets an empty line and the whole text goes to the caption.
                this.items.addElement(new FormItem(true, selectedFlag, text2, (byte)6, line));
                if (!line.trim().equals(text.trim())) {
                    this.items.addElement(new FormItem(false, null, (byte)2, text.substring(line.length())));
                }
                return;
            }
            else
            {
                line = line.concat(word);
            }
            if (i + 1 != noofwords) {
                ++i;
            }
            else {
                // Everything fit, so line matches text and only the check box is added.
                this.items.addElement(new FormItem(true, selectedFlag, text2, (byte)6, line));
                if (!line.trim().equals(text.trim())) {
                    this.items.addElement(new FormItem(false, null, (byte)2, text.substring(line.length())));
                    break;
                }
                break;
            }
        }
    }
}
