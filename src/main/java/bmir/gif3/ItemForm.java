/*
 * Builds, scrolls and paints a vertical form of typed items (text, masked and drop-down fields,
 * labels, spacers, buttons, check items and a security-code field with an image) on an MIDP
 * canvas. The constructor fills the item Vector according to formType through addField,
 * addWrappedLabel and addWrappedLink. It then measures how many items fit below listTop and
 * selects a starting item. The navigation methods keep selectedIndex, firstVisible and lastVisible
 * consistent and switch bottomAnchored, which paint reads to decide whether items are laid out
 * downward from listTop or upward from the bottom edge. subtractItemHeight mirrors the heights
 * returned by the draw helpers, and the layout metrics are static, so every instance shares them
 * and each constructor call overwrites them.
 */
package bmir.gif3;

import bmir.gif3.com.projectgoth.Roshan.AppState;
import bmir.gif3.com.projectgoth.Roshan.GatewayClient;
import bmir.gif3.com.projectgoth.Roshan.Main;
import bmir.gif3.com.projectgoth.Roshan.PacketDispatcher;
import bmir.gif3.com.projectgoth.Roshan.UiHelper;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one form's items and scroll window; paint and the navigation bodies lock the same instance
 * monitor, so a repaint never interleaves with a scroll or selection change.
 */
public final class ItemForm {
    // ==================================================================================================================
    // Global Variables
    private static int spacerHeight = 3;
    /**
     * Y coordinate where the first item is drawn; it also serves as the title bar height passed to
     * UiHelper.drawTitleBar.
     */
    private static int listTop;
    /**
     * The constructor sets lineHeight, rowHeight and itemHeight to the canvas font height + 2 and
     * fieldHeight to font height + 4; with a 12-pixel font that gives 14 for rows, labels and
     * check items, and 16 for buttons.
     */
    private static int lineHeight, fieldHeight, itemHeight, rowHeight;
    /**
     * Left margin in pixels for labels, fields and the check-item text offset.
     */
    private static int padding = 4;
    /**
     * Computed once when the class is initialised, from AppState.screenWidth at that moment; a
     * 176-pixel screen gives wrapWidth 170 and fieldWidth 150.
     */
    private static int wrapWidth = (AppState.screenWidth - 6), fieldWidth = wrapWidth - 20;
    
    // Class Members
    // Item types: 0 text field, 1 password field, 2 label, 3 field with drop-down arrow,
    // 4 spacer, 5 button, 6 check item, 16 security code field with image
    private Vector items = new Vector();
    /**
     * Caption drawn in the title bar by paint.
     */
    public String title;
    /**
     * Chooses the item set built in the constructor and the starting selection rule; paint also
     * draws a centred bitmap only when it is 42.
     */
    public int formType;
    /**
     * selectedIndex indexes items; firstVisible and lastVisible bound the window of items that
     * paint walks from.
     */
    private int selectedIndex = 0, firstVisible = 0, lastVisible = 0;
    /**
     * 0 means paint lays items out downward from firstVisible at listTop; 1 means it lays them out
     * upward from lastVisible near the screen bottom.
     */
    private int bottomAnchored = 0;
    
    /**
     * Height of the security-code image; set in the constructor for form 30 and refreshed on every
     * drawImageItem, and read by subtractItemHeight and the bottom-anchored paint.
     */
    private static int imageHeight;
    
    //Loaded resources
    public static Packet resources = null;
    
    /**
     * Creates new form
     * @param title the form title.
     * @param formType the type of item form.
     * @param data some data specific to this form if any.
     */
    public ItemForm(String title, int formType, String data) {
        // Stored for paint, which passes it to the title bar.
        this.title = title;
        this.formType = formType;

        // Setup Form Properties
        lineHeight = rowHeight = itemHeight = listTop = AppState.canvas.getFont().getHeight() + 2;
        // Buttons use fieldHeight, which is two pixels taller than the other rows.
        fieldHeight = AppState.canvas.getFont().getHeight() + 4;
        
        // Generate Items
        switch (formType) {
            // Confirms the connection test, naming TCP when Main.connectionState equals
            // Main.statusConnected and HTTP otherwise, then offers two buttons separated by a
            // label.
            case 43:
                addWrappedLabel("Connection test using " + ((Main.connectionState == Main.statusConnected) ? "TCP" : "HTTP") + " is successful. Please select:");
                // In this constructor the Option arguments are flag, value, type and label; a type
                // 5 item is a button whose label is its caption.
                items.addElement(new Option(false, null, 5, "Login"));
                addWrappedLabel("Or");
                items.addElement(new Option(false, null, 5, "Registration"));
                // The trailing spacer leaves a gap below the last button.
                items.addElement(new Option(false, null, 4, null));
                break;
            case 4:
                // The username field is prefilled with data, which may be null and then shows an
                // empty field.
                addField("mig33 Username", data);
                // Adds a check item that starts unchecked; longer text would spill into a
                // following label.
                addWrappedLink("Share my mobile number", false, "Share Mobile");
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Continue"));
                break;
            case 11:
                addField("New room name", null);
                items.addElement(new Option(false, null, 5, "Create"));
                items.addElement(new Option(false, null, 5, "Help?"));
                break;
            // Server and port fields are prefilled from GatewayClient.gatewayHost and
            // GatewayClient.gatewayPort.
            case 13:
                addField("Server", GatewayClient.gatewayHost);
                addField("Port", GatewayClient.gatewayPort);
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Connect"));
                break;
            case 23:
                addWrappedLabel("Invite your friends to join mig33. Get bonus credit when they activate their account.");
                items.addElement(new Option(false, null, 4, null));
                addField("Mobile Number", null);
                // The name field is prefilled from PacketDispatcher.credentials[0].
                addField("Your name", PacketDispatcher.credentials[0]);
                items.addElement(new Option(false, null, 5, "Invite Friend"));
                break;
            // data is the other user's name; it appears in the label, in the two check-item texts,
            // and as the value of the "View User" button.
            case 8:
                addWrappedLabel(data + " has added you to his/her contact list.");
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Allow"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Reject"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, data, 5, "View User"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Skip"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Skip All"));
                items.addElement(new Option(false, null, 4, null));
                // Starts checked, unlike the mobile-sharing item below it.
                addWrappedLink("Add " + data + " to my contact list", true, "Add to Contact List");
                addWrappedLink("Share my mobile number with " + data, false, "Share Mobile");
                break;
            case 9:
                addField("Display Name", null);
                addField("mig33 Username", null);
                addField("Mobile Number", null);
                addField("MSN Username", null);
                addField("Yahoo! ID", null);
                addField("Gtalk Username", null);
                addField("AIM Username", null);
                items.addElement(new Option(false, null, 5, "Update"));
                break;
            case 41:
                addWrappedLabel("Enter your authentication code to make calls, send SMS and receive your free credit!");
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Enter Code"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Resend Code"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Remind me later"));
                break;
            // data is split at newlines, so data must not be null here. Each non-empty line
            // becomes wrapped labels and each empty line becomes a spacer: "A\n\nB" gives label A,
            // a spacer, then label B, and "A\n" gives only label A.
            case 12:
            case 18:
            case 35:
            case 36:
                int tempOffset = 0;
                while (tempOffset < data.length()) {
                    int tempIndex = data.indexOf("\n", tempOffset);
                    if (tempIndex == -1) {
                        // The last segment has no newline after it, so the rest of the string is
                        // wrapped and the loop ends.
                        addWrappedLabel(data.substring(tempOffset, data.length()));
                        break;
                    } else {
                        if (data.substring(tempOffset, tempIndex) == null || data.substring(tempOffset, tempIndex).length() == 0) {
                            items.addElement(new Option(false, null, 4, null));
                        } else {
                            addWrappedLabel(data.substring(tempOffset, tempIndex));    
                        }
                    }
                    // Moves past the newline; when it lands exactly on data.length() the loop
                    // stops without adding an empty trailing item.
                    tempOffset = tempIndex + 1;
                }                break;
            case 34:
                addField("Room Name", data);
                items.addElement(new Option(false, null, 5, "Search"));
                items.addElement(new Option(false, null, 5, "Help?"));
                break;
            case 14:
                // The number field is prefilled from AppState.mobileNumber.
                addWrappedLabel("Your username and password will be sent by SMS to your mobile phone.");
                items.addElement(new Option(false, null, 4, null));
                addField("Mobile Number", AppState.mobileNumber);
                items.addElement(new Option(false, null, 5, "Continue"));
                break;
            case 40:
                addWrappedLabel("This is your mobile number. Please change it if it is incorrect.");
                items.addElement(new Option(false, null, 4, null));
                addField("Mobile Number", AppState.mobileNumber);
                items.addElement(new Option(false, null, 5, "Continue"));
                break;
            // Sign-in form; the password caption and type 1 masked field are added directly
            // instead of through addField, so no spacer separates them from the check items.
            case 15: // Setup Sign In Form Items
                addField("Username", null);
                items.addElement(new Option(false, null, 2, "Password"));
                items.addElement(new Option(false, null, 1, "Password"));
                // Each check item starts checked only when its AppState setting equals 1.
                addWrappedLink("Save Password", (AppState.getSetting(1) == 1), "Save Password");
                addWrappedLink("Sign in as Invisible", (AppState.getSetting(13) == 1), "Sign in as Invisible");
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Login"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Register"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Forgot Details"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Connection Type"));
                items.addElement(new Option(false, null, 4, null));
                addWrappedLabel("Connect to:");
                addWrappedLink("MSN", (AppState.getSetting(4) == 1), "MSN");
                addWrappedLink("Yahoo!",(AppState.getSetting(5) == 1),  "Yahoo!");
                addWrappedLink("Google Talk", (AppState.getSetting(3) == 1), "Google Talk");
                addWrappedLink("AIM", (AppState.getSetting(7) == 1), "AIM");
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 4, null));
                addWrappedLink("Show offline contacts", (AppState.getSetting(6) == 1), "Show offline contacts");
                break;
            case 42:
                addWrappedLabel("Please select your connection type below. If you are unsure, try TCP first.");
                items.addElement(new Option(false, null, 5, "TCP"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "HTTP"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Manual"));
                break;
            // Both number inputs are type 3 fields, drawn with a drop-down arrow.
            case 17:
                items.addElement(new Option(false, null, 2, "Destination Number"));
                items.addElement(new Option(false, null, 3, "Destination Number"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 2, "Origin Number"));
                items.addElement(new Option(false, null, 3, "Origin Number"));
                items.addElement(new Option(false, null, 4, null));
                // The call-through check item and the rate-comparison button are added only when
                // AppState.callRatesEnabled is set; call-through starts checked when setting 15
                // equals 2.
                if (AppState.callRatesEnabled) {
                     addWrappedLink("Call-through", (AppState.getSetting(15) == 2), "Call-through");
                     items.addElement(new Option(false, null, 4, null));
                }
                items.addElement(new Option(false, null, 5, "Call now"));
                items.addElement(new Option(false, null, 4, null));
                if (AppState.callRatesEnabled) {
                    items.addElement(new Option(false, null, 5, "Compare Rates"));
                    items.addElement(new Option(false, null, 4, null));
                }
                items.addElement(new Option(false, null, 5, "Help?"));
                break;    
            // data must not be null; the example-address hint label appears only for one specific
            // data value.
            case 22:
                items.addElement(new Option(false, null, 2, "Username"));
                if (data.equals("MSN")) addWrappedLabel("(e.g. user@mail.com)");
                items.addElement(new Option(false, null, 0, "Username"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 2, "Password"));
                items.addElement(new Option(false, null, 1, "Password"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Save"));
                break;
            // Registration form; the static resources packet must already be loaded, since its
            // string attribute 1 prefills the mobile number and its byte attribute 3 holds the
            // code image.
            case 30:
                addField("Username", null);
                addField("Password", null);
                items.addElement(new Option(false, null, 2, "Mobile Number"));
                items.addElement(new Option(false, null, 2, "(Inc. Country Code)"));
                items.addElement(new Option(false, resources.getStringAttribute((short)1), 0, "Mobile Number"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 2, "Enter Security Code"));
                // Type 16 is the security-code input, drawn with the image beneath it.
                items.addElement(new Option(false, null, 16, "Enter Security Code"));
                // The image is decoded here only to learn its height, so the visibility pass below
                // can count the image row.
                Image captchaImage = Image.createImage(resources.getBytesAttribute((short)3), 0, resources.getBytesAttribute((short)3).length);
                imageHeight = captchaImage.getHeight();
                items.addElement(new Option(false, null, 4, null));
                // Starts checked and carries "TC" as its data.
                addWrappedLink("I agree to the terms and conditions (see www.chatservice.example)", true, "TC");
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Submit"));
                items.addElement(new Option(false, null, 5, "Help?"));
                break;
            // Informational form made only of labels and a spacer, so the starting selection is
            // set by firstVisible rather than by searching for an input.
            case 1:
                addWrappedLabel("Ver: " + Main.version);
                addWrappedLabel("Web: www.chatservice.example");
                addWrappedLabel("Wap: wap.chatservice.example");
                items.addElement(new Option(false, null, 4, null));
                addWrappedLabel("Copyright 2006 Sample Media Ltd.");
                break;
            case 3:
                addWrappedLabel("Type of Contact:");
                items.addElement(new Option(false, null, 5, "mig33"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Mobile Number"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "MSN"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Yahoo!"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "Google Talk"));
                items.addElement(new Option(false, null, 4, null));
                items.addElement(new Option(false, null, 5, "AIM"));
                break;
            case 49:
                addWrappedLabel("Starting mig33 for the first time. We are about to perform a few tests to ensure that the phone is configured correctly");
                break;
        }

        // Check Visibility of Items
        firstVisible = 0;
        // Counts down the space below listTop item by item until it goes negative; with
        // screenHeight 208 and listTop 14 there are 194 pixels to fill.
        int tempHeight = AppState.screenHeight - listTop;
        int i;
        for (i = 0; i < items.size(); i++) {
            tempHeight = subtractItemHeight(i, tempHeight);
            if (tempHeight < 0) break;
        }
        // After a break, i is the first item that does not fully fit and becomes lastVisible; when
        // everything fits, i equals the item count, so lastVisible is the final index.
        lastVisible = (tempHeight < 0) ? i : i - 1;

        // Select Appropriate Field
        int selectedIndex = 0;
        switch (formType) {
            // Forms 15 and 40 start on their first button; the loop has no upper bound, so these
            // forms must contain a type 5 item, as both do.
            case 15:
            case 40:
                while (!(getItemType(selectedIndex) == 5)) selectedIndex++;
                break;
            case 1:
            case 12:
            case 18:
            case 35:
            case 36:
            case 49:
                // Text-only forms start on the first visible item, which is index 0 here.
                selectedIndex = firstVisible;
                break;
            default:
                while (!(getItemType(selectedIndex) == 5 || getItemType(selectedIndex) == 0 || getItemType(selectedIndex) == 1 || getItemType(selectedIndex) == 16 || getItemType(selectedIndex) == 3 || selectedIndex >= this.items.size())) selectedIndex++; 
                break;
        }
        // Besides storing the index, setSelectedIndex moves the window if the index lies past
        // lastVisible.
        setSelectedIndex(selectedIndex);
    }
    // ==================================================================================================================
    // Data Handling Methods

    /**
     * Updates the specified field name with the given value.
     * @param name the name of the field.
     * @param value the value for the field.
     */
    public final void setFieldValue(String name, String value) {
        // A null name or value leaves the form unchanged.
        if (name == null || value == null) return;
        // Every text or security-code field whose label equals name is replaced by a new Option
        // holding the value, with flag false and the same type and label; labels, buttons and
        // masked fields are never matched.
        for (int i = 0; i < getItemCount(); i++)
            if (getItemType(i) == 0 || getItemType(i) == 16)
                if (getItemLabel(i).equals(name))
                    items.setElementAt(new Option(false, value, getItemType(i), name), i);
    }

    /**
     * Adds a labelled input field (title, input, spacer) to the ItemForm instance.
     * @param name the name of the input field.
     * @param value inserts value if provided.
     */
    private void addField(String name, String value) {
        // A field is three items (caption label, input and spacer); the input reuses name as its
        // label, which setFieldValue and updateCredentials match on.
        items.addElement(new Option(false, null, 2, name));
        // Both branches of the conditional yield value, so a null value simply leaves the field
        // empty.
        items.addElement(new Option(false, ((value != null) ? value : null), 0, name));
        items.addElement(new Option(false, null, 4, null));
    }
    // ==================================================================================================================
    // Navigation Methods

    /**
     * Scrolls contents of the form down by a single item.
     */
    public final void scrollDown() {
        // Shifts the window down by one item without changing the selection.
        synchronized (this) {
            if (lastVisible <= getItemCount()-1) {
                // Decides overflow with a uniform estimate of lineHeight + 1 per item rather than
                // the per-type heights of subtractItemHeight; with 20 items and lineHeight 14 that
                // is 300 pixels, more than 194, so the window may move.
                int tempHeight = (AppState.screenHeight - listTop) - (getItemCount() * (lineHeight + 1));
                if (tempHeight < 0) {
                    // Once lastVisible is the final item, the window no longer moves.
                    if (lastVisible != getItemCount()-1) {
                        lastVisible += 1;
                        firstVisible += 1;
                    }
                    // Set even when the window did not move, so paint keeps drawing from
                    // lastVisible upward.
                    bottomAnchored = 1;
                }
            }
        }
    }

    /**
     * Moves the selection to the next selectable item, scrolling the form if needed.
     */
    public final void selectNext() {
        synchronized (this) {
            // Already on the last item, so there is nothing further to select.
            if (getSelectedIndex() >= getItemCount()-1) return;
            int nextItem = (getSelectedIndex()+1);
            
            // Advance until the next valid item is found
            while (nextItem <= getItemCount()-1 &&
                    !(getItemType(nextItem) == 0 || getItemType(nextItem) == 1 || getItemType(nextItem) == 3 || getItemType(nextItem) == 16 || getItemType(nextItem) == 5 ||
                    (getItemType(nextItem) == 6 && isItemFlagged(nextItem) == true))) nextItem++;
            
            // If no selectable item follows, the target becomes the last index; setSelectedIndex
            // still declines it when that item is a label or spacer.
            if (nextItem > getItemCount()-1) nextItem = getItemCount()-1;
            if (nextItem > getItemCount()-1) return;         
            
            // When the target sits at or beyond the bottom of the window, the window is rebuilt so
            // that it ends at the target; otherwise only the selection moves.
            if (nextItem >= lastVisible) {
                setSelectedIndex(nextItem);
                // For a check item, lastVisible is pushed over any immediately following unflagged
                // type 6 items so they stay on screen with it.
                if (getItemType(nextItem) == 6) {
                    while (nextItem+1 <= getItemCount()-1 && getItemType(nextItem+1) == 6 && isItemFlagged(nextItem+1) == false)
                        nextItem++;
                }
                lastVisible = nextItem;
                // Walks backward from lastVisible, subtracting item heights until the space below
                // listTop runs out.
                int tempHeight = (AppState.screenHeight - listTop);
                int tempIndex = 0;
                for (tempIndex = lastVisible; tempIndex >= 0; tempIndex--) {
                    tempHeight = subtractItemHeight(tempIndex, tempHeight);
                    if (tempHeight < 0) break;
                }

                // A positive remainder means the loop passed index 0 with room to spare, leaving
                // tempIndex at -1 and firstVisible at 0 in top-down mode; otherwise tempIndex is
                // the item that only partly fits, and paint draws upward from lastVisible.
                if (tempHeight > 0) {
                    firstVisible = tempIndex + 1;
                    bottomAnchored = 0;
                } else {
                    firstVisible = tempIndex;
                    bottomAnchored = 1;
                }
            } else
                setSelectedIndex(nextItem);
        }
    }

    /**
     * Scrolls contents of the form up by a single item.
     */
    public final void scrollUp() {
        // Shifts the window up by one item without changing the selection.
        synchronized (this) {
            if (firstVisible < 0) return;
            // Repeats the constructor's fit test over the whole list, and the window moves only
            // when the items overflow the screen.
            int tempHeight = AppState.screenHeight - listTop;
            int i;
            for (i = 0; i < getItemCount(); i++) {
                tempHeight = subtractItemHeight(i, tempHeight);
                if (tempHeight < 0) break;
            }

            if (tempHeight < 0) {
                // At the top the indices stay put, but bottomAnchored is still cleared so paint
                // returns to top-down layout.
                if (firstVisible > 0) {
                    lastVisible -= 1;
                    firstVisible -= 1;
                }
                bottomAnchored = 0;
            }
        }
    }

    /**
     * Moves the selection to the previous selectable item, scrolling the form if needed.
     */
    public final void selectPrevious() {
        synchronized (this) {
            // Does nothing while the first item is selected.
            if (getSelectedIndex() > 0) {
                int prevItem = getSelectedIndex()-1;
                while (prevItem > 0 && (getItemType(prevItem) == 4 || getItemType(prevItem) == 2 || (getItemType(prevItem) == 6 && isItemFlagged(prevItem) == false))) prevItem--;
                // Selection moves only to a candidate above index 0, so this method never selects
                // item 0.
                if (prevItem > 0) {
                    setSelectedIndex(prevItem);
                    while (prevItem-1 >= 0 && (getItemType(prevItem-1) == 4 || getItemType(prevItem-1) == 2)) prevItem--;
                    // The window is rebuilt top-down from that point only when it reaches at or
                    // above firstVisible.
                    if (prevItem <= firstVisible) {
                        firstVisible = prevItem;
                        int tempHeight = AppState.screenHeight - listTop;
                        int i;
                        for (i = firstVisible; i < getItemCount(); i++) {
                            tempHeight = subtractItemHeight(i, tempHeight);
                            if (tempHeight < 0) break;
                        }
                        // lastVisible becomes the first item that does not fully fit, or the item
                        // count when all remaining items fit.
                        lastVisible = i;
                        bottomAnchored = 0;
                    }
                }
            }
        }
    }

    /**
     * Subtracts the height of the item at the given index from the given height.
     * @param itemIndex index of the item.
     * @param heightToSubtract the height to subtract from.
     * @return the remaining height, or 0 for an unknown item type.
     */
    private int subtractItemHeight(int itemIndex, int heightToSubtract) {
        // Heights match what the draw helpers return. With a 12-pixel font, fields take 16, labels
        // 15, buttons 18, check items 16, spacers 3, and the security-code field 17 plus
        // imageHeight.
        switch (getItemType(itemIndex)) {
            case 0:
            case 1:
            case 3:
                heightToSubtract -= (rowHeight + 2);
                break;
            case 2:
                heightToSubtract -= (lineHeight + 1);
                break;
            case 5:
                heightToSubtract -= (fieldHeight + 2);
                break;
            case 6:
                heightToSubtract -= (itemHeight + 2);
                break;
            case 4:
                heightToSubtract -= spacerHeight;
                break;
            case 16: //Image
                heightToSubtract -= (rowHeight + 3 + imageHeight);
                break;
            default:
                return 0;
        }
        return heightToSubtract;
    }
    
    // ==================================================================================================================
    // Getter/Setter Methods

    /**
     * Fills in the username and password fields and selects the first empty one.
     * @param username the username to set.
     * @param password the password to set.
     */
    public final synchronized void updateCredentials(String username, String password) {
        // Remembers the first empty Username field, or failing that the first empty Password
        // field, as the item to select.
        int selectIndex = -1;
        for (int i = 0; i < getItemCount(); i ++) {
            // Matching fields are rewritten as type 0 for Username and type 1 for Password,
            // whatever type they had before.
            if (getItemType(i) == 0 || getItemType(i) == 1) {
                if (getItemLabel(i).equals("Username")) {
                    items.setElementAt(new Option(false, username, 0, "Username"), i);
                    if (username == null || username.length() == 0) selectIndex = i;
                } else if (getItemLabel(i).equals("Password")) {
                    items.setElementAt(new Option(false, password, 1, "Password"), i);
                    if (password == null || password.length() == 0) {
                        if (selectIndex == -1) selectIndex = i;
                    }
                }
            } else {
                // The remembered selection is applied on reaching a button, and applied again at
                // each later button. In the sign-in form, a saved username with an empty password
                // selects the masked field at index 4 once the Login button is reached.
                if (getItemType(i) == 5)
                    if (selectIndex != -1)
                        setSelectedIndex(selectIndex);
            }
        }
    }    
    
    /**
     * Retrieves the number of items managed by this container.
     * @return number of child items.
     */
    public final synchronized int getItemCount() {
        // Counts every item, including labels and spacers.
        return items.size();
    }

    /**
     * Retrieves the index of the currently selected item.
     * @return index of highlighted item.
     */
    public final synchronized int getSelectedIndex() {
        return this.selectedIndex;
    }
    /**
     * Returns the type of item at the specified index.
     * @param index index of item to query type.
     * @return the item type.
     */
    public final synchronized int getItemType(int index) {
        // Index must be within range, since Vector.elementAt throws ArrayIndexOutOfBoundsException
        // otherwise; the loops in this class check bounds before calling.
        return ((Option) items.elementAt(index)).type;
    }

    /**
     * Returns the flag of the item at the specified index; it is set on check items.
     * @param index index of item to query.
     * @return the item flag.
     */
    private synchronized boolean isItemFlagged(int index) {
        // selectNext and selectPrevious use the flag to decide whether a type 6 item can be
        // selected, and paint uses it to decide whether to draw its check box.
        return ((Option) items.elementAt(index)).flagged;
    }

    /**
     * Returns whether the specified index is checked or unchecked.
     * @param index index of item to query state.
     * @return true for checked ; false for unchecked.
     */
    public final synchronized boolean isItemChecked(int index) {
        // Reads the state drawn as the check box of a type 6 item.
        return ((Option) items.elementAt(index)).checked;
    }

    /**
     * Sets the checked state of a specified item.
     * @param index index of the item to be modified.
     * @param checked true -> check item ; false -> uncheck item.
     */
    public final synchronized void setItemChecked(int index, boolean checked) {
        ((Option) items.elementAt(index)).checked = checked;
    }
    /**
     * Sets the value of a particular item. Used for input elements such as textfields.
     * @param index index of the item to be modified.
     * @param value the value to be set for the item.
     */
    public final synchronized void setItemValue(int index, String value) {
        ((Option) items.elementAt(index)).value = value;
    }

    /**
     * Returns the item value stored at the specified index.
     * @param index index of the item to be returned.
     * @return the item value.
     */
    public final synchronized String getItemValue(int index) {
        // Holds the entered text for fields and the extra data passed to some buttons and check
        // items.
        return ((Option)items.elementAt(index)).value;
    }

    /**
     * Returns the item label stored at the specified index.
     * @param index index of the item.
     * @return the item label.
     */
    public final synchronized String getItemLabel(int index) {
        // Holds the caption for labels, buttons and check items, and the lookup name for fields.
        return ((Option)items.elementAt(index)).label;
    }
    
    /**
     * Resets the current selected index, reflecting the current selected item.
     * @param index index of item.
     */
    public final synchronized void setSelectedIndex(int index) {
        // Moving past lastVisible advances firstVisible by one and stretches lastVisible to the
        // index; with firstVisible 0 and lastVisible 5, index 7 gives 1 and 7. Moving above
        // firstVisible puts the top at the index and pulls lastVisible back by one.
        if (index > lastVisible) {
            firstVisible += 1;
            lastVisible = index;
        } else if (index < firstVisible) {
            firstVisible = index;
            lastVisible -= 1;
        }
        // A label or spacer at the final position is never selected, although the window change
        // above has already taken effect.
        if ((getItemType(index) == 2 || getItemType(index) == 4) && index == getItemCount()-1) return;
        this.selectedIndex = index;
    }
    // ==================================================================================================================
    // Paint Related Methods
    
    /**
     * Draws a particular item form instance onto the specified graphics context.
     * @param g the specific canvas on which to draw the item form.
     */
    public final synchronized void paint(Graphics g) {
        // Items are drawn in the small proportional font, while wrapping widths and row heights
        // were measured with the font of AppState.canvas.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        // Clears the whole screen to white before anything else is drawn.
        g.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
        
        if (formType == 42) {
             // Draws bitmap 42 centred horizontally within screenWidth - 6 and vertically in the
             // area below listTop; it is drawn before the items, so they paint over it.
             g.drawRGB(AppState.loadEmoticonPixels(42), 0, AppState.bitmapWidth, ((AppState.screenWidth - 6) / 2 - AppState.bitmapWidth / 2), (listTop + (AppState.screenHeight-listTop) / 2 - AppState.bitmapHeight/2), AppState.bitmapWidth, AppState.bitmapHeight, true);
        }         
        
        // Top-down layout: each draw helper returns the height it used, which advances yOffset
        // from listTop, and drawing stops once yOffset passes the screen bottom.
        if (bottomAnchored == 0) { // Normal
            Graphics buffer = g;
            ItemForm form = this;

            int yOffset = listTop;
            for (int i = firstVisible; yOffset <= AppState.screenHeight && i <= form.getItemCount()-1; i++) {
                buffer.setStrokeStyle(Graphics.SOLID);
                // Unknown item types draw nothing and add no height.
                switch (((Option) items.elementAt(i)).type) {
                    case 2:
                        yOffset += ItemForm.drawLabel(buffer, ((Option)items.elementAt(i)).label, yOffset);
                        break;
                    case 4:
                        yOffset += spacerHeight;
                        break;
                    case 6:
                        // The check box is drawn only when the item is flagged.
                        yOffset += ItemForm.drawTextItem(buffer, ((Option) items.elementAt(i)).label, padding + 2, yOffset, (i == form.getSelectedIndex()), ((Option) items.elementAt(i)).flagged, ((Option) items.elementAt(i)).checked);
                        break;
                    case 16:
                        yOffset += ItemForm.drawImageItem(buffer, ((Option) items.elementAt(i)).value, yOffset, (i == form.getSelectedIndex()));
                        break;
                    case 5:
                        yOffset += ItemForm.drawButtonItem(buffer, ((Option) items.elementAt(i)).label, padding + 2, yOffset, (i == form.getSelectedIndex()));
                        break;
                    case 0:
                    case 1:
                    case 3:
                        yOffset += ItemForm.drawFieldItem(buffer, ((Option) items.elementAt(i)).type, ((Option) items.elementAt(i)).value, yOffset, (i == form.getSelectedIndex()));
                        break;
                }
            }

            int xReference = AppState.screenWidth;
            int yReference = AppState.screenHeight;

            // The title bar is drawn after the items, so it covers anything drawn into the top
            // strip.
            UiHelper.drawTitleBar(buffer, form.title, ItemForm.listTop, false);
            // The up arrow shows whenever items exist above firstVisible.
            if (firstVisible > 0) AppState.drawUpArrow(buffer, xReference-8, listTop + 4);
            // The down arrow shows when the last drawn item ended below the screen edge.
            if (yOffset > AppState.screenHeight) {
                AppState.drawDownArrow(buffer, xReference-8, yReference-7);
            }   
        } else { // Anchor to Bottom
            Graphics buffer = g;
            ItemForm form = this;

            // Bottom-anchored layout starts one button height plus 4 pixels above the bottom and
            // walks from lastVisible toward index 0; each item is drawn at the current yOffset,
            // which is then lowered by the height the helper returns.
            int yOffset = AppState.screenHeight - fieldHeight - 4;
            for (int i = lastVisible; yOffset >= 0 && i >= 0; i--) {
                switch (((Option)items.elementAt(i)).type) {
                    case 0:
                    case 1:
                    case 3:
                        yOffset -= ItemForm.drawFieldItem(buffer, ((Option) items.elementAt(i)).type, ((Option) items.elementAt(i)).value, yOffset, (i == form.getSelectedIndex()));
                        break;
                    case 2:
                        yOffset -= ItemForm.drawLabel(buffer, ((Option) items.elementAt(i)).label, yOffset);
                        break;
                    case 4:
                        yOffset -= spacerHeight;
                        break;
                    case 16:
                        // The image item lowers yOffset by imageHeight before drawing and by
                        // rowHeight afterwards.
                        yOffset -= imageHeight;
                        ItemForm.drawImageItem(buffer, ((Option) items.elementAt(i)).value, yOffset, (i == form.getSelectedIndex()));
                        yOffset -= rowHeight;
                        break;
                    case 6:
                        yOffset -= ItemForm.drawTextItem(buffer, ((Option) items.elementAt(i)).label, padding + 2, yOffset, (i == form.getSelectedIndex()), ((Option) items.elementAt(i)).flagged, ((Option) items.elementAt(i)).checked);
                        break;
                    case 5:
                        yOffset -= ItemForm.drawButtonItem(buffer, ((Option) items.elementAt(i)).label, padding + 2, yOffset, (i == form.getSelectedIndex()));
                        break;
                }
            }

            int xReference = AppState.screenWidth;
            int yReference = AppState.screenHeight;

            UiHelper.drawTitleBar(buffer, form.title, listTop, false);
            // Scroll arrows appear in this mode only when drawing ran above the top edge; the down
            // arrow also needs lastVisible to be short of the final item.
            if (yOffset < 0) {
                if (firstVisible >= 0) AppState.drawUpArrow(buffer, xReference - 8, listTop + 4);
                if (lastVisible != form.getItemCount()-1) AppState.drawDownArrow(buffer, xReference-8, yReference - 7);
            }
        }
    }
    // ==================================================================================================================
    // Item Form Drawing Methods

    /**
     * Draws a specific form based item to the given graphics instance.
     * @param g a Graphics instance belonging to a particular MIDP Canvas.
     * @param label the caption of the text item.
     * @param xOffset left bound of the drawing area.
     * @param yOffset top bound of the drawing area.
     * @param highlighted indicator for item state.
     * @param drawAccessory whether to draw the check box.
     * @param checked state of the check box.
     * @return the height used by the item.
     */
    private static int drawTextItem(Graphics g, String label, int xOffset, int yOffset, boolean highlighted, boolean drawAccessory, boolean checked) {
        // The check bitmap index is (checked ? 1 : 0) + (highlighted ? 2 : 0), drawn 12 by 12
        // pixels at yOffset + 2.
        g.setColor(0x000000);
        if (drawAccessory) {
            if (highlighted)
                g.drawRGB(AppState.loadEmoticonPixels((checked == true) ? 3 : 2), 0, 12, xOffset, yOffset+2, 12, 12, true);
            else
                g.drawRGB(AppState.loadEmoticonPixels((checked == true) ? 1 : 0), 0, 12, xOffset, yOffset+2, 12, 12, true);
        }
        // The text is offset by padding + 12 past xOffset whether or not a box is drawn, and is
        // centred vertically in itemHeight.
        g.drawString(label, xOffset + padding + 12, yOffset + itemHeight/2 - AppState.measureTextLineHeight(g)/2, Graphics.TOP | Graphics.LEFT);
        // Returns itemHeight + 2, the same height subtractItemHeight uses for type 6.
        return itemHeight + 2;
    }

    /**
     * Draws a text label.
     * @param g the graphics context.
     * @param value the text to draw.
     * @param yOffset top bound of the drawing area.
     * @return the height used by the label.
     */
    private static int drawLabel(Graphics g, String value, int yOffset) {
        g.setColor(0x000000);
        // The text is centred vertically within lineHeight.
        g.drawString(value, padding, yOffset + ItemForm.lineHeight/2 - AppState.measureTextLineHeight(g)/2, Graphics.TOP | Graphics.LEFT);

        // Returns lineHeight + 1, the same height subtractItemHeight uses for labels.
        return ItemForm.lineHeight + 1;
    }

    /**
     * Draws an input field; passwords are masked and type 3 gets a drop-down arrow.
     * @param g the graphics context.
     * @param type the item type.
     * @param value the field value.
     * @param yOffset top bound of the drawing area.
     * @param highlighted indicator for item state.
     * @return the height used by the field.
     */
    private static int drawFieldItem(Graphics g, int type, String value, int yOffset, boolean highlighted) {
        // The frame spans fieldWidth from the left padding and is rowHeight tall.
        UiHelper.drawRaisedFrame(g, padding, padding + fieldWidth, yOffset, yOffset + rowHeight);

        // Drop-down fields get a gradient box inset 3 pixels at the right end and a right-pointing
        // triangle; with rowHeight 14, the tip sits 4 pixels in from the frame's right edge and
        // the base 5 pixels further left, 6 pixels tall.
        if (type == 3) {
            UiHelper.drawGradientPanel(g, padding + fieldWidth - rowHeight + 3, padding + fieldWidth - 3, yOffset + 3, yOffset + rowHeight - 3, 0xFF, 0xFF, 0xFF, 0xBC, 0xD4, 0xF6);
            g.setColor(0x000000);
            g.fillTriangle((padding + fieldWidth - (rowHeight - 6)/2), yOffset + rowHeight/2, (padding + fieldWidth - (rowHeight - 6)/2 - 5), yOffset + rowHeight/2 - 3, (padding + fieldWidth - (rowHeight - 6)/2 - 5), yOffset + rowHeight/2 + 3);
        }
        // The highlight is drawn before the text so the value stays on top.
        if (highlighted) UiHelper.drawOrangeHeader(g, padding, padding + fieldWidth, yOffset, yOffset + rowHeight);

        if (value != null && value.length() > 0) {
            // Masking keeps the length, so "abc" shows as "***".
            if (type == 1) {
                StringBuffer asterisks = new StringBuffer();
                for (int i = 0; i < value.length(); i++) asterisks.append('*');
                value = asterisks.toString();
            }

            g.setColor(0x000000);
            // Drop-down values are truncated narrower to keep clear of the arrow box; with
            // fieldWidth 150 and rowHeight 14 the limit is 132 pixels, against 144 for other
            // fields.
            if (type == 3)
                g.drawString(AppState.truncateText(value, fieldWidth - rowHeight - 4, g), padding + 4, yOffset + rowHeight/2 - AppState.measureTextLineHeight(g)/2, Graphics.TOP | Graphics.LEFT);
            else
                g.drawString(AppState.truncateText(value, fieldWidth - 6, g), padding + 4, yOffset + rowHeight/2 - AppState.measureTextLineHeight(g)/2, Graphics.TOP | Graphics.LEFT);
        }

        // Returns rowHeight + 2, the same height subtractItemHeight uses for types 0, 1 and 3.
        return rowHeight + 2;
    }

    /**
     * Draws the security code field with the code image below it.
     * @param g the graphics context.
     * @param label the field value.
     * @param yOffset top bound of the drawing area.
     * @param highlighted indicator for item state.
     * @return the height used by the item.
     */
        private static int drawImageItem(Graphics g, String label, int yOffset, boolean highlighted) {
        // The image is decoded from resources on every paint, so resources must stay loaded while
        // this form is shown, and imageHeight is refreshed each time.
        Image img = Image.createImage(resources.getBytesAttribute((short)3), 0, resources.getBytesAttribute((short)3).length);
        imageHeight = img.getHeight();
        
        // The input frame is half of padding + fieldWidth wide; fieldWidth 150 gives a right edge
        // at 77.
        UiHelper.drawRaisedFrame(g, padding, ((padding + fieldWidth) / 2), yOffset+1, yOffset+1 + rowHeight);
        if (highlighted) UiHelper.drawOrangeHeader(g, padding, ((padding + fieldWidth) / 2), yOffset+1, yOffset+1 + rowHeight);
        if (label != null && label.length() > 0) {
            g.setColor(0x000000);
            g.drawString(AppState.truncateText(label, fieldWidth - 4, g), padding+3, yOffset+2, Graphics.TOP | Graphics.LEFT);
        }
        // The image is placed rowHeight + 3 pixels below the item's top, under the frame.
        g.drawImage(img, padding, yOffset + rowHeight + 3, Graphics.TOP | Graphics.LEFT);
        // Returns rowHeight + imageHeight + 3, matching subtractItemHeight for type 16.
        return rowHeight + imageHeight + 3;
    }

    /**
     * Draws a button sized to its label.
     * @param g the graphics context.
     * @param label the button caption.
     * @param xOffset left bound of the drawing area.
     * @param yOffset top bound of the drawing area.
     * @param highlighted indicator for item state.
     * @return the height used by the button.
     */
    private static int drawButtonItem(Graphics g, String label, int xOffset, int yOffset, boolean highlighted) {
        // Button width follows the caption in the graphics context's current font, plus 10 pixels,
        // and the text starts 6 pixels in.
        int boxWidth = g.getFont().stringWidth(label) + 10;
        int boxHeight = fieldHeight;

        UiHelper.drawRaisedFrame(g, xOffset, xOffset + boxWidth, yOffset, yOffset + boxHeight);
        UiHelper.drawGradientPanel(g, xOffset, xOffset + boxWidth, yOffset, yOffset + boxHeight, 0xFF, 0xFF, 0xFF, 0xBC, 0xD4, 0xF6);
        if (highlighted) UiHelper.drawOrangeHeader(g, xOffset, xOffset + boxWidth, yOffset, yOffset + boxHeight);

        g.setColor(0x000000);
        g.drawString(label, xOffset + 6, yOffset + (boxHeight - AppState.measureTextLineHeight(g)) / 2, Graphics.TOP | Graphics.LEFT);

        // Returns fieldHeight + 2, matching subtractItemHeight for buttons.
        return boxHeight + 2;
    }
    
    /**
     * Word-wraps text into type 2 label items that fit wrapWidth, measured with the canvas font.
     */
    private synchronized void addWrappedLabel(String text) {
        int wrappedLines = 0;
        int position = 0;
        String wrappedText = new String();
        if (text.length() > 0) {
            // Counts space-separated words: indexOf returns -1 after the last space, and
            // ++position turns that into 0, ending the loop; "a b c" gives 3 and "Or" gives 1.
            do {
                wrappedLines += 1;
                position = text.indexOf(" ", position);    
            } while (++position > 0);
        }

        // Empty text leaves wrappedLines at 0, so no label is added.
        int start = 0;
        for (int j = 0; j < wrappedLines; j++) {
            String temp = "";
            if (j < wrappedLines - 1) {
                // Every word except the last ends at the next space, and start moves just past
                // that space.
                temp = text.substring(start, text.indexOf(" ", start));
                start = text.indexOf(" ", start) + 1;
            } else {
                temp = text.substring(start, text.length());   
            }

            // Greedy filling: a word joins the current line when the line plus a space and the
            // word still fits.
            if (wrappedText.length() > 0 && AppState.canvas.getFont().stringWidth(wrappedText + " " + temp) <= wrapWidth) {
                wrappedText = wrappedText.concat(" " + temp);    
            } else if (wrappedText.length() == 0 && AppState.canvas.getFont().stringWidth(temp) <= wrapWidth) {
                wrappedText = wrappedText.concat(temp);
            } else {
                // The finished line is emitted and the word opens a new line; a single word wider
                // than wrapWidth becomes its own line, unbroken.
                if (wrappedText != null && wrappedText.length() > 0)
                    items.addElement(new Option(false, null, 2, wrappedText));
                wrappedText = temp;
            }

            // The last line is always emitted after the final word.
            if (j + 1 == wrappedLines)
                items.addElement(new Option(false, null, 2, wrappedText));
        }
    } 
    
    /**
     * Adds text as a type 6 check item carrying checked and data, wrapping to a width narrower by
     * 19 + padding pixels; with wrapWidth 170 and padding 4 that is 147.
     */
    private synchronized void addWrappedLink(String text, boolean checked, String data) {
        int wrappedLines = 0;
        int position = 0;
        String wrappedText = new String();
        if (text.length() > 0) {
            do {
                wrappedLines += 1;
                position = text.indexOf(" ", position);    
            } while (++position > 0);
        }

        int start = 0;
        for (int j = 0; j < wrappedLines; j++) {
            String temp = "";
            if (j < wrappedLines - 1) {
                temp = text.substring(start, text.indexOf(" ", start));
                start = text.indexOf(" ", start) + 1;
            } else {
                temp = text.substring(start, text.length());   
            }

            // The same greedy filling as addWrappedLabel, against the narrower limit.
            if (wrappedText.length() > 0 && AppState.canvas.getFont().stringWidth(wrappedText + " " + temp) <= (wrapWidth - 19 - padding)) {
                wrappedText = wrappedText.concat(" " + temp);    
            } else if (wrappedText.length() == 0 && AppState.canvas.getFont().stringWidth(temp) <= (wrapWidth - 19 - padding)) {
                wrappedText = wrappedText.concat(temp);
            } else {
                // On the first word that does not fit, only the text gathered so far becomes the
                // check item, and the method ends.
                items.addElement(new Option(true, checked, data, 6, wrappedText));
                if (!wrappedText.trim().equals(text.trim())) {
                    // The remaining text becomes one unwrapped label, cut at the check item's
                    // character length; if "Show offline" fits but the next word does not, the
                    // label is " contacts", keeping its leading space.
                    items.addElement(new Option(false, null, 2, text.substring(wrappedText.length())));
                }
                break;
            }

            // Reaching the last word means every word fitted, so the whole text becomes the check
            // item and the follow-up label is normally skipped.
            if (!((j + 1) == wrappedLines)) continue;
            items.addElement(new Option(true, checked, data, 6, wrappedText));
            if (!wrappedText.trim().equals(text.trim())) {
                items.addElement(new Option(false, null, 2, text.substring(wrappedText.length())));
            }
            break;
        }
    }
}
