/*
 * Builds a scrollable form on the phone canvas and handles its focus, scrolling and painting. The
 * constructor fills an ordered Vector of Setting items chosen by the form type code, and gives
 * each item a kind number: entry field, masked field, arrow field, label line, gap, push row,
 * check option, or field with an image. layoutItem and the draw helpers each turn a kind into a
 * pixel height, and those heights must match or scrolling and painting drift apart. Navigation
 * methods move selectedIndex and keep a window of item indexes (scrollTop to scrollBottom), plus
 * anchorBottom, which tells paint whether to draw down from the top or up from the bottom. Pixel
 * sizes are static and each constructor resets them from the font, so every form shares them.
 */
package bmir.chat;

import bmir.chat.com.projectgoth.Roshan.GatewayClient;
import bmir.chat.com.projectgoth.Roshan.Main;
import bmir.chat.com.projectgoth.Roshan.MessengerCanvas;
import bmir.chat.com.projectgoth.Roshan.UiUtils;
import bmir.chat.com.projectgoth.Roshan.UserProfile;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormScreen {

    // Gap height between items in pixels.
    private static int gapHeight = 3;

    // Height of each button in pixels
    private static int rowHeight;
    /**
     * Height of an option row; drawOption returns it plus 2.
     */
    private static int itemHeight;
    /**
     * Height of the image drawn under kind 16 fields; it stays 0 until a form of type 30 is built
     * or drawButton runs.
     */
    private static int imageHeight;
    /**
     * Height of one wrapped label line.
     */
    private static int lineHeight;

    // Height of each input field in pixels
    private static int fieldHeight;

    /**
     * Text that paint shows in the title bar.
     */
    public String title;

    /**
     * Form code chosen at construction; it picks the item set, the rule for the first selection,
     * and whether paint draws the background picture (42).
     */
    public int type;

    /**
     * Ordered Setting items; selectedIndex, scrollTop and scrollBottom are all indexes into this
     * list.
     */
    private Vector items = new Vector();

    /**
     * Left inset in pixels for labels and fields.
     */
    private static int margin = 4;

    /**
     * Height of the title strip and the y where top-anchored drawing starts; each constructor
     * resets it.
     */
    private static int contentTop;

    /**
     * Computed once when the class loads, from the screen width at that moment: a width of 176
     * gives 170.
     */
    private static int contentWidth = MessengerCanvas.screenWidth - 6;

    /**
     * Width of entry boxes: a contentWidth of 170 gives 150.
     */
    private static int fieldWidth = contentWidth - 20;

    /**
     * Index of the focused item.
     */
    private int selectedIndex = 0;
    /**
     * First item in the window; top-anchored painting starts here.
     */
    private int scrollTop = 0;
    /**
     * Last item in the window, which may be only partly visible; bottom-anchored painting starts
     * here.
     */
    private int scrollBottom = 0;
    /**
     * 1 makes paint draw upward from scrollBottom and 0 downward from scrollTop; scrollDown sets
     * it, scrollUp and selectPrevious clear it, and selectNext picks either.
     */
    private int anchorBottom = 0;

    public FormScreen(String title, int type, String data) {
        this.title = title;
        this.type = type;
        // sizes derived from the font height
        contentTop = lineHeight = fieldHeight = itemHeight = MessengerCanvas.measureGraphics.getFont().getHeight() + 2;
        // Push rows are two pixels taller: a font height of 14 gives 18.
        rowHeight = MessengerCanvas.measureGraphics.getFont().getHeight() + 4;
        // Each type code adds its own items; the order they are added is both display order and
        // navigation order.
        switch (this.type) {
            case 1:
                addLabel("Ver: " + Main.version);
                addLabel("Web: www.chatservice.example");
                addLabel("Wap: wap.chatservice.example");
                // Kind 4 items are blank gaps of gapHeight pixels.
                this.items.addElement(new Setting(false, null, 4, null));
                addLabel("Copyright 2006 Sample Software Ltd.");
                break;
            case 3:
                addLabel("Type of Contact:");
                // Kind 5 items are push rows; paint draws them as panels sized to their caption.
                this.items.addElement(new Setting(false, null, 5, "mig33"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Mobile Number"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "MSN"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Yahoo!"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Google Talk"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "AIM"));
                break;
            case 4:
                addField("mig33 Username", data);
                addOption("Share my mobile number", false, "Share Mobile");
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Continue"));
                break;
            case 8:
                addLabel(data + " has added you to his/her contact list.");
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Allow"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Reject"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, data, 5, "View User"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Skip"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Skip All"));
                this.items.addElement(new Setting(false, null, 4, null));
                addOption("Add " + data + " to my contact list", true, "Add to Contact List");
                addOption("Share my mobile number with " + data, false, "Share Mobile");
                break;
            case 9:
                addField("Display Name", null);
                addField("mig33 Username", null);
                addField("Mobile Number", null);
                addField("MSN Username", null);
                addField("Yahoo! ID", null);
                addField("Gtalk Username", null);
                addField("AIM Username", null);
                this.items.addElement(new Setting(false, null, 5, "Update"));
                break;
            case 11:
                addField("New room name", null);
                this.items.addElement(new Setting(false, null, 5, "Create"));
                this.items.addElement(new Setting(false, null, 5, "Help?"));
                break;
            case 12:
            case 18:
            case 35:
            case 36:
                // Splits data on newlines: a non-empty line is word-wrapped into labels and an
                // empty line becomes a gap. Example "Hi\n\nBye" gives label "Hi", a gap, then
                // label "Bye"; after a trailing newline no extra item is added.
                int start = 0;
                int pos = 0;
                while (start < data.length()) {
                    pos = data.indexOf("\n", start);
                    // No newline remains, so the rest of the text becomes the last label and the
                    // loop ends.
                    if (pos == -1) {
                        addLabel(data.substring(start, data.length()));
                        break;
                    } else if (data.substring(start, pos) == null || data.substring(start, pos).length() == 0) {
                        this.items.addElement(new Setting(false, null, 4, null));
                    } else {
                        addLabel(data.substring(start, pos));
                    }
                    // Step past the newline to the start of the next line.
                    start = pos + 1;
                }
                break;
            case 13:
                addField("Server", GatewayClient.gatewayHost);
                addField("Port", GatewayClient.clientVersion);
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Connect"));
                break;
            case 14:
                addLabel("Your username and password will be sent by SMS to your mobile phone.");
                this.items.addElement(new Setting(false, null, 4, null));
                addField("Mobile Number", MessengerCanvas.callOriginNumber);
                this.items.addElement(new Setting(false, null, 5, "Continue"));
                break;
            case 15:
                addField("Username", null);
                // Caption and masked kind 1 field are added directly rather than through addField,
                // so the field is masked and no gap follows it.
                this.items.addElement(new Setting(false, null, 2, "Password"));
                this.items.addElement(new Setting(false, null, 1, "Password"));
                // Check options start ticked when the stored setting equals 1.
                addOption("Save Password", MessengerCanvas.readSetting(1) == 1, "Save Password");
                addOption("Sign in as Invisible", MessengerCanvas.readSetting(13) == 1, "Sign in as Invisible");
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Login"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Register"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Forgot Details"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Connection Type"));
                this.items.addElement(new Setting(false, null, 4, null));
                addLabel("Connect to:");
                addOption("MSN", MessengerCanvas.readSetting(4) == 1, "MSN");
                addOption("Yahoo!", MessengerCanvas.readSetting(5) == 1, "Yahoo!");
                addOption("Google Talk", MessengerCanvas.readSetting(3) == 1, "Google Talk");
                addOption("AIM", MessengerCanvas.readSetting(7) == 1, "AIM");
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 4, null));
                addOption("Show offline contacts", MessengerCanvas.readSetting(6) == 1, "Show offline contacts");
                break;
            case 17:
                this.items.addElement(new Setting(false, null, 2, "Destination Number"));
                // Kind 3 fields draw a small arrow box at their right end.
                this.items.addElement(new Setting(false, null, 3, "Destination Number"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 2, "Origin Number"));
                this.items.addElement(new Setting(false, null, 3, "Origin Number"));
                this.items.addElement(new Setting(false, null, 4, null));
                // The Call-through option and the Compare Rates row exist only when the canvas
                // reports support; Call-through starts ticked when setting 15 equals 2.
                if (MessengerCanvas.supportsCallThrough) {
                    addOption("Call-through", MessengerCanvas.readSetting(15) == 2, "Call-through");
                    this.items.addElement(new Setting(false, null, 4, null));
                }
                this.items.addElement(new Setting(false, null, 5, "Call now"));
                this.items.addElement(new Setting(false, null, 4, null));
                if (MessengerCanvas.supportsCallThrough) {
                    this.items.addElement(new Setting(false, null, 5, "Compare Rates"));
                    this.items.addElement(new Setting(false, null, 4, null));
                }
                this.items.addElement(new Setting(false, null, 5, "Help?"));
                break;
            case 22:
                this.items.addElement(new Setting(false, null, 2, "Username"));
                // The address-style hint appears only when data is exactly "MSN".
                if (data.equals("MSN")) {
                    addLabel("(e.g. user@mail.com)");
                }
                this.items.addElement(new Setting(false, null, 0, "Username"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 2, "Password"));
                this.items.addElement(new Setting(false, null, 1, "Password"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Save"));
                break;
            case 23:
                addLabel("Invite your friends to join mig33. Get bonus credit when they activate their account.");
                this.items.addElement(new Setting(false, null, 4, null));
                addField("Mobile Number", null);
                addField("Your name", UserProfile.details[0]);
                this.items.addElement(new Setting(false, null, 5, "Invite Friend"));
                break;
            case 30:
                addField("Username", null);
                addField("Password", null);
                this.items.addElement(new Setting(false, null, 2, "Mobile Number"));
                this.items.addElement(new Setting(false, null, 2, "(Inc. Country Code)"));
                // The number field starts with asset string 1 as its text, in the same argument
                // place where setValueByLabel puts field text.
                this.items.addElement(new Setting(false, assets.getPropertyString((short) 1), 0, "Mobile Number"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 2, "Enter Security Code"));
                // Kind 16 is an entry field with the asset image drawn under it.
                this.items.addElement(new Setting(false, null, 16, "Enter Security Code"));
                // The image is decoded here only to learn its height, so layoutItem has it before
                // the first paint.
                Image img = Image.createImage(assets.getPropertyBytes((short) 3), 0, assets.getPropertyBytes((short) 3).length);
                imageHeight = img.getHeight();
                this.items.addElement(new Setting(false, null, 4, null));
                addOption("I agree to the terms and conditions (see www.chatservice.example)", true, "TC");
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Submit"));
                this.items.addElement(new Setting(false, null, 5, "Help?"));
                break;
            case 34:
                addField("Room Name", data);
                this.items.addElement(new Setting(false, null, 5, "Search"));
                this.items.addElement(new Setting(false, null, 5, "Help?"));
                break;
            case 40:
                addLabel("This is your mobile number. Please change it if it is incorrect.");
                this.items.addElement(new Setting(false, null, 4, null));
                addField("Mobile Number", MessengerCanvas.callOriginNumber);
                this.items.addElement(new Setting(false, null, 5, "Continue"));
                break;
            case 41:
                addLabel("Enter your authentication code to make calls, send SMS and receive your free credit!");
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Enter Code"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Resend Code"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Remind me later"));
                break;
            case 42:
                addLabel("Please select your connection type below. If you are unsure, try TCP first.");
                this.items.addElement(new Setting(false, null, 5, "TCP"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "HTTP"));
                this.items.addElement(new Setting(false, null, 4, null));
                this.items.addElement(new Setting(false, null, 5, "Manual"));
                break;
            case 43:
                // The text says TCP when Main.state is online and HTTP otherwise.
                addLabel("Connection test using " + (Main.state == Main.STATE_ONLINE ? "TCP" : "HTTP") + " is successful. Please select:");
                this.items.addElement(new Setting(false, null, 5, "Login"));
                addLabel("Or");
                this.items.addElement(new Setting(false, null, 5, "Registration"));
                this.items.addElement(new Setting(false, null, 4, null));
                break;
            case 49:
                addLabel("Starting mig33 for the first time. We are about to perform a few tests to ensure that the phone is configured correctly");
                break;
            default:
                break;
        }
        // Lays out the first window from the top: y starts as the space under the title bar and
        // each item's height is taken off it.
        this.scrollTop = 0;
        int y = MessengerCanvas.screenHeight - contentTop;
        int i = 0;
        while (i < this.items.size() && (y = layoutItem(i, y)) >= 0) {
            i++;
        }
        // scrollBottom becomes the first item that did not fit, or the last item if all fit.
        // Example: 100 pixels and four 30-pixel items leave 70, 40, 10, then -20 at index 3, so
        // scrollBottom is 3.
        this.scrollBottom = y < 0 ? i : i - 1;
        //select the first editable field if there is one
        int idx = 0;
        // Picks the item that starts with focus.
        switch (this.type) {
            case 1:
            case 12:
            case 18:
            case 35:
            case 36:
            case 49:
                // Read-only forms focus the top item, index 0.
                idx = this.scrollTop;
                break;
            case 15:
            case 40:
                // The login and mobile-number forms start on their first push row (Login or
                // Continue); both lists contain one, so the scan ends.
                while (getItemType(idx) != 5) {
                    ++idx;
                }
                break;
            default:
                // Other forms start on the first field, arrow field, image field or push row.
                while (getItemType(idx) != 5 && getItemType(idx) != 0 && getItemType(idx) != 1 && getItemType(idx) != 16 && getItemType(idx) != 3 && idx < this.items.size()) {
                    ++idx;
                }
                break;
        }
        // selectItem also shifts the window if the chosen item lies outside it.
        selectItem(idx);
    }

    /**
     * Replaces every entry field (kind 0) or image field (kind 16) whose caption equals key with a
     * new item that carries value as its text. A null key or value changes nothing, and when
     * several fields share the caption all of them are changed.
     */
    public final void setValueByLabel(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        for (int i = 0; i < this.size(); i++) {
            if ((this.getItemType(i) == 0 || this.getItemType(i) == 16)
                    && this.getItemLabel(i).equals(key)) {
                this.items.setElementAt(new Setting(false, value, this.getItemType(i), key), i);
            }
        }
    }

    /**
     * Word-wraps label into kind 2 lines no wider than contentWidth pixels, packing whole words
     * greedily. A single word wider than the limit gets its own line and is not cut; an empty
     * label adds nothing.
     */
    private synchronized void addLabel(String label) {
        int chop = 0;
        int cutfrom = 0;
        int pos = 0;
        // Counts words as spaces plus one: when no space remains indexOf returns -1, the increment
        // turns pos into 0 and the loop stops. "a b c" gives chop 3.
        if (label.length() > 0) {
            do {
                chop++;
                pos = label.indexOf(" ", pos);
            } while (++pos > 0);
        }
        cutfrom = 0;
        String cut = "";
        for (int i = 0; i < chop; i++) {
            String option;
            // Every word but the last ends at the next space, and the last runs to the end of the
            // string; two spaces in a row produce an empty word.
            if (i < chop - 1) {
                option = label.substring(cutfrom, label.indexOf(" ", cutfrom));
                cutfrom = label.indexOf(" ", cutfrom) + 1;
            } else {
                option = label.substring(cutfrom, label.length());
            }
            // The word still fits on the current line, so it is appended after a space.
            if (cut.length() > 0 && MessengerCanvas.measureGraphics.getFont().stringWidth(cut + " " + option) <= contentWidth) {
                cut = cut.concat(" " + option);
            } else if (cut.length() == 0 && MessengerCanvas.measureGraphics.getFont().stringWidth(option) <= contentWidth) {
                cut = cut.concat(option);
            } else {
                if (cut != null && cut.length() > 0) {
                    this.items.addElement(new Setting(false, null, 2, cut));
                }
                cut = option;
            }
            // Emits the final line after the last word.
            if (i + 1 == chop) {
                this.items.addElement(new Setting(false, null, 2, cut));
            }
        }
    }

    /**
     * Adds a field as three items: a caption label, a kind 0 field holding value as its text, and
     * a gap. setValueByLabel and setCredentials find fields by caption through the field item, not
     * through the label.
     */
    private void addField(String label, String value) {
        this.items.addElement(new Setting(false, null, 2, label));
        this.items.addElement(new Setting(false, value != null ? value : null, 0, label));
        this.items.addElement(new Setting(false, null, 4, null));
    }

    /**
     * Adds a kind 6 check option whose text is as many leading words as fit in contentWidth -
     * margin - 19 pixels, which leaves room for the 12-pixel tick box. Leftover text goes into one
     * kind 2 label after it and is not wrapped. selected sets the starting tick, and value is
     * stored with the option item.
     */
    private synchronized void addOption(String label, boolean selected, String value) {
        int chop = 0;
        int cutfrom = 0;
        int pos = 0;
        if (label.length() > 0) {
            do {
                chop++;
                pos = label.indexOf(" ", pos);
            } while (++pos > 0);
        }
        cutfrom = 0;
        String cut = "";
        for (int i = 0; i < chop; i++) {
            String option;
            if (i < chop - 1) {
                option = label.substring(cutfrom, label.indexOf(" ", cutfrom));
                cutfrom = label.indexOf(" ", cutfrom) + 1;
            } else {
                option = label.substring(cutfrom, label.length());
            }
            if (cut.length() > 0 && MessengerCanvas.measureGraphics.getFont().stringWidth(cut + " " + option) <= contentWidth - margin - 19) {
                cut = cut.concat(" " + option);
            } else if (cut.length() == 0 && MessengerCanvas.measureGraphics.getFont().stringWidth(option) <= contentWidth - margin - 19) {
                cut = cut.concat(option);
            } else {
                // only the first line becomes the option, the rest goes on a label below
                this.items.addElement(new Setting(true, selected, value, 6, cut));
                break;
            }
            if (i + 1 == chop) {
                this.items.addElement(new Setting(true, selected, value, 6, cut));
                break;
            }
        }
        // When the fitted text is not the whole label, the rest from cut.length() onward, starting
        // at the separating space, becomes one label. If the first word alone is too wide, the
        // option text is empty and the whole label goes below it.
        if (!cut.trim().equals(label.trim())) {
            this.items.addElement(new Setting(false, null, 2, label.substring(cut.length())));
        }
    }

    /**
     * Moves the window one item down and switches paint to bottom-anchored drawing. It estimates
     * the whole list as size() lines of lineHeight + 1 pixels instead of summing layoutItem, and
     * scrolls only when that estimate is taller than the space under the title bar. When
     * scrollBottom is already on the last item, only the anchor changes.
     */
    public final void scrollDown() {
        synchronized (this) {
            if (this.scrollBottom > this.size() - 1) {
                return;
            }
            int y = MessengerCanvas.screenHeight - contentTop;
            y -= this.size() * (lineHeight + 1);
            if (y < 0) {
                if (this.scrollBottom != this.size() - 1) {
                    this.scrollBottom++;
                    this.scrollTop++;
                }
                this.anchorBottom = 1;
            }
        }
    }

    /**
     * Moves focus to the next item that can take it: a field (kinds 0, 1, 3, 16), a push row (5)
     * or a selectable option (6). Labels, gaps and unselectable options are skipped, and if none
     * follow, the last item is chosen. When the new item is at or past scrollBottom, the window is
     * rebuilt so that it ends there.
     */
    public final void selectNext() {
        synchronized (this) {
            if (getSelectedIndex() < this.size() - 1) {
                int i = getSelectedIndex() + 1;
                while (i <= this.size() - 1
                        && getItemType(i) != 0
                        && getItemType(i) != 1
                        && getItemType(i) != 3
                        && getItemType(i) != 16
                        && getItemType(i) != 5
                        && (getItemType(i) != 6
                        || (getItemType(i) == 6 && !isSelectable(i)))) {
                    ++i;
                }
                // No focusable item follows, so the scan is held at the last index.
                if (i > this.size() - 1) {
                    i = this.size() - 1;
                }
                if (i > this.size() - 1) {
                    return;
                } else {
                    if (i >= this.scrollBottom) {
                        selectItem(i);
                        if (getItemType(i) == 6) {
                            // Unselectable options directly after it are pulled into view too, so
                            // scrollBottom can lie past the selected index.
                            while (i + 1 <= this.size() - 1 && getItemType(i + 1) == 6 && !isSelectable(i + 1)) {
                                ++i;
                            }
                        }
                        this.scrollBottom = i;
                        // Lays items out upward from scrollBottom to find how many fit above it.
                        int y = MessengerCanvas.screenHeight - contentTop;
                        i = this.scrollBottom;
                        while (i >= 0 && (y = layoutItem(i, y)) >= 0) {
                            i--;
                        }
                        // y > 0 can only mean the loop ran out of items with room to spare, so the
                        // list fits from index 0 and top-anchored drawing is kept. Otherwise the
                        // item that overflowed becomes scrollTop, partly hidden under the title
                        // bar, and paint draws upward.
                        if (y > 0) {
                            this.scrollTop = i + 1;
                            this.anchorBottom = 0;
                            return;
                        } else {
                            this.scrollTop = i;
                            this.anchorBottom = 1;
                        }
                        return;
                    } else {
                        // The new item is above the window edge; selectItem adjusts the window if
                        // needed.
                        selectItem(i);
                    }
                }
            }
        }
    }

    /**
     * Moves the window one item up, and back to top-anchored drawing, when the whole list is too
     * tall for the space under the title bar. Unlike scrollDown's estimate, the height check lays
     * out every item from index 0; at scrollTop 0 only the anchor is reset.
     */
    public final void scrollUp() {
        synchronized (this) {
            if (this.scrollTop >= 0) {
                int y = MessengerCanvas.screenHeight - contentTop;
                int i = 0;
                while (i < this.size() && (y = layoutItem(i, y)) >= 0) {
                    i++;
                }
                if (y < 0) {
                    if (this.scrollTop > 0) {
                        this.scrollBottom--;
                        this.scrollTop--;
                    }
                    this.anchorBottom = 0;
                }
            }
        }
    }

    /**
     * Moves focus back to the previous focusable item, skipping labels (2), gaps (4) and
     * unselectable options. The scan stops at index 0, and landing there leaves the selection
     * unchanged, so this method never focuses item 0.
     */
    public final void selectPrevious() {
        synchronized (this) {
            if (getSelectedIndex() > 0) {
                int i = getSelectedIndex() - 1;
                while (i > 0 && (getItemType(i) == 4 || getItemType(i) == 2 || (getItemType(i) == 6 && !isSelectable(i)))) {
                    --i;
                }
                if (i <= 0) {
                    return;
                } else {
                    selectItem(i);
                }
                // Walks back over the captions and gaps just above the chosen item so they scroll
                // into view with it. Example: a field at 5 with its caption at 4 and a gap at 3
                // moves i to 3.
                while (i - 1 >= 0 && (getItemType(i - 1) == 4 || getItemType(i - 1) == 2)) {
                    --i;
                }
                // If that point is at or above the top of the window, it becomes scrollTop and
                // scrollBottom is recomputed downward as in the constructor, with top-anchored
                // painting.
                if (i <= this.scrollTop) {
                    this.scrollTop = i;
                    int y = MessengerCanvas.screenHeight - contentTop;
                    i = this.scrollTop;
                    while (i < this.size() && (y = layoutItem(i, y)) >= 0) {
                        i++;
                    }
                    this.scrollBottom = i;
                    this.anchorBottom = 0;
                }
            }
        }
    }

    /**
     * Returns y minus the pixel height of the item at index; each height equals what the matching
     * draw helper returns. With a font height of 14: a field costs 18, a label 17, a gap 3, a push
     * row 20 and an option 18. Any other kind returns 0 rather than y, which leaves no room for
     * the items after it.
     */
    private int layoutItem(int index, int y) {
        switch (getItemType(index)) {
            case 0:
            case 1:
            case 3:
                return y - (fieldHeight + 2);
            case 2:
                return y - (lineHeight + 1);
            case 4:
                return y - gapHeight;
            case 5:
                return y - (rowHeight + 2);
            case 6:
                return y - (itemHeight + 2);
            case 16:
                return y - (fieldHeight + 3 + imageHeight);
        }
        return 0;
    }

    /**
     * Fills every kind 0 or 1 field captioned Username or Password, rebuilding the username as
     * kind 0 and the password as kind 1. It remembers the first empty one, the username before the
     * password, and focuses it when a later push row is reached, so focus moves only if a push row
     * follows the fields.
     */
    public final synchronized void setCredentials(String username, String password) {
        int toselect = -1;
        for (int i = 0; i < this.size(); i++) {
            if (getItemType(i) == 0 || getItemType(i) == 1) {
                if (getItemLabel(i).equals("Username")) {
                    items.setElementAt(new Setting(false, username, 0, "Username"), i);
                    if (username == null || username.length() == 0) {
                        toselect = i;
                    }
                } else if (getItemLabel(i).equals("Password")) {
                    items.setElementAt(new Setting(false, password, 1, "Password"), i);
                    if ((password == null || password.length() == 0) && toselect == -1) {
                        toselect = i;
                    }
                }
            } else if (getItemType(i) == 5 && toselect != -1) {
                selectItem(toselect);
            }
        }
    }

    /**
     * Accessors share the form's lock with the navigation methods and paint.
     */
    public final synchronized int size() {
        return this.items.size();
    }

    public final synchronized int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Kind number that drives layout, painting and navigation.
     */
    public final synchronized int getItemType(int i) {
        return ((Setting) items.elementAt(i)).type;
    }

    /**
     * Options can take focus only when this flag is set; selectNext and selectPrevious skip them
     * otherwise, and paint draws their tick box only then.
     */
    private synchronized boolean isSelectable(int i) {
        return ((Setting) items.elementAt(i)).checked;
    }

    /**
     * Tick state of an option; paint chooses the ticked icon from it.
     */
    public final synchronized boolean isItemChecked(int i) {
        return ((Setting) items.elementAt(i)).flagged;
    }

    public final synchronized void setItemChecked(int i, boolean b) {
        ((Setting) items.elementAt(i)).flagged = b;
    }

    /**
     * Sets the text that paint shows inside a field.
     */
    public final synchronized void setItemText(int i, String s) {
        ((Setting) items.elementAt(i)).label = s;
    }

    public final synchronized String getItemText(int i) {
        return ((Setting) items.elementAt(i)).label;
    }

    /**
     * Caption of the item: the text paint draws for labels, push rows and options, and the key
     * that setValueByLabel and setCredentials match.
     */
    public final synchronized String getItemLabel(int i) {
        return ((Setting) items.elementAt(i)).value;
    }

    /**
     * Draws one option row at (x, y): a 12 by 12 tick box only when selectable, then the text 12 +
     * margin pixels to the right, centred in itemHeight. The icon index encodes focus and tick: 0
     * neither, 1 ticked, 2 focused, 3 both. Returns itemHeight + 2, the same as layoutItem.
     */
    private static int drawOption(Graphics graphics, String text, int x, int y, boolean selected, boolean selectable, boolean checked) {
        graphics.setColor(0, 0, 0);
        if (selectable) {
            if (selected) {
                graphics.drawRGB(MessengerCanvas.loadEmoticon(checked ? 3 : 2), 0, 12, x, y + 2, 12, 12, true);
            } else {
                graphics.drawRGB(MessengerCanvas.loadEmoticon(checked ? 1 : 0), 0, 12, x, y + 2, 12, 12, true);
            }
        }
        graphics.drawString(text, x + margin + 12, y + (itemHeight / 2) - (MessengerCanvas.getFontHeight(graphics) / 2), Graphics.LEFT | Graphics.TOP);
        return itemHeight + 2;
    }

    /**
     * Draws one label line at the left margin, centred in lineHeight, and returns lineHeight + 1.
     */
    private static int drawLabel(Graphics graphics, String text, int y) {
        graphics.setColor(0, 0, 0);
        graphics.drawString(text, margin, y + (lineHeight / 2) - (MessengerCanvas.getFontHeight(graphics) / 2), Graphics.LEFT | Graphics.TOP);
        return lineHeight + 1;
    }

    /**
     * Draws an entry box fieldWidth pixels wide at the left margin. Kind 1 shows one asterisk per
     * character; kind 3 adds a gradient box with a right-pointing triangle at the right end and
     * truncates its text shorter so the box stays clear. Returns fieldHeight + 2 to match
     * layoutItem.
     */
    private static int drawTextField(Graphics graphics, int mode, String text, int y, boolean selected) {
        UiUtils.drawRaisedPanel(graphics, margin, margin + fieldWidth, y, y + fieldHeight);
        if (mode == 3) {
            // The arrow box is square, fieldHeight - 6 on each side and inset 3 pixels: a
            // fieldHeight of 16 gives 10.
            UiUtils.drawGradientPanel(graphics, margin + fieldWidth - fieldHeight + 3, margin + fieldWidth - 3, y + 3, y + fieldHeight - 3, 255, 255, 255, 188, 212, 246);
            graphics.setColor(0, 0, 0);
            // The triangle's tip sits near the right edge at mid height, with a base 5 pixels to
            // the left and 6 pixels tall.
            graphics.fillTriangle(margin + fieldWidth - (fieldHeight - 6) / 2, y + fieldHeight / 2,
                    margin + fieldWidth - (fieldHeight - 6) / 2 - 5, y + fieldHeight / 2 - 3,
                    margin + fieldWidth - (fieldHeight - 6) / 2 - 5, y + fieldHeight / 2 + 3);
        }
        // The focus face is drawn over the panel before the text, so the text stays on top.
        if (selected) {
            UiUtils.drawButtonFace(graphics, margin, margin + fieldWidth, y, y + fieldHeight);
        }
        if (text != null && text.length() > 0) {
            if (mode == 1) {
                StringBuffer temp = new StringBuffer();
                for (int i = 0; i < text.length(); i++) {
                    temp.append('*');
                }
                text = temp.toString();
            }
            graphics.setColor(0, 0, 0);
            if (mode == 3) {
                graphics.drawString(MessengerCanvas.truncateText(text, fieldWidth - fieldHeight - 4, graphics), margin + 4, y + (fieldHeight / 2) - (MessengerCanvas.getFontHeight(graphics) / 2), Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.drawString(MessengerCanvas.truncateText(text, fieldWidth - 6, graphics), margin + 4, y + (fieldHeight / 2) - (MessengerCanvas.getFontHeight(graphics) / 2), Graphics.LEFT | Graphics.TOP);
            }
        }
        return fieldHeight + 2;
    }

    /**
     * Draws a kind 16 item: a panel from the margin to half of margin + fieldWidth (x 4 to 77 when
     * fieldWidth is 150) holding the text, with the asset image below it. The image is decoded
     * from asset bytes on every call and imageHeight is refreshed each time. Returns fieldHeight +
     * imageHeight + 3, as layoutItem does.
     */
    private static int drawButton(Graphics graphics, String label, int y, boolean selected) {
        Image img = Image.createImage(assets.getPropertyBytes((short) 3), 0, assets.getPropertyBytes((short) 3).length);
        imageHeight = img.getHeight();
        UiUtils.drawRaisedPanel(graphics, margin, (margin + fieldWidth) / 2, y + 1, y + 1 + fieldHeight);
        if (selected) {
            UiUtils.drawButtonFace(graphics, margin, (margin + fieldWidth) / 2, y + 1, y + fieldHeight + 1);
        }
        if (label != null && label.length() > 0) {
            graphics.setColor(0, 0, 0);
            graphics.drawString(MessengerCanvas.truncateText(label, fieldWidth - 4, graphics), margin + 3, y + 2, Graphics.LEFT | Graphics.TOP);
        }
        graphics.drawImage(img, margin, y + fieldHeight + 3, Graphics.LEFT | Graphics.TOP);
        return fieldHeight + imageHeight + 3;
    }

    /**
     * Draws a push row as a gradient panel sized to its caption: the text width plus 10 pixels
     * wide and rowHeight tall, with the text 6 pixels in and centred vertically. Returns rowHeight
     * + 2.
     */
    private static int drawToggle(Graphics graphics, String label, int x, int y, boolean selected) {
        int endx = x + graphics.getFont().stringWidth(label) + 10;
        int endy = y + rowHeight;
        UiUtils.drawRaisedPanel(graphics, x, endx, y, endy);
        UiUtils.drawGradientPanel(graphics, x, endx, y, endy, 255, 255, 255, 188, 212, 246);
        if (selected) {
            UiUtils.drawButtonFace(graphics, x, endx, y, endy);
        }
        graphics.setColor(0, 0, 0);
        graphics.drawString(label, x + 6,
                y + ((endy - y) - MessengerCanvas.getFontHeight(graphics)) / 2, Graphics.LEFT | Graphics.TOP);
        return rowHeight + 2;
    }

    /**
     * Sets the focused index and nudges the window. Past scrollBottom, the top moves down one and
     * the bottom becomes index; above scrollTop, the top jumps to index and the bottom moves up
     * one. The shift is one step whatever the distance, and a label or gap that is the last item
     * is never focused.
     */
    public final synchronized void selectItem(int index) {
        if (index > this.scrollBottom) {
            this.scrollTop++;
            this.scrollBottom = index;
        } else if (index < this.scrollTop) {
            this.scrollTop = index;
            this.scrollBottom--;
        }
        if ((getItemType(index) != 2 && getItemType(index) != 4) || index != this.size() - 1) {
            this.selectedIndex = index;
        }
    }

    /**
     * Clears the screen and draws the visible items: down from contentTop starting at scrollTop,
     * or, when anchorBottom is set, up from near the bottom starting at scrollBottom. The title
     * bar is drawn after the items so it covers anything reaching into the top strip, then scroll
     * arrows mark where more items lie.
     */
    public final synchronized void paint(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, MessengerCanvas.screenWidth, MessengerCanvas.screenHeight);

        // Only form 42 draws a background picture behind its items.
        if (this.type == 42) {
            graphics.drawRGB(MessengerCanvas.loadEmoticon(42),
                    0,
                    MessengerCanvas.backgroundWidth,
                    // (width - backgroundWidth) / 2
                    (((MessengerCanvas.screenWidth - 6) / 2) - (MessengerCanvas.backgroundWidth / 2)),
                    // (top + height / 2) - (backgroundHeight / 2)
                    (contentTop + ((MessengerCanvas.screenHeight - contentTop) / 2) - (MessengerCanvas.backgroundHeight / 2)),
                    MessengerCanvas.backgroundWidth,
                    MessengerCanvas.backgroundHeight,
                    true);
        }

        int i, y;
        if (this.anchorBottom == 0) {
            y = contentTop;
            i = this.scrollTop;
            // Stops once y passes the screen bottom; the item that crossed it is drawn cut off.
            while (y <= MessengerCanvas.screenHeight && i <= this.size() - 1) {
                graphics.setStrokeStyle(Graphics.SOLID);
                switch (((Setting) this.items.elementAt(i)).type) {
                    case 2:
                        y += drawLabel(graphics, ((Setting) this.items.elementAt(i)).value, y);
                        break;

                    case 0:
                    case 1:
                    case 3:
                        y += drawTextField(graphics, ((Setting) this.items.elementAt(i)).type, ((Setting) this.items.elementAt(i)).label, y, i == this.getSelectedIndex());
                        break;

                    case 4:
                        y += gapHeight;
                        break;

                    case 5:
                        y += drawToggle(graphics, ((Setting) this.items.elementAt(i)).value, margin + 2, y, i == this.getSelectedIndex());
                        break;

                    case 16:
                        y += drawButton(graphics, ((Setting) this.items.elementAt(i)).label, y, i == this.getSelectedIndex());
                        break;

                    case 6:
                        y += drawOption(graphics, ((Setting) this.items.elementAt(i)).value, margin + 2, y, i == this.getSelectedIndex(), ((Setting) this.items.elementAt(i)).checked, ((Setting) this.items.elementAt(i)).flagged);
                        break;
                }

                i++;
            }

            UiUtils.drawTitleBar(graphics, this.title, contentTop, false);

            // An up arrow shows when items are hidden above the window.
            if (this.scrollTop > 0) {
                MessengerCanvas.drawArrowUp(graphics, MessengerCanvas.screenWidth - 8, contentTop + 4);
            }

            // y past the screen bottom means the last drawn item was cut off.
            if (y > MessengerCanvas.screenHeight) {
                MessengerCanvas.drawArrowDown(graphics, MessengerCanvas.screenWidth - 8, MessengerCanvas.screenHeight - 7);
            }

        } else {
            // Bottom-anchored drawing starts rowHeight + 4 above the screen bottom; each item is
            // drawn at y, then y moves up by that item's height before the item with the next
            // lower index.
            y = MessengerCanvas.screenHeight - rowHeight - 4;
            i = this.scrollBottom;
            while (y >= 0 && i >= 0) {
                switch (((Setting) this.items.elementAt(i)).type) {
                    // Image fields subtract the image height first, draw, then subtract the field
                    // height.
                    case 16:
                        y -= imageHeight;
                        drawButton(graphics, ((Setting) this.items.elementAt(i)).label, y, i == this.getSelectedIndex());
                        y -= fieldHeight;
                        break;

                    case 0:
                    case 1:
                    case 3:
                        y -= drawTextField(graphics, ((Setting) this.items.elementAt(i)).type, ((Setting) this.items.elementAt(i)).label, y, i == this.getSelectedIndex());
                        break;

                    case 2:
                        y -= drawLabel(graphics, ((Setting) this.items.elementAt(i)).value, y);
                        break;

                    case 4:
                        y -= gapHeight;
                        break;

                    case 5:
                        y -= drawToggle(graphics, ((Setting) this.items.elementAt(i)).value, margin + 2, y, i == this.getSelectedIndex());
                        break;

                    case 6:
                        y -= drawOption(graphics, ((Setting) this.items.elementAt(i)).value, margin + 2, y, i == this.getSelectedIndex(), ((Setting) this.items.elementAt(i)).checked, ((Setting) this.items.elementAt(i)).flagged);
                        break;
                }

                i--;
            }

            UiUtils.drawTitleBar(graphics, this.title, contentTop, false);

            // Arrows appear only when drawing ran above the screen top: the up arrow always, the
            // down arrow unless scrollBottom is the last item.
            if (y < 0) {
                if (this.scrollTop >= 0) {
                    MessengerCanvas.drawArrowUp(graphics, MessengerCanvas.screenWidth - 8, contentTop + 4);
                }
                if (this.scrollBottom != this.size() - 1) {
                    MessengerCanvas.drawArrowDown(graphics, MessengerCanvas.screenWidth - 8, MessengerCanvas.screenHeight - 7);
                }
            }
        }
    }
    /**
     * Asset source for form 30's prefilled number and for the image under kind 16 fields; it
     * starts null, so it must be assigned before those are built or painted.
     */
    public static GamePacket assets = null;
}
