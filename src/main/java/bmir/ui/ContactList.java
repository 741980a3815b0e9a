/*
 * Keeps the open conversations as a Vector of ChatItem and draws them as a strip of overlapping
 * tabs, with a fixed Friends tab at index -1 ahead of the first chat. Three indices, firstVisible,
 * lastVisible and selected, describe the window of tabs on screen and the active one. openChat,
 * addMessage, closeSelectedChat, moveSelection and setSelectedIndex keep them in step, usually
 * with firstVisible one less than lastVisible. Incoming messages and status changes find their
 * chat, append to it, and flag it unread when it is not selected, which paint shows as blinking
 * orange tabs and arrows. Methods that take both locks take this before the chats vector, while
 * updateStatus locks only the vector.
 */
package bmir.ui;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import alert.AlertHelper;
import bmir.client.com.projectgoth.Roshan.MainCanvas;

public final class ContactList {
    private bmir.client.com.projectgoth.Roshan.MainCanvas canvas;

    /**
     * First and last chat index of the tab window drawn by paint. -1 stands for the Friends tab,
     * so a window of -1..0 shows Friends beside the first chat; both start at -1 while no chat
     * exists.
     */
    private int firstVisible = -1;

    private int lastVisible = -1;

    /**
     * Index of the active chat, or -1 when the Friends tab is active; moveSelection keeps it
     * within -1..size-1.
     */
    private int selected = -1;

    /**
     * Copied once when the class is initialised, so later changes to the canvas fields are not
     * seen here; paint and drawTab size every tab from these two values.
     */
    private static int screenWidth = bmir.client.com.projectgoth.Roshan.MainCanvas.screenWidth;

    private static int tabHeight = bmir.client.com.projectgoth.Roshan.MainCanvas.titleBarHeight;

    /**
     * Open ChatItem objects in tab order; the window indices are positions in this vector.
     */
    private Vector chats;

    private Roster roster;

    public ContactList(bmir.client.com.projectgoth.Roshan.MainCanvas mainCanvas, Roster roster) {
        this.canvas = mainCanvas;
        this.roster = roster;
        this.chats = new Vector();
    }

    public final int getSelectedIndex() {
        return this.selected;
    }

    public final void clear() {
        synchronized (this) {
            this.chats.removeAllElements();
            // Roster.reset is called statically alongside clearing the list, and all three indices
            // go back to -1 so paint shows only the Friends tab.
            Roster.reset();
            this.firstVisible = (this.lastVisible = (this.selected = -1));
        }
    }

    public final ChatItem getChat(int index) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..size-1,
        // including -1 for the Friends tab.
        return (ChatItem) this.chats.elementAt(index);
    }

    public final void updateStatus(int contactId, int status) {
        synchronized (this.chats) {
            int found = -1;
            for (int i = 0; i < this.chats.size(); i++) {
                // Because of the -1 test, a contactId of -1 never matches anything; only the first
                // matching chat is used.
                if (((ChatItem) this.chats.elementAt(i)).getContactId() != -1 && ((ChatItem) this.chats.elementAt(i)).getContactId() == contactId) {
                    found = i;
                    break;
                }
            }
            // Nothing happens unless the chat exists and its stored status differs. The notice is
            // added as message type 3 from "Info": status 1 reads online, 3 busy, 4 away and any
            // other value offline, so status 4 gives "<name> is away".
            if (found != -1 && ((ChatItem) this.chats.elementAt(found)).getStatus() != status) {
                ((ChatItem) this.chats.elementAt(found)).addMessage(3, "Info",
                        new StringBuffer(String.valueOf(((ChatItem) this.chats.elementAt(found)).getName()))
                                .append(status == 1 ? " is online" : (status == 3 ? " is busy" : (status == 4 ? " is away" : " is offline")))
                                .toString().trim(), null, (short) 1, -1, -1);
                // The unread flag and canvas notice are raised only on the change to unread and
                // never for the chat being viewed, so onChatUnread fires once per chat until it is
                // read.
                if (this.selected != found && !((ChatItem) this.chats.elementAt(found)).hasUnread()) {
                    ((ChatItem) this.chats.elementAt(found)).setUnread(true);
                    this.canvas.onChatUnread();
                }
                // The alert plays only when setting 2 equals 1, and only for a real status change.
                if (bmir.client.com.projectgoth.Roshan.MainCanvas.getSetting(2) == 1) {
                    AlertHelper.playAlert(AlertType.INFO, this.canvas.display);
                }
            }
        }
    }

    // direction 1 moves the selection left, 2 moves it right
    public final void moveSelection(int direction) {
        synchronized (this) {
            // Moving left from 0 reaches -1, the Friends tab; from -1 nothing moves. When the
            // selection passes the window's left edge the whole window slides one tab, e.g. window
            // 2..3 with selection 2 becomes window 1..2 with selection 1.
            if (direction == 1) {
                if (this.selected >= 0) {
                    this.selected--;
                    if (this.selected < this.firstVisible) {
                        this.firstVisible--;
                        this.lastVisible--;
                    }
                }
            } else {
                // Moving right stops at the last chat. A direction other than 1 or 2 moves nothing
                // but still runs the screen and unread update below.
                if ((direction == 2) && this.selected < this.chats.size() - 1) {
                    this.selected++;
                    if (this.selected > this.lastVisible) {
                        this.firstVisible++;
                        this.lastVisible++;
                    }
                }
            }
            // Screen 10 is set for the Friends tab and screen 6 for a chat; a chat that becomes
            // selected has its unread flag cleared and the canvas told through onChatRead.
            if (this.selected == -1) {
                bmir.client.com.projectgoth.Roshan.MainCanvas.currentScreen = 10;
            } else {
                if (((ChatItem) this.chats.elementAt(this.selected)).hasUnread()) {
                    ((ChatItem) this.chats.elementAt(this.selected)).setUnread(false);
                    this.canvas.onChatRead();
                }
                bmir.client.com.projectgoth.Roshan.MainCanvas.currentScreen = 6;
            }
        }
        // Repaint is requested only after the lock is released.
        this.canvas.repaint();
    }

    public final void closeSelectedChat() {
        synchronized (this) {
            synchronized (this.chats) {
                // With the Friends tab selected nothing is removed. After a removal the later
                // chats shift down one index, so an unchanged selected value now points at the
                // chat that followed the closed one.
                if (this.selected != -1) this.chats.removeElementAt(this.selected);
                if (this.selected != -1) {
                    if (this.selected == this.lastVisible) {
                        // The window slides left only when the closed chat was last in the list,
                        // e.g. three chats with window 1..2, closing 2 gives window 0..1 with 1
                        // selected.
                        if (((this.chats.size() <= 0) || (this.lastVisible != 0)) && (this.lastVisible > this.chats.size() - 1)) {
                            // Closing the only chat leaves all three indices at -1, back to the
                            // Friends tab alone.
                            if (this.chats.size() == 0 && this.lastVisible == 0) {
                                this.selected--;
                                this.lastVisible--;
                            } else {
                                this.selected--;
                                this.lastVisible--;
                                this.firstVisible--;
                            }
                        }
                    } else {
                        // Closing the left tab of the window selects the tab before it and slides
                        // the window, e.g. window 1..2 with 1 selected becomes 0..1 with 0
                        // selected.
                        if (this.selected == this.firstVisible) {
                            this.selected--;
                            this.firstVisible--;
                            this.lastVisible--;
                        }
                    }
                }
            }
            // Same screen choice as moveSelection: 10 for the Friends tab, 6 for a chat.
            bmir.client.com.projectgoth.Roshan.MainCanvas.currentScreen = (this.selected == -1) ? 10 : 6;
        }
    }

    public final void openChat(Buddy buddy, int imType, int reserved) {
        synchronized (this) {
            synchronized (this.chats) {
                int found = -1;
                for (int i = 0; i < this.chats.size(); i++) {
                    // A chat matches when its username or any of its four alternate ids is
                    // non-null and equal to the buddy's matching field. The first match wins and
                    // is rebound to this buddy object.
                    if ((((ChatItem) this.chats.elementAt(i)).getUsername() != null
                            && ((ChatItem) this.chats.elementAt(i)).getUsername().equals(buddy.username))
                            || (((ChatItem) this.chats.elementAt(i)).getType4Id() != null
                                    && ((ChatItem) this.chats.elementAt(i)).getType4Id().equals(buddy.type4Id))
                            || (((ChatItem) this.chats.elementAt(i)).getType6Id() != null
                                    && ((ChatItem) this.chats.elementAt(i)).getType6Id().equals(buddy.type6Id))
                            || (((ChatItem) this.chats.elementAt(i)).getType5Id() != null
                                    && ((ChatItem) this.chats.elementAt(i)).getType5Id().equals(buddy.type5Id))
                            || (((ChatItem) this.chats.elementAt(i)).getType8Id() != null
                                    && ((ChatItem) this.chats.elementAt(i)).getType8Id().equals(buddy.type8Id))) {
                        ((ChatItem) this.chats.elementAt(i)).setBuddy(buddy);
                        found = i;
                        break;
                    }
                }
                if (found != -1) {
                    ((ChatItem) this.chats.elementAt(found))
                    .setImType(imType);
                    // setSelectedIndex puts the found chat at the right edge of a two-tab window.
                    this.setSelectedIndex(found);
                    if (((ChatItem) this.chats.elementAt(found)).hasUnread()) {
                        ((ChatItem) this.chats.elementAt(found)).setUnread(false);
                        // Unlike moveSelection, the canvas counter is decremented directly here,
                        // and needsRedraw is cleared once the count reaches zero or below.
                        --this.canvas.unreadCount;
                        if (this.canvas.unreadCount <= 0) {
                            MainCanvas.needsRedraw = false;
                        }
                    }
                } else {
                    // A new chat is created with chat type 1 and appended. The window then shows
                    // the last two tabs with the new one selected, so with no earlier chats it
                    // becomes -1..0 beside the Friends tab.
                    ChatItem chatItem = new ChatItem(buddy, imType, (String) null, 1, this.canvas);
                    this.chats.addElement(chatItem);
                    this.firstVisible = this.chats.size() - 2;
                    this.lastVisible = this.chats.size() - 1;
                    this.selected = this.lastVisible;
                }
            }
            this.canvas.setActivePopup(0);
            bmir.client.com.projectgoth.Roshan.MainCanvas.currentScreen = 6;
        }
    }

    public final void convertToGroupChat(String groupName, String username) {
        synchronized (this) {
            int index = -1;
            // With a username, the first chat whose username equals it is converted; with null,
            // the selected chat is used. Nothing changes when neither yields a chat.
            if (username != null) {
                for (int i = 0; i < this.chats.size(); i++) {
                    if (username.equals(((ChatItem) this.chats.elementAt(i)).getUsername())) {
                        index = i;
                        break;
                    }
                }
            } else {
                index = this.selected;
            }
            ChatItem chatItem;
            if (index != -1) {
                (chatItem = (ChatItem) this.chats.elementAt(index)).setGroupName(groupName);
                // The chat drops its buddy and becomes chat type 2 under the given group name, so
                // drawTab titles it "Group Chat".
                chatItem.setBuddy((Buddy) null);
                chatItem.setChatType(2);
            }
        }
    }

    public final void addMessage(int messageType, int contactId, String text, int imType, String username, String sender, int chatType, String groupName, String extra, short flags, int firstExtra, int secondExtra) {
        synchronized (this) {
            synchronized (this.chats) {
                int index = -1;
                ChatItem chatItem = null;
                for (int i = 0; i < this.chats.size(); i++) {
                    chatItem = (ChatItem) this.chats.elementAt(i);
                    // Private imTypes 1, 4, 5, 6 and 8 each compare username with the chat's
                    // matching id field, while chat types 2 and 3 match on group name. chatItem
                    // keeps the item where the loop stopped, which is the match whenever index is
                    // set.
                    if (username != null && imType == 1 && chatItem.getUsername() != null && chatItem.getUsername().equals(username)) {
                        index = i;
                        break;
                    }
                    if (username != null && imType == 4 && chatItem.getType4Id() != null && chatItem.getType4Id().equals(username)) {
                        index = i;
                        break;
                    }
                    if (username != null && imType == 6 && chatItem.getType6Id() != null && chatItem.getType6Id().equals(username)) {
                        index = i;
                        break;
                    }
                    if (username != null && imType == 5 && chatItem.getType5Id() != null && chatItem.getType5Id().equals(username)) {
                        index = i;
                        break;
                    }
                    if (username != null && imType == 8 && chatItem.getType8Id() != null && chatItem.getType8Id().equals(username)) {
                        index = i;
                        break;
                    }
                    if ((chatType == 3 || chatType == 2) && chatItem.getGroupName() != null && chatItem.getGroupName().equals(groupName)) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    if (chatType != 3 && chatType != 2) {
                        // A private chat can only have matched with a non-null username, so this
                        // equals call is reached only then. When the contact itself sent the
                        // message, the sender shown becomes the chat's display name.
                        if (username.equals(sender)) {
                            sender = chatItem.getName();
                        }
                        ((ChatItem) this.chats.elementAt(index)).addMessage(messageType, sender, text.trim(), extra, flags, firstExtra, secondExtra);
                    } else {
                        // A group message whose sender equals the group name becomes type 3, and
                        // in chat type 2 it is labelled "Group Chat". A null groupName never
                        // matches a stored name, so it is non-null here.
                        if (groupName.equals(sender)) {
                            messageType = 3;
                        }
                        ((ChatItem) this.chats.elementAt(index)).addMessage(messageType, messageType == 3 && chatType == 2 ? "Group Chat" : sender, text.trim(), extra, flags, firstExtra, secondExtra);
                    }
                } else {
                    ChatItem newChat;
                    if (chatType != 3 && chatType != 2) {
                        // With no matching chat a private one is made: the roster's buddy when the
                        // roster holds contactId. Otherwise a new Buddy is built from username
                        // with property 57 set, plus property 59 for imType 4, 75 for 6, 79 for 8
                        // or 77 for 5.
                        if (contactId != -1) {
                            int rosterIndex;
                            if ((rosterIndex = this.roster.indexOfContact(contactId)) != -1) {
                                newChat = new ChatItem(Roster.getBuddy(this.roster.indexOfContact(contactId)), imType, (String) null, chatType, this.canvas);
                            } else {
                                Buddy buddy;
                                (buddy = new Buddy(username, -1, -1, 0)).setProperty(57, username);
                                if (imType == 4) {
                                    buddy.setProperty(59, username);
                                }
                                if (imType == 6) {
                                    buddy.setProperty(75, username);
                                }
                                if (imType == 8) {
                                    buddy.setProperty(79, username);
                                }
                                if (imType == 5) {
                                    buddy.setProperty(77, username);
                                }
                                newChat = new ChatItem(buddy, imType, (String) null, chatType, this.canvas);
                            }
                        } else {
                            // With contactId -1 the roster is not consulted and only property 57
                            // is set, whatever the imType.
                            Buddy buddy;
                            (buddy = new Buddy(username, -1, -1, 0)).setProperty(57, username);
                            newChat = new ChatItem(buddy, imType, (String) null, chatType, this.canvas);
                        }
                    } else {
                        // Group chats start with no buddy and carry groupName, which must be
                        // non-null for the equals call below.
                        newChat = new ChatItem((Buddy) null, imType, groupName, chatType, this.canvas);
                        if (groupName.equals(sender)) {
                            messageType = 3;
                        }
                    }
                    // The first message is labelled with the chat's name when it has one, else
                    // "Group Chat" for a type 3 message in chat type 2, else the sender.
                    this.chats.addElement(newChat);
                    index = this.chats.size() - 1;
                    // The window grows to reach the new tab only when it has collapsed to one
                    // index, as at start when both are -1, giving Friends beside the first chat.
                    // Otherwise the new tab lies past the right end until the user scrolls.
                    if (this.lastVisible == this.firstVisible) {
                        this.lastVisible = index;
                    }
                    ((ChatItem) this.chats.elementAt(index)).addMessage(messageType, newChat.getName() != null ? newChat.getName() : (messageType == 3 && newChat.getChatType() == 2) ? "Group Chat" : sender, text.trim(), extra, flags, firstExtra, secondExtra);
                    // Only chat type 3 brings a new chat to the front by selecting it.
                    if (chatType == 3) {
                        this.setSelectedIndex(index);
                        bmir.client.com.projectgoth.Roshan.MainCanvas.currentScreen = 6;
                    }
                }
                // Each message to a chat other than the selected one marks it unread, and the
                // canvas is notified only on the first such message.
                if (this.selected != index && !((ChatItem) this.chats.elementAt(index)).hasUnread()) {
                    ((ChatItem) this.chats.elementAt(index)).setUnread(true);
                    this.canvas.onChatUnread();
                }
            }
            // Outside the vector lock, the INFO alert plays for every message when setting 2
            // equals 1.
            if (bmir.client.com.projectgoth.Roshan.MainCanvas.getSetting(2) == 1) {
                AlertHelper.playAlert(AlertType.INFO, this.canvas.display);
            }
        }
    }

    public final void paint(Graphics graphics) {
        synchronized (this) {
            synchronized (this.chats) {
                int unreadLeft = 0;
                // Strip background: a vertical gradient over rows 0..tabHeight-2, then a dark
                // baseline on the last row.
                for (int i = 0; i < tabHeight - 1; ++i) {
                    int[] color = interpolateColor(197, 218, 247, 243, 248, 254, i, 0, tabHeight - 2);
                    graphics.setColor(color[0], color[1], color[2]);
                    graphics.drawLine(0, i, screenWidth, i);
                }
                graphics.setColor(59, 97, 156);
                graphics.drawLine(0, tabHeight - 1, screenWidth, tabHeight - 1);
                // firstVisible >= 0 means at least the Friends tab is hidden to the left, so a
                // left arrow is drawn. On blink frames it fills orange when any hidden chat
                // 0..firstVisible-1 is unread.
                if (this.firstVisible >= 0) {
                    for (int j = 0; j < this.firstVisible; ++j) {
                        if (((ChatItem) this.chats.elementAt(j)).hasUnread()) {
                            unreadLeft = 1;
                            break;
                        }
                    }
                    // Triangle with its tip at x 1 and a vertical side at x 5 spanning
                    // arrowY-8..arrowY, e.g. tabHeight 20 gives arrowY 13 and rows 5..13.
                    final int arrowY = tabHeight / 2 + 3;
                    graphics.setColor(0, 0, 0);
                    graphics.drawLine(1, arrowY - 4, 5, arrowY - 8);
                    graphics.drawLine(5, arrowY - 8, 5, arrowY);
                    graphics.drawLine(5, arrowY, 1, arrowY - 4);
                    if (unreadLeft != 0) {
                        if (this.canvas.blinkOn) {
                            graphics.setColor(255, 128, 0);
                            graphics.drawLine(2, arrowY - 4, 2, arrowY - 4);
                            graphics.drawLine(3, arrowY - 5, 3, arrowY - 3);
                            graphics.drawLine(4, arrowY - 6, 4, arrowY - 2);
                        }
                    }
                }
                int unreadRight = 0;
                // The right arrow mirrors the left one at the screen edge and appears when chats
                // exist past lastVisible.
                if (this.lastVisible < this.chats.size() - 1) {
                    for (int k = this.chats.size() - 1; k > this.lastVisible; --k) {
                        if (((ChatItem) this.chats.elementAt(k)).hasUnread()) {
                            unreadRight = 1;
                            break;
                        }
                    }
                    final int arrowY = tabHeight / 2 + 3;
                    graphics.setColor(0, 0, 0);
                    graphics.drawLine(screenWidth - 2, arrowY - 4, screenWidth - 6, arrowY - 8);
                    graphics.drawLine(screenWidth - 6, arrowY - 8, screenWidth - 6, arrowY);
                    graphics.drawLine(screenWidth - 6, arrowY, screenWidth - 2, arrowY - 4);
                    if (unreadRight != 0) {
                        if (this.canvas.blinkOn) {
                            graphics.setColor(255, 128, 0);
                            graphics.drawLine(screenWidth - 5, arrowY - 6, screenWidth - 5, arrowY - 2);
                            graphics.drawLine(screenWidth - 4, arrowY - 5, screenWidth - 4, arrowY - 3);
                            graphics.drawLine(screenWidth - 3, arrowY - 4, screenWidth - 3, arrowY - 4);
                        }
                    }
                }
                int x = 8;
                int selectedX = 8;
                // Each tab is (screenWidth-12)/2 wide, and the next starts tabHeight/2 before its
                // end, so neighbours overlap along the slanted edge. For example, screenWidth 176
                // and tabHeight 20 give width 82 and step 72, placing window 0..1 at x 8 and 80.
                for (int tab = this.firstVisible; tab < this.lastVisible; ++tab) {
                    x += (screenWidth - 12) / 2 - tabHeight / 2;
                }
                // tabs are drawn right to left; the selected one is drawn last so it lies on top
                for (int tab = this.lastVisible; tab >= this.firstVisible; --tab) {
                    if (tab == this.selected) {
                        selectedX = x;
                        x -= (screenWidth - 12) / 2 - tabHeight / 2;
                    } else {
                        // drawTab returns the tab width, so subtracting width minus tabHeight/2
                        // steps back by the same amount the first loop added.
                        x -= this.drawTab(x, tab, false, graphics) - tabHeight / 2;
                    }
                }
                // The selected tab is drawn at the position saved in the loop, or at x 8 if it
                // lies outside the window; with no chats the Friends tab is drawn active.
                this.drawTab(selectedX, ((this.chats.size() == 0) ? -1 : this.selected), true, graphics);
            }
        }
    }

    // draws one tab and returns its width; index -1 is the friends tab
    private int drawTab(int x, int index, boolean active, Graphics graphics) {
        // Each tab's width is half of the screen width less 12.
        final int width = (screenWidth - 12) / 2;
        int[] color;
        graphics.setColor(59, 97, 156);
        // Outline: a slanted left edge rising tabHeight-1 pixels from the bottom-left corner, then
        // the top and right edges, with white lines just inside them.
        graphics.drawLine(x, tabHeight - 1, x + tabHeight - 1, 0);
        graphics.drawLine(x + tabHeight - 1, 0, x + width, 0);
        graphics.drawLine(x + width, 0, x + width, tabHeight - 1);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(x + 2, tabHeight - 2, x + tabHeight - 1, 1);
        graphics.drawLine(x + tabHeight - 1, 1, x + width - 1, 1);
        graphics.drawLine(x + width - 1, 2, x + width - 1, active ? (tabHeight - 1) : (tabHeight - 2));
        // Rows 2..tabHeight-2 are filled, each starting at x+tabHeight+1-row so the fill follows
        // the slanted edge.
        for (int row = 2; row <= tabHeight - 2; ++row) {
            if (active) {
                // The active tab uses a deeper blue gradient. An inactive unread chat turns orange
                // only on frames where blinkOn is set, so it flashes as the canvas toggles it;
                // other tabs get the pale gradient.
                color = interpolateColor(213, 230, 251, 142, 179, 231, row, 3, tabHeight - 1);
            } else if ((index != -1) && (index < this.chats.size()) && ((ChatItem) this.chats.elementAt(index)).hasUnread() && this.canvas.blinkOn) {
                color = interpolateColor(245, 194, 88, 255, 128, 0, row, 3, tabHeight - 2);
            } else {
                color = interpolateColor(228, 238, 252, 192, 216, 249, row, 3, tabHeight - 2);
            }
            graphics.setColor(color[0], color[1], color[2]);
            graphics.drawLine(x + tabHeight + 1 - row, row, x + width - 2, row);
        }
        // The active tab paints its last row in its fill's end colour over the strip's dark
        // baseline, joining it to the area below, with white pixels at the corners.
        if (active) {
            graphics.setColor(142, 179, 231);
            graphics.drawLine(x + 2, tabHeight - 1, x + width - 1, tabHeight - 1);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(x + 1, tabHeight - 1, x + 1, tabHeight - 1);
            graphics.drawLine(x + width - 1, tabHeight - 1, x + width - 1, tabHeight - 1);
        }
        // MIDP font constants: face 64 is proportional, style 1 bold for the active tab and 0
        // plain otherwise, size 8 small.
        graphics.setFont(Font.getFont(64, active ? 1 : 0, 8));
        String title;
        // Title: Friends for -1, "Group Chat" for chat type 2, the group name for type 3, and the
        // chat's name otherwise.
        if (index == -1) {
            title = "Friends";
        } else if (((ChatItem) this.chats.elementAt(index)).getChatType() == 2) {
            title = "Group Chat";
        } else if (((ChatItem) this.chats.elementAt(index)).getChatType() == 3) {
            title = ((ChatItem) this.chats.elementAt(index)).getGroupName();
        } else {
            title = ((ChatItem) this.chats.elementAt(index)).getName();
        }
        // The title is truncated to the area right of the slant and centred in it at y 2, with
        // anchor 20 being TOP|LEFT.
        final String truncated = MainCanvas.truncateText(title, width - tabHeight, graphics);
        graphics.setColor(0, 0, 0);
        graphics.drawString(truncated, x + tabHeight + (width - tabHeight) / 2 - graphics.getFont().stringWidth(truncated) / 2, 2, 20);
        return width;
    }

    public final void setSelectedIndex(final int index) {
        synchronized (this) {
            this.selected = index;
            // Puts index at the right edge of a two-tab window, e.g. 3 gives window 2..3. For -1
            // the window is -1..0 when chats exist, else -1..-1.
            if (index != -1) {
                this.firstVisible = index - 1;
                this.lastVisible = index;
            } else {
                this.firstVisible = -1;
                this.lastVisible = ((this.chats.size() > 0) ? (index + 1) : -1);
            }
        }
    }

    // linear blend from the start colour at position "from" to the end colour at position "to"
    public static int[] interpolateColor(int startRed, int startGreen, int startBlue, int endRed, int endGreen, int endBlue, int position, int from, int to) {
        // Weights the end colour by position-from and the start colour by to-position, then
        // divides by to-from. For example, 197 to 243 at position 9 of 0..18 gives
        // (243*9+197*9)/18 = 220. to must differ from from, or the division throws
        // ArithmeticException.
        int toEnd;
        return new int[]{
                ((endRed * (position - from) + startRed * (toEnd = to - position)) / (to - from)),
                ((endGreen * (position - from) + startGreen * toEnd) / (to - from)), ((endBlue * (position - from) + startBlue * toEnd) / (to - from))
        };
    }
}
