package bmir.gif3;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import alert.AlertHelper;
import bmir.gif3.com.projectgoth.Roshan.AppState;

/**Tab bar of the open chats*/
public final class ColorUtil {

    /**Top index*/
    private int topIndex = -1;

    /**Bottom index*/
    private int bottomIndex = -1;

    /**Selected chat item index*/
    private int selectedIndex = -1;

    /**
     * Width of the screen
     */
    private static int screenWidth = AppState.screenWidth;

    /**
     * Height of the tab bar
     */
    private static int screenHeight = AppState.titleBarHeight;

    /**
     *  Canvas for paint the chat form
     */
    private AppState canvas;

    /**
     * Source of the user roster
     */
    private Roster source;

    /**Chat items list*/
    private Vector items;

    /**Constructor*/
    public ColorUtil(AppState canvas, Roster source) {
        /*Assign Initial Parameters*/
        this.canvas = canvas;
        this.source = source;
        items = new Vector();
    }

    /**get the selected index
     * @return the index of the selected item*/
    public final int getSelectedIndex() {
        /*Return the index of the selected item*/
        return selectedIndex;

    }

    /**Clear the lists*/
    public final void clear() {
        /*Lock this object*/
        synchronized (this) {
            /*Remove all chat items*/
            items.removeAllElements();
            /*Clear the roster items*/
            Roster.clearItems();
            /*Reintialize the index parameters*/
            topIndex = -1;
            // All three at -1 is the empty state: paint then draws only the Friends tab, since
            // index -1 stands for that tab throughout this class.
            bottomIndex = -1;
            selectedIndex = -1;
        }
    }

    /**get the chat item  of specific index
     * @param index index of the chat item
     * @return the specific chat item*/
    public final ChatItem getItem(int index) {
        /*Return the item at the index*/
        return (ChatItem) items.elementAt(index);
    }

    /**
     * Notify to user when presence of a fried changes
     * @param userid User id of the friend
     * @param type Type of the presence
     */
    public final void setPresence(int userid, int type) {
        /*Locked the chat items*/
        synchronized (items) {
            /*Parameters required for request*/
            int itemIndex = -1;
            /*Search for the items*/
            for (int i = 0; i < items.size(); i++) {
                /*If item matches list item*/
                if (((ChatItem) items.elementAt(i)).getStatus() != -1 && ((ChatItem) items.elementAt(i)).getStatus() == userid) {
                    /*Track the index*/
                    itemIndex = i;
                    /*Break loop*/
                    break;
                }
            }
            /*If item found and the presence of the item is changed*/
            if ((itemIndex != -1) && ((((ChatItem) items.elementAt(itemIndex)).getMessageId() != type))) {
                /*Add the new notification*/
                ((ChatItem) items.elementAt(itemIndex)).addMessage(3, "Info", new StringBuffer(String.valueOf(((ChatItem) items.elementAt(itemIndex)).getText())).append(type == 1 ? " is online" : (type == 3) ? " is busy" : ((type == 4) ? " is away" : " is offline")).toString().trim(), null, (short) 1, -1, -1);
                /*Notify new message to user if selected chat window is not same*/
                if (ColorUtil.this.selectedIndex != itemIndex && !((ChatItem) this.items.elementAt(itemIndex)).isLocked()) {
                    /*Lock the chat window*/
                    ((ChatItem) this.items.elementAt(itemIndex)).setLocked(true);
                    /*Acquire lock for repaint*/
                    canvas.acquireRepaintLock();
                }
                // When setting 2 is 1, every reported change sounds an alert, even on the selected
                // tab; only the unread mark above is limited to other tabs.
                if (AppState.getSetting(2) == 1) {
                    AlertHelper.show(AlertType.INFO, canvas.display);
                }
            }
        }
    }

    /**Remove the selected item*/
    public final void removeSelected() {
        /*Lock this object*/
        synchronized (this) {
            /*Lock chat items*/
            synchronized (items) {
                /*Remove the element*/
                if (selectedIndex != -1) items.removeElementAt(selectedIndex);
                /*If item is removed shift the index*/
                if (selectedIndex != -1) {
                    // The selection keeps its slot, which now holds the next chat, unless the
                    // removed chat was the last; then selection and window move one step left.
                    if (selectedIndex == bottomIndex) {
                        if (((items.size() <= 0) || (bottomIndex != 0)) && (bottomIndex > items.size() - 1)) {
                            // Closing the only chat: top stays at -1, so all three end at -1
                            // instead of top dropping to -2.
                            if (items.size() == 0 && bottomIndex == 0) {
                                /*Shift the index*/
                                selectedIndex--;
                                bottomIndex--;
                            } else {
                                selectedIndex--;
                                bottomIndex--;
                                topIndex--;
                            }
                        }
                    } else if (selectedIndex == topIndex) {
                        // The removed chat was the left tab of the pair, so the chat before it, or
                        // Friends at -1, becomes selected and the pair shifts left with it.
                        selectedIndex--;
                        topIndex--;
                        bottomIndex--;
                    }
                }
            }
            /*Select the command set for the new selection*/
            AppState.commandSet = (selectedIndex == -1) ? 10 : 6;
        }
    }

    /**
     * Update List Data
     * @param message Message data
     * @param mode Message mode
     * @param type Type of the message
     */
    public final void addContact(Buddy message, int mode, int type) {
        // Lock order is this, then items, as in every method here that takes both; changing it in
        // one place risks deadlock.
        synchronized (this) {
            synchronized (this.items) {
                ChatItem item = null;
                int last = -1;
                int i;
                // An existing chat matches if any one of timestamp, author, target, subject or
                // content equals the message's; the first such item in list order takes the new
                // message.
                for (i = 0; i < ColorUtil.this.items.size(); i++)
                    if (((((item = (ChatItem) this.items.elementAt(i)).getTimestamp() != null) && (item.getTimestamp().equals(message.timestamp))) || (((item.getAuthor() != null) && (item.getAuthor().equals(message.author))) || (((item.getTarget() != null) && (item.getTarget().equals(message.target))) || (((item.getSubject() != null) && (item.getSubject().equals(message.subject))) || ((item.getContent() != null) && (item.getContent().equals(message.content)))))))) {
                        item.setMessage(message);
                        last = i;
                        break;
                    }
                // Reopening a known chat makes it the right tab of the visible pair and clears its
                // unread mark.
                if (last != -1) {
                    ((ChatItem) this.items.elementAt(last)).setKind(mode);
                    setSelectedIndex(last);
                    // An unread (locked) item holds one repaint lock, taken when setPresence or
                    // addMessage locked it; returning it keeps the count matched, and at zero
                    // pending repaints stop.
                    if (((ChatItem) this.items.elementAt(last)).isLocked()) {
                        ((ChatItem) this.items.elementAt(last)).setLocked(false);
                        ColorUtil.this.canvas.repaintLocks--;
                        if (ColorUtil.this.canvas.repaintLocks <= 0) {
                            AppState.repaintPending = false;
                        }
                    }
                } else {
                    // A new chat goes to the end and is selected as the right tab; with a single
                    // chat top is -1, so Friends shows on its left.
                    this.items.addElement(item = new ChatItem(message, mode, null, 1, this.canvas));
                    topIndex = this.items.size() - 2;
                    bottomIndex = this.items.size() - 1;
                    ColorUtil.this.selectedIndex = ColorUtil.this.bottomIndex;
                }
            }
            canvas.setState(0);
            // Command set 6 goes with a chat tab selected and 10 with the Friends tab, as in
            // removeSelected and moveSelection.
            AppState.commandSet = 6;
        }
    }

    /**
     * Updates item's title string and resets message.
     * @param title Title of the item
     * @param content Content of the item
     */
    public final void updateItemText(String title, String content) {
        synchronized (this) {
            int i = -1;
            // A non-null content is compared with each item's timestamp key; null acts on the
            // selected tab. No match, or Friends selected, changes nothing.
            if (content != null) {
                for (int j = 0; j < this.items.size(); j++) {
                    if (content.equals(((ChatItem) this.items.elementAt(j)).getTimestamp())) {
                        i = j;
                        break;
                    }
                }
            } else {
                i = selectedIndex;
            }
            if (i != -1) {
                ChatItem r = (ChatItem) items.elementAt(i);
                r.setTitle(title);
                r.setMessage((Buddy) null);
                r.resetState(2);
            }
        }
    }

    /**
     * Update message
     * @param kind Kind of message
     * @param itemid Id of the item
     * @param moduleName Name of the module
     * @param keyType Type of the module
     * @param from From's name
     * @param to To's name
     * @param mode Mode of the message
     * @param title Title of the message
     * @param subject Subject of the message
     * @param messageStickerID Sticker ID
     * @param messageId Id of the message
     */

    public final void addMessage(int kind, int itemid, String moduleName, int keyType, String from, String to, int mode, String title, String subject, short messageStickerID, int conMessageID, int messageId) {
        /*Lock this object*/
        synchronized (this) {
            /*Lock the chat item list*/
            synchronized (this.items) {
                /*Index of the chat item*/
                int ind = -1;
                /*Chat item object*/
                ChatItem r = null;

                /*Check in the chat list, is there an item available for newly received message*/
                for (int j = 0; j < this.items.size(); j++) {
                    /*Fetch an element in the item list*/
                    r = (ChatItem) this.items.elementAt(j);

                    /*Match by the sender's key or by the group title*/
                    if ((from != null) && ((keyType == 1) && ((r.getTimestamp() != null) && (r.getTimestamp().equals(from))))) {
                        ind = j;
                        break;

                    } else if (from != null) {
                        // keyType picks the item key compared with from: 1 timestamp, 4 author, 6
                        // target, 5 subject, 8 content. A null from never matches by key.
                        if ((keyType == 4) && ((r.getAuthor() != null) && (r.getAuthor().equals(from)))) {
                            ind = j;
                            break;

                        } else if ((keyType == 6) && ((r.getTarget() != null) && (r.getTarget().equals(from)))) {
                            ind = j;
                            break;

                        } else if ((keyType == 5) && ((r.getSubject() != null) && (r.getSubject().equals(from)))) {
                            ind = j;
                            break;

                        } else if ((keyType == 8) && ((r.getContent() != null) && (r.getContent().equals(from)))) {
                            ind = j;
                            break;
                        }
                    }
                    // Modes 2 and 3 also match by title, checked for every item after the key
                    // checks fail, even when from is null.
                    if ((mode == 3) || (mode == 2)) {
                        if ((r.getTitle() != null) && (r.getTitle().equals(title))) {
                            ind = j;
                            break;
                        }
                    }
                }

                // moduleName is trimmed on both paths below, so it must not be null.
                if (ind != -1) {
                    // In modes 2 and 3, to equal to the title switches kind to 3; with mode 2 the
                    // entry is then labelled Group Chat instead of to.
                    if ((mode == 3) || (mode == 2)) {
                        if (title.equals(to)) {
                            kind = 3;
                        }
                    } else {
                        // from is non-null here, since outside modes 2 and 3 an item only matches
                        // through from. A message whose to equals from is labelled with the item's
                        // text.
                        if (from.equals(to))
                            to = r.getText();
                    }

                    ((ChatItem) this.items.elementAt(ind)).addMessage(kind, ((mode == 3) || (mode == 2)) ?
                            ((kind == 3) && (mode == 2)) ? "Group Chat" : to : to, moduleName.trim(), subject, messageStickerID, conMessageID, messageId);

                } else {
                    if ((mode != 3) && (mode != 2)) {
                        // Unknown sender: reuse the roster entry for itemid when there is one,
                        // else build a Buddy from from alone.
                        if (itemid != -1) {
                            if (ColorUtil.this.source.indexOfChat(itemid) != -1) {
                                r = new ChatItem(Roster.getItem(ColorUtil.this.source.indexOfChat(itemid)), keyType, null, mode, this.canvas);
                            } else {
                                // from is stored under attribute 57 always, and again under 59,
                                // 75, 79 or 77 for keyType 4, 6, 8 or 5.
                                Buddy rItem = new Buddy(from, -1, -1, 0);
                                rItem.setAttribute(57, from);
                                if (keyType == 4) {
                                    rItem.setAttribute(59, from);
                                }
                                if (keyType == 6) {
                                    rItem.setAttribute(75, from);
                                }
                                if (keyType == 8) {
                                    rItem.setAttribute(79, from);
                                }
                                if (keyType == 5) {
                                    rItem.setAttribute(77, from);
                                }
                                r = new ChatItem(rItem, keyType, null, mode, this.canvas);
                            }
                        } else {
                            // Without an itemid only attribute 57 is set, whatever keyType is.
                            Buddy rItem = new Buddy(from, -1, -1, 0);
                            rItem.setAttribute(57, from);
                            r = new ChatItem(rItem, keyType, null, mode, this.canvas);
                        }
                    } else {
                        // Modes 2 and 3 keep no Buddy; the item is known by its title.
                        r = new ChatItem(null, keyType, title, mode, this.canvas);
                        if (title.equals(to)) {
                            kind = 3;
                        }
                    }

                    this.items.addElement(r);
                    // The entry is labelled with the item's text, else Group Chat when kind is 3
                    // and the item state is 2, else the sender.
                    ind = this.items.size() - 1;
                    // Top and bottom are equal only when both are -1, so the first chat appears
                    // right of Friends without moving the selection.
                    if (bottomIndex == topIndex) {
                        bottomIndex = ind;
                    }
                    ((ChatItem) this.items.elementAt(ind)).addMessage(kind, r.getText() != null ? r.getText() : ((kind == 3) && (r.getState() == 2)) ? "Group Chat" : to, moduleName.trim(), subject, messageStickerID, conMessageID, messageId);

                    // Only mode 3 opens the new chat at once; other modes just appear and get the
                    // unread mark below.
                    if (mode == 3) {
                        setSelectedIndex(ind);
                        AppState.commandSet = 6;
                    }
                }
                /*Notify new message to user if selected chat window is not same*/
                if (ColorUtil.this.selectedIndex != ind && !((ChatItem) this.items.elementAt(ind)).isLocked()) {
                    /*Lock the chat window*/
                    ((ChatItem) this.items.elementAt(ind)).setLocked(true);
                    /*Acquire lock for repaint*/
                    canvas.acquireRepaintLock();
                }
            }
            // When setting 2 is 1, every message sounds an alert, including those for the selected
            // tab, after the items lock is dropped.
            if (AppState.getSetting(2) == 1) {
                AlertHelper.show(AlertType.INFO, canvas.display);
            }
        }
    }

    /**Paint the content of the tab, which includes the background
     * @param graphics graphics object*/
    public final void paint(Graphics graphics) {
        /*Lock the current object*/
        synchronized (this) {
            /*Lock the chat items*/
            synchronized (this.items) {
                /*Flag*/
                boolean closedToRight = false;
                /*Paint the background color*/
                for (int i = 0; i < ColorUtil.screenHeight - 1; i++) {
                    // Rows fade from the first color at row 0 to the second at row screenHeight -
                    // 2; the last row is left for the separator. With a 20 px bar, row 9 gets red
                    // (0xf3*9 + 0xc5*9) / 18 = 220.
                    int[] c = ColorUtil.interpolate(0xc5, 0xda, 0xf7, 0xf3, 0xf8, 0xfe, i, 0, screenHeight - 2);
                    graphics.setColor(c[0], c[1], c[2]);
                    graphics.drawLine(0, i, screenWidth, i);
                }
                /*Set the color*/
                graphics.setColor(0x3b, 0x61, 0x9c);
                /*Draw the separation line*/
                graphics.drawLine(0, ColorUtil.screenHeight - 1, ColorUtil.screenWidth, ColorUtil.screenHeight - 1);

                /*draw left arrow*/
                if (this.topIndex >= 0) {
                    // The left arrow shows whenever a tab, Friends included, lies left of the
                    // pair; it blinks if any chat before topIndex is unread.
                    for (int i = 0; i < this.topIndex; i++)
                        if (((ChatItem) this.items.elementAt(i)).isLocked()) {
                            closedToRight = true;
                            break;
                        }
                    // The arrow spans rows pos - 8 to pos; with a 20 px bar pos is 13, so rows 5
                    // to 13.
                    int pos = (ColorUtil.screenHeight / 2) + 3;
                    graphics.setColor(0x00, 0x00, 0x00);
                    graphics.drawLine(1, pos - 4, 5, pos - 8);
                    graphics.drawLine(5, pos - 8, 5, pos + 0);
                    graphics.drawLine(5, pos + 0, 1, pos - 4);
                    // The orange fill is drawn only in the blink-on phase, so the arrow flashes as
                    // canvas.blinkOn toggles.
                    if (closedToRight & canvas.blinkOn) {
                        graphics.setColor(0xff, 0x80, 0x00);
                        graphics.drawLine(2, pos - 4, 2, pos - 4);
                        graphics.drawLine(3, pos - 5, 3, pos - 3);
                        graphics.drawLine(4, pos - 6, 4, pos - 2);
                    }
                }
                /*draw right arrow*/
                closedToRight = false;
                // The right arrow shows while chats exist past bottomIndex, blinking if any of
                // them is unread.
                if (this.bottomIndex < (this.items.size() - 1)) {
                    for (int i = this.items.size() - 1; i > this.bottomIndex; i--)
                        if (((ChatItem) this.items.elementAt(i)).isLocked()) {
                            closedToRight = true;
                            break;
                        }
                    int pos = (ColorUtil.screenHeight / 2) + 3;
                    graphics.setColor(0x00, 0x00, 0x00);
                    graphics.drawLine(ColorUtil.screenWidth - 2, pos - 4, ColorUtil.screenWidth - 6, pos - 8);
                    graphics.drawLine(ColorUtil.screenWidth - 6, pos - 8, ColorUtil.screenWidth - 6, pos + 0);
                    graphics.drawLine(ColorUtil.screenWidth - 6, pos + 0, ColorUtil.screenWidth - 2, pos - 4);
                    if (closedToRight & canvas.blinkOn) {
                        graphics.setColor(0xff, 0x80, 0x00);
                        graphics.drawLine(ColorUtil.screenWidth - 5, pos - 6, ColorUtil.screenWidth - 5, pos - 2);
                        graphics.drawLine(ColorUtil.screenWidth - 4, pos - 5, ColorUtil.screenWidth - 4, pos - 3);
                        graphics.drawLine(ColorUtil.screenWidth - 3, pos - 4, ColorUtil.screenWidth - 3, pos - 4);
                    }
                }
                // The leftmost tab starts at x 8, clear of the 6 px arrow. Each slot step is the
                // tab width minus half the bar height, so neighbours overlap along the slant:
                // screen 176 and bar 20 give width 82, step 72.
                int x = 8;
                int selectedx = 8;

                /*Shift the x to the width of the tab*/
                for (int i = this.topIndex; i < this.bottomIndex; i++)
                    x += ((ColorUtil.screenWidth - 12) / 2) - (ColorUtil.screenHeight / 2);
                /*Paint the tabs*/
                for (int i = this.bottomIndex; i >= this.topIndex; i--) {
                    // Tabs are drawn right to left so each overlaps its right neighbour; the
                    // selected one is skipped here and drawn last so it sits on top.
                    if (i == this.selectedIndex) {
                        selectedx = x;
                        x -= ((ColorUtil.screenWidth - 12) / 2) - (ColorUtil.screenHeight / 2);
                    } else {
                        x -= this.drawTab(x, i, false, graphics) - (ColorUtil.screenHeight / 2);
                    }
                }
                /*Paint the selected tab on top*/
                drawTab(selectedx, this.items.size() == 0 ? -1 : this.selectedIndex, true, graphics);
            }
        }
    }

    /**Paint each tab
     * @param x x value of the tab
     * @param index index of the tab
     * @param active active mode
     * @param graphics graphics object
     * @return the measurement of width*/
    private int drawTab(int x, int index, boolean active, Graphics graphics) {
        /*Width of the tab*/
        int width = (ColorUtil.screenWidth - 12) / 2;
        /*Draw the tab outline*/
        graphics.setColor(0x3b, 0x61, 0x9c);
        // Outline: slanted left edge from bottom up to the top, then top edge and right edge, with
        // a white highlight one pixel inside.
        graphics.drawLine(x, screenHeight - 1, x + ColorUtil.screenHeight - 1, 0);
        graphics.drawLine(x + ColorUtil.screenHeight - 1, 0, x + width, 0);
        graphics.drawLine(x + width, 0, x + width, ColorUtil.screenHeight - 1);
        graphics.setColor(0xff, 0xff, 0xff);
        graphics.drawLine(x + 2, ColorUtil.screenHeight - 2, x + ColorUtil.screenHeight - 1, 1);
        graphics.drawLine(x + ColorUtil.screenHeight - 1, 1, x + width - 1, 1);
        // The active tab's highlight runs to the bottom row, because its bottom edge is opened
        // below.
        graphics.drawLine(x + width - 1, 2, x + width - 1, active ? ColorUtil.screenHeight - 1 : ColorUtil.screenHeight - 2);
        // Rows 2 to bar height - 2 are filled, each starting further right to follow the slant.
        // Unread inactive chats use the orange gradient in blink-on phase; the bounds check keeps
        // index -1 out of items.
        int[] c;

        /*Fill the tab with a gradient*/
        for (int i = 2; i <= ColorUtil.screenHeight - 2; i++) {
            /*Interpolate The color*/
            c = active ? ColorUtil.interpolate(0xd5, 0xe6, 0xfb, 0x8e, 0xb3, 0xe7, i, 3, ColorUtil.screenHeight - 1) :

                    ((index != -1) && (index < this.items.size())) && (((ChatItem) this.items.elementAt(index)).isLocked() && canvas.blinkOn) ? ColorUtil.interpolate(0xf5, 0xc2, 0x58, 0xff, 0x80, 0x00, i, 3, ColorUtil.screenHeight - 2) :
                            ColorUtil.interpolate(0xe4, 0xee, 0xfc, 0xc0, 0xd8, 0xf9, i, 3, ColorUtil.screenHeight - 2);

            /*Set the color*/
            graphics.setColor(c[0], c[1], c[2]);
            /*Draw the line*/
            graphics.drawLine(x + ColorUtil.screenHeight + 1 - i, i, x + width - 2, i);
        }


        // The active tab repaints the bottom row, where paint drew the separator, in its gradient
        // end color so it joins the area below; the white pixels keep the side highlights
        // unbroken.
        if (active) {
            /*Set the color*/
            graphics.setColor(0x8e, 0xb3, 0xe7);
            /*Draw thet line*/
            graphics.drawLine(x + 2, ColorUtil.screenHeight - 1, x + width - 1, ColorUtil.screenHeight - 1);
            graphics.setColor(0xff, 0xff, 0xff);
            graphics.drawLine(x + 1, ColorUtil.screenHeight - 1, x + 1, ColorUtil.screenHeight - 1);
            graphics.drawLine(x + width - 1, ColorUtil.screenHeight - 1, x + width - 1, ColorUtil.screenHeight - 1);
        }
        /*Set the font*/
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, active ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        /*Get the content*/
        String strnet = "Friends";
        // Index -1 shows Friends, state 2 Group Chat, state 3 the title, otherwise the item text;
        // the label is truncated to the width right of the slant and centred there.
        if (index != -1) {
            if (((ChatItem) this.items.elementAt(index)).getState() == 2) {
                strnet = "Group Chat";
            } else if (((ChatItem) this.items.elementAt(index)).getState() == 3) {
                strnet = ((ChatItem) this.items.elementAt(index)).getTitle();
            } else {
                strnet = ((ChatItem) this.items.elementAt(index)).getText();
            }
        }
        /*Get the text*/
        strnet = AppState.truncateText(strnet, width - ColorUtil.screenHeight, graphics);
        /*Set the color*/
        graphics.setColor(0x00, 0x00, 0x00);
        /*Draw the string*/
        graphics.drawString(strnet, x + ColorUtil.screenHeight + ((width - ColorUtil.screenHeight) / 2) - (graphics.getFont().stringWidth(strnet) / 2), 2, Graphics.TOP | Graphics.LEFT);

        /*returns the width*/
        return width;
    }

    /**To set the selected index
     * @param index index of the selected item*/
    public final void setSelectedIndex(int index) {
        /*Lock the object*/
        synchronized (this) {
            /*Set the index*/
            selectedIndex = index;
            // The chosen tab becomes the right tab of the visible pair, with its predecessor, or
            // Friends at -1, on the left.
            if (index != -1) {
                //Set the top index
                topIndex = index - 1;
                bottomIndex = index;
            } else //Otherwise
            {
                //Set the top and bottom index
                topIndex = -1;
                // Selecting Friends shows it left of the first chat, if any; index + 1 is 0 here.
                bottomIndex = (items.size() > 0) ? index + 1 : -1;
            }
        }
    }

    /**Interpolate rgb values of the tab
     * @param red1 red coefficient in rgb
     * @param green1 green coefficient rgb
     * @param blue1 blue coefficient in rgb
     * @param red2 red coefficient in rgb
     * @param green2 green coefficient rgb
     * @param blue2 blue coefficient in rgb
     * @param value value of the coordinate
     * @param min minimum value
     * @param max maximum value
     * @return the interpolated rgb components*/
    public static int[] interpolate(int red1, int green1, int blue1, int red2, int green2, int blue2, int value, int min, int max) {
        /*Returns the rgb mesaure*/
        return new int[]{(red2 * (value - min) + red1 * (max - value)) / (max - min), (green2 * (value - min) + green1 * (max - value)) / (max - min), (blue2 * (value - min) + blue1 * (max - value)) / (max - min)};
    }

    /**Move the selection to left or to right
     * @param direction direction for scrolling*/
    public final void moveSelection(int direction) {
        /*Lock the object*/
        synchronized (this) {
            // Direction 1 steps toward Friends, stopping at -1; 2 steps toward the last chat.
            // Leaving the pair shifts it one slot. Other values only refresh the unread mark and
            // command set.
            if (direction == 1) {
                if (selectedIndex >= 0) {
                    selectedIndex--;
                    if (selectedIndex < topIndex) {
                        topIndex--;
                        bottomIndex--;
                    }
                }
            } else if (direction == 2) {
                if (selectedIndex < (items.size() - 1)) {
                    selectedIndex++;
                    if (selectedIndex > bottomIndex) {
                        topIndex++;
                        bottomIndex++;

                    }
                }
            }
            if (selectedIndex == -1) {
                AppState.commandSet = 10;
            } else {
                // Landing on an unread tab clears the mark and returns its repaint lock.
                if (((ChatItem) items.elementAt(selectedIndex)).isLocked()) {
                    /*Unlock the chat window*/
                    ((ChatItem) items.elementAt(selectedIndex)).setLocked(false);
                    /*Release the repaint lock*/
                    canvas.releaseRepaintLock();

                }
                AppState.commandSet = 6;
            }

        }
        // The repaint is requested after the lock is released.
        canvas.repaint();
    }
}
