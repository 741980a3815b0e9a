/*
 * Keeps the row of conversation tabs along the top of the main canvas. It holds a vector of
 * ChatItem entries, the index of the selected one, and a window of visible tabs bounded by
 * firstVisible and lastVisible, where index -1 stands for the fixed Friends tab. Incoming
 * messages, presence changes and opened elements find or append an entry, mark it unread when it
 * is not selected, and move the window. Key presses move the selection one tab at a time. paint
 * draws the visible tabs right to left with the selected one on top, plus arrows for tabs scrolled
 * out of view. Methods that take both locks take this before items, and setPresence locks only
 * items.
 */
package bmir.chatui;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BuddyList {
    /**
     * Index of the leftmost visible tab; -1 when the Friends tab is leftmost or the list is empty.
     */
    private int firstVisible = -1;
    /**
     * Index of the rightmost visible tab; setSelectedIndex, addOrUpdate and moveSelection keep it
     * one above firstVisible, so two tabs show.
     */
    private int lastVisible = -1;
    /**
     * Selected tab, -1 for the Friends tab; it decides which tab is drawn on top and whether an
     * event marks an entry unread.
     */
    private int selectedIndex = -1;
    /**
     * Read once when the class is initialised, so later changes to these values on the main canvas
     * are not seen here.
     */
    private static int width = bmir.chatui.com.projectgoth.Roshan.MainCanvas.screenWidth;
    private static int rowHeight = bmir.chatui.com.projectgoth.Roshan.MainCanvas.rowHeight;
    /**
     * Canvas that is told about view changes and holds the shared unread count and the highlight
     * switch.
     */
    private bmir.chatui.com.projectgoth.Roshan.MainCanvas owner;
    private Roster roster;
    /**
     * Ordered ChatItem entries; an entry's position in this vector is its tab index everywhere in
     * the class.
     */
    private Vector items;

    public BuddyList(bmir.chatui.com.projectgoth.Roshan.MainCanvas mainCanvas, Roster roster) {
        owner = mainCanvas;
        this.roster = roster;
        items = new Vector();
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Empties the tabs and the static roster, and returns to the Friends tab with nothing visible
     * to its right.
     */
    public final void reset() {
        synchronized (this) {
            items.removeAllElements();
            Roster.clear();
            firstVisible = -1;
            lastVisible = -1;
            selectedIndex = -1;
        }
    }

    public final ChatItem getItem(int index) {
        return (ChatItem) items.elementAt(index);
    }

    /**
     * Matches on the entry's id, so an entry with id -1 never matches, even when buddyId is -1.
     * Only a change of presence posts an info line. Status 1 reads online, 3 busy, 4 away, and any
     * other value offline.
     */
    public final void setPresence(int buddyId, int status) {
        synchronized (items) {
            int index = -1;
            for (int i = 0; i < items.size(); i++) {
                if (((ChatItem) items.elementAt(i)).getId() != -1 && ((ChatItem) items.elementAt(i)).getId() == buddyId) {
                    index = i;
                    break;
                }
            }
            if (index != -1 && ((ChatItem) items.elementAt(index)).getPresence() != status) {
                ((ChatItem) items.elementAt(index)).addMessage(3, "Info", new StringBuffer(String.valueOf(((ChatItem) items.elementAt(index)).getName())).append(status == 1 ? " is online" : status == 3 ? " is busy" : status == 4 ? " is away" : " is offline").toString().trim(), null, (short) 1, -1, -1);
                BuddyList self = this;
                // Only a tab other than the selected one becomes unread, and only once, so
                // updateView runs on the change and not on every event.
                if (selectedIndex != index && !((ChatItem) items.elementAt(index)).isUnread()) {
                    ((ChatItem) items.elementAt(index)).setUnread(true);
                    owner.updateView();
                }
                // When setting 2 equals 1, the alert fires for each presence change, whether or
                // not the entry was already unread.
                if (bmir.chatui.com.projectgoth.Roshan.MainCanvas.getSetting(2) == 1) {
                    alerts.AlertHelper.show(AlertType.INFO, owner.display);
                }
            }
        }
    }

    /**
     * With the Friends tab selected, nothing is removed. After removal the next entry slides into
     * the selected slot, so the window moves only when the removed tab was the last entry or sat
     * at the left edge. Example: entries A, B, C with B and C visible and C selected. Removing C
     * leaves two entries, and lastVisible 2 is now above the top index 1. The selection and both
     * bounds step left, so A and B show with B selected.
     */
    public final void removeSelected() {
        synchronized (this) {
            synchronized (items) {
                if (selectedIndex != -1) items.removeElementAt(selectedIndex);
                if (selectedIndex != -1) {
                    if (selectedIndex == lastVisible) {
                        if ((items.size() <= 0 || lastVisible != 0) && lastVisible > items.size() - 1) {
                            // Removing the only entry returns to the Friends tab with nothing
                            // beside it.
                            if (items.size() == 0 && lastVisible == 0) {
                                selectedIndex--;
                                lastVisible--;
                            } else {
                                selectedIndex--;
                                lastVisible--;
                                firstVisible--;
                            }
                        }
                    } else if (selectedIndex == firstVisible) {
                        // When the tab at the left edge is removed, the window shifts left and the
                        // entry that was to its left becomes selected.
                        selectedIndex--;
                        firstVisible--;
                        lastVisible--;
                    }
                }
            }
            BuddyList self = this;
            // Soft key layout 10 goes with the Friends tab and 6 with a conversation tab;
            // moveSelection sets the same pair.
            bmir.chatui.com.projectgoth.Roshan.MainCanvas.softKeyState = selectedIndex == -1 ? 10 : 6;
        }
    }

    /**
     * An entry matches when its caption, url, action, format or prompt equals the matching field
     * of element; a null field on the entry skips that test. A match takes the new element and
     * type and is selected. Otherwise a new entry is appended, selected, and shown as the right
     * tab of the last two. Either way the canvas switches to view mode 0.
     */
    public final void addOrUpdate(Element element, int type, int status) {
        synchronized (this) {
            synchronized (items) {
                int index = -1;
                for (int i = 0; i < items.size(); i++) {
                    if ((((ChatItem) items.elementAt(i)).getCaption() != null && ((ChatItem) items.elementAt(i)).getCaption().equals(element.hint)) ||
                            (((ChatItem) items.elementAt(i)).getUrl() != null && ((ChatItem) items.elementAt(i)).getUrl().equals(element.url)) ||
                            (((ChatItem) items.elementAt(i)).getAction() != null && ((ChatItem) items.elementAt(i)).getAction().equals(element.action)) ||
                            (((ChatItem) items.elementAt(i)).getFormat() != null && ((ChatItem) items.elementAt(i)).getFormat().equals(element.format)) ||
                            (((ChatItem) items.elementAt(i)).getPrompt() != null && ((ChatItem) items.elementAt(i)).getPrompt().equals(element.prompt))) {
                        ((ChatItem) items.elementAt(i)).setElement(element);
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    ((ChatItem) items.elementAt(index)).setType(type);
                    setSelectedIndex(index);
                    // Opening an unread tab lowers the canvas's unread count and clears the global
                    // unread flag once the count reaches zero or below.
                    if (((ChatItem) items.elementAt(index)).isUnread()) {
                        ((ChatItem) items.elementAt(index)).setUnread(false);
                        owner.unreadCount--;
                        if (owner.unreadCount <= 0) {
                            bmir.chatui.com.projectgoth.Roshan.MainCanvas.hasUnread = false;
                        }
                    }
                } else {
                    ChatItem newItem = new ChatItem(element, type, null, 1, owner);
                    items.addElement(newItem);
                    // With a single entry this puts firstVisible at -1, so the Friends tab sits
                    // left of the new tab.
                    firstVisible = items.size() - 2;
                    lastVisible = items.size() - 1;
                    selectedIndex = lastVisible;
                }
            }
            owner.setViewMode(0);
            bmir.chatui.com.projectgoth.Roshan.MainCanvas.softKeyState = 6;
        }
    }

    /**
     * A null identifier targets the selected tab; on the Friends tab that index is -1 and nothing
     * changes. Otherwise the first entry whose caption equals identifier is used. The entry gets
     * the label, loses its element and moves to state 2.
     */
    public final void updateLabel(String label, String identifier) {
        synchronized (this) {
            int index = -1;
            if (identifier != null) {
                for (int i = 0; i < items.size(); i++) {
                    if (identifier.equals(((ChatItem) items.elementAt(i)).getCaption())) {
                        index = i;
                        break;
                    }
                }
            } else {
                index = selectedIndex;
            }
            if (index != -1) {
                ChatItem item = (ChatItem) items.elementAt(index);
                item.setLabel(label);
                item.setElement((Element) null);
                item.setState(2);
            }
        }
    }

    /**
     * Looks up the conversation in two ways. When systemMsg is set, status chooses which key of
     * each entry is compared with it: 1 caption, 4 url, 6 action, 5 format, 8 prompt. When
     * nameColor is 2 or 3, the message is a group message and entries are matched by group name
     * against textColor. A found entry gets the message; otherwise a new entry is created and
     * appended. Either way the entry becomes unread unless it is selected.
     */
    public final void receiveMessage(int rosterType, int chatMode, String message, int status, String systemMsg, String text, int nameColor, String textColor, String badgeMessage, short leftPadding, int secondsPerMessage, int moreCount) {
        synchronized (this) {
            synchronized (items) {
                int index = -1;
                ChatItem item = null;
                for (int i = 0; i < items.size(); i++) {
                    item = (ChatItem) items.elementAt(i);
                    if (systemMsg != null && status == 1 && item.getCaption() != null && item.getCaption().equals(systemMsg)) {
                        index = i;
                        break;
                    } else if (systemMsg != null && status == 4 && item.getUrl() != null && item.getUrl().equals(systemMsg)) {
                        index = i;
                        break;
                    } else if (systemMsg != null && status == 6 && item.getAction() != null && item.getAction().equals(systemMsg)) {
                        index = i;
                        break;
                    } else if (systemMsg != null && status == 5 && item.getFormat() != null && item.getFormat().equals(systemMsg)) {
                        index = i;
                        break;
                    } else if (systemMsg != null && status == 8 && item.getPrompt() != null && item.getPrompt().equals(systemMsg)) {
                        index = i;
                        break;
                    } else if ((nameColor == 3 || nameColor == 2) && item.getGroupName() != null && item.getGroupName().equals(textColor)) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    // A group message whose sender text equals the group name is treated as roster
                    // type 3; with nameColor 2 its sender then shows as Group Chat.
                    if (nameColor == 3 || nameColor == 2) {
                        if (textColor.equals(text)) {
                            rosterType = 3;
                        }
                        ((ChatItem) items.elementAt(index)).addMessage(rosterType, rosterType == 3 && nameColor == 2 ? "Group Chat" : text, message.trim(), badgeMessage, leftPadding, secondsPerMessage, moreCount);
                    } else {
                        // Outside group mode only the systemMsg tests can match, so systemMsg is
                        // non-null here. item is the matched entry because the loop broke on it,
                        // and a sender equal to the key is shown under the entry's name instead.
                        if (systemMsg.equals(text)) {
                            text = item.getName();
                        }
                        ((ChatItem) items.elementAt(index)).addMessage(rosterType, text, message.trim(), badgeMessage, leftPadding, secondsPerMessage, moreCount);
                    }
                } else {
                    ChatItem newItem;
                    if (nameColor == 3 || nameColor == 2) {
                        newItem = new ChatItem(null, status, textColor, nameColor, owner);
                        if (textColor.equals(text)) {
                            rosterType = 3;
                        }
                    } else if (chatMode != -1) {
                        // chatMode is looked up in the roster. A known buddy gives an entry built
                        // from the roster record; otherwise a bare element keyed by systemMsg is
                        // built.
                        int buddyIndex;
                        if ((buddyIndex = roster.getBuddyId(chatMode)) != -1) {
                            newItem = new ChatItem(Roster.getBuddyById(roster.getBuddyId(chatMode)), status, null, nameColor, owner);
                        } else {
                            // Attribute 57 is always set to systemMsg. A second attribute is
                            // chosen by the same status codes, 4, 6, 8 and 5, that the lookup loop
                            // branches on.
                            Element element = new Element(systemMsg, -1, -1, 0);
                            element.setAttribute(57, systemMsg);
                            if (status == 4) {
                                element.setAttribute(59, systemMsg);
                            }
                            if (status == 6) {
                                element.setAttribute(75, systemMsg);
                            }
                            if (status == 8) {
                                element.setAttribute(79, systemMsg);
                            }
                            if (status == 5) {
                                element.setAttribute(77, systemMsg);
                            }
                            newItem = new ChatItem(element, status, null, nameColor, owner);
                        }
                    } else {
                        Element element = new Element(systemMsg, -1, -1, 0);
                        element.setAttribute(57, systemMsg);
                        newItem = new ChatItem(element, status, null, nameColor, owner);
                    }
                    items.addElement(newItem);
                    index = items.size() - 1;
                    // When both bounds are equal, for example both -1 after reset, the new entry
                    // becomes the right visible tab; otherwise the window stays where it is.
                    if (lastVisible == firstVisible) {
                        lastVisible = index;
                    }
                    ((ChatItem) items.elementAt(index)).addMessage(rosterType, newItem.getName() != null ? newItem.getName() : rosterType == 3 && newItem.getType() == 2 ? "Group Chat" : text, message.trim(), badgeMessage, leftPadding, secondsPerMessage, moreCount);
                    // Only nameColor 3 opens the new tab at once; other new entries stay in the
                    // background and become unread below.
                    if (nameColor == 3) {
                        setSelectedIndex(index);
                        bmir.chatui.com.projectgoth.Roshan.MainCanvas.softKeyState = 6;
                    }
                }
                BuddyList self = this;
                if (selectedIndex != index && !((ChatItem) items.elementAt(index)).isUnread()) {
                    ((ChatItem) items.elementAt(index)).setUnread(true);
                    owner.updateView();
                }
            }
            // Runs outside the items lock, and depends only on the setting, not on whether
            // anything became unread.
            if (bmir.chatui.com.projectgoth.Roshan.MainCanvas.getSetting(2) == 1) {
                alerts.AlertHelper.show(AlertType.INFO, owner.display);
            }
        }
    }

    /**
     * Draws a vertical gradient across the header row with a dark rule under it, then the scroll
     * arrows and the overlapping tabs.
     */
    public final void paint(Graphics g) {
        synchronized (this) {
            synchronized (items) {
                boolean flag;
                int headerX;
                int colorIndex;
                int[] interpolatedColor;
                for (int i = 0; i < rowHeight - 1; i++) {
                    interpolatedColor = interpolateColor(197, 218, 247, 243, 248, 254, i, 0, rowHeight - 2);
                    g.setColor(interpolatedColor[0], interpolatedColor[1], interpolatedColor[2]);
                    g.drawLine(0, i, width, i);
                }
                g.setColor(59, 97, 156);
                g.drawLine(0, rowHeight - 1, width, rowHeight - 1);
                // A left arrow appears when tabs are hidden to the left, including Friends. It is
                // filled orange when any hidden entry is unread and highlighting is on.
                if (firstVisible >= 0) {
                    flag = false;
                    for (colorIndex = 0; colorIndex < firstVisible; colorIndex++) {
                        if (((ChatItem) items.elementAt(colorIndex)).isUnread()) {
                            flag = true;
                            break;
                        }
                    }
                    int arrowY = rowHeight / 2 + 3;
                    g.setColor(0, 0, 0);
                    g.drawLine(1, arrowY - 4, 5, arrowY - 8);
                    g.drawLine(5, arrowY - 8, 5, arrowY);
                    g.drawLine(5, arrowY, 1, arrowY - 4);
                    if (flag && owner.highlightEnabled) {
                        g.setColor(255, 128, 0);
                        g.drawLine(2, arrowY - 4, 2, arrowY - 4);
                        g.drawLine(3, arrowY - 5, 3, arrowY - 3);
                        g.drawLine(4, arrowY - 6, 4, arrowY - 2);
                    }
                }
                flag = false;
                // The right arrow follows the same rule for entries beyond lastVisible; headerX is
                // reused here as the arrow's vertical reference.
                if (lastVisible < items.size() - 1) {
                    for (headerX = items.size() - 1; headerX > lastVisible; headerX--) {
                        if (((ChatItem) items.elementAt(headerX)).isUnread()) {
                            flag = true;
                            break;
                        }
                    }
                    headerX = rowHeight / 2 + 3;
                    g.setColor(0, 0, 0);
                    g.drawLine(width - 2, headerX - 4, width - 6, headerX - 8);
                    g.drawLine(width - 6, headerX - 8, width - 6, headerX);
                    g.drawLine(width - 6, headerX, width - 2, headerX - 4);
                    if (flag && owner.highlightEnabled) {
                        g.setColor(255, 128, 0);
                        g.drawLine(width - 5, headerX - 6, width - 5, headerX - 2);
                        g.drawLine(width - 4, headerX - 5, width - 4, headerX - 3);
                        g.drawLine(width - 3, headerX - 4, width - 3, headerX - 4);
                    }
                }
                // Each tab starts buttonWidth minus half a row height to the right of the one
                // before, so neighbours overlap, and headerX is first advanced to the rightmost
                // visible tab. Example: a 176-pixel screen with 20-pixel rows gives a step of 82 -
                // 10 = 72. With tabs -1 and 0 visible, they start at x 8 and 80.
                headerX = 8;
                int selectedX = 8;
                BuddyList self = this;
                colorIndex = self.firstVisible;
                while (colorIndex < self.lastVisible) {
                    headerX += (width - 12) / 2 - rowHeight / 2;
                    colorIndex++;
                }
                // Drawing right to left lets each tab cover the slanted start of the tab to its
                // right. The selected tab is skipped here and only its x is kept.
                for (colorIndex = self.lastVisible; colorIndex >= self.firstVisible; colorIndex--) {
                    if (colorIndex == self.selectedIndex) {
                        selectedX = headerX;
                        headerX -= (width - 12) / 2 - rowHeight / 2;
                    } else {
                        // drawHeader returns buttonWidth, so this steps back by the same amount as
                        // the selected branch.
                        headerX -= self.drawHeader(headerX, colorIndex, false, g) - rowHeight / 2;
                    }
                }
                // The selected tab is drawn last so it lies over both neighbours; with no entries
                // the Friends tab is drawn as selected.
                self.drawHeader(selectedX, self.items.size() == 0 ? -1 : self.selectedIndex, true, g);
            }
        }
    }

    /**
     * Draws one tab at x and returns buttonWidth. The tab has a left edge slanting up across one
     * row height, then a straight body. The fill is a blue gradient for the selected tab, orange
     * for an unread entry when highlighting is on, and pale blue otherwise. The label is Friends
     * for index -1, Group Chat for type 2, the group name for type 3, and the entry's name
     * otherwise. It is truncated and centred in the part right of the slant.
     */
    private int drawHeader(int x, int index, boolean flag, Graphics g) {
        int buttonWidth = (width - 12) / 2;
        g.setColor(59, 97, 156);
        g.drawLine(x, rowHeight - 1, x + rowHeight - 1, 0);
        g.drawLine(x + rowHeight - 1, 0, x + buttonWidth, 0);
        g.drawLine(x + buttonWidth, 0, x + buttonWidth, rowHeight - 1);
        g.setColor(255, 255, 255);
        g.drawLine(x + 2, rowHeight - 2, x + rowHeight - 1, 1);
        g.drawLine(x + rowHeight - 1, 1, x + buttonWidth - 1, 1);
        // The selected tab's right border runs down to the bottom row, and its bottom line is
        // redrawn in the fill colour below, so it looks joined to the content underneath.
        g.drawLine(x + buttonWidth - 1, 2, x + buttonWidth - 1, flag ? rowHeight - 1 : rowHeight - 2);
        int i;
        for (i = 2; i <= rowHeight - 2; i++) {
            int r;
            int g2;
            int b;
            if (flag) {
                int[] interpolatedColor = interpolateColor(213, 230, 251, 142, 179, 231, i, 3, rowHeight - 1);
                r = interpolatedColor[0];
                g2 = interpolatedColor[1];
                b = interpolatedColor[2];
            } else if (index == -1 || index >= items.size() || !((ChatItem) items.elementAt(index)).isUnread() || !owner.highlightEnabled) {
                int[] interpolatedColor = interpolateColor(228, 238, 252, 192, 216, 249, i, 3, rowHeight - 2);
                r = interpolatedColor[0];
                g2 = interpolatedColor[1];
                b = interpolatedColor[2];
            } else {
                int[] interpolatedColor = interpolateColor(245, 194, 88, 255, 128, 0, i, 3, rowHeight - 2);
                r = interpolatedColor[0];
                g2 = interpolatedColor[1];
                b = interpolatedColor[2];
            }
            g.setColor(r, g2, b);
            // Each row higher up starts one pixel further right, following the slanted edge.
            g.drawLine(x + rowHeight + 1 - i, i, x + buttonWidth - 2, i);
        }
        if (flag) {
            g.setColor(142, 179, 231);
            g.drawLine(x + 2, rowHeight - 1, x + buttonWidth - 1, rowHeight - 1);
            g.setColor(255, 255, 255);
            g.drawLine(x + 1, rowHeight - 1, x + 1, rowHeight - 1);
            g.drawLine(x + buttonWidth - 1, rowHeight - 1, x + buttonWidth - 1, rowHeight - 1);
        }
        // Small proportional font, bold for the selected tab.
        g.setFont(Font.getFont(64, flag ? 1 : 0, 8));
        String name = "Friends";
        if (index != -1) {
            if (((ChatItem) items.elementAt(index)).getType() == 2) {
                name = "Group Chat";
            } else if (((ChatItem) items.elementAt(index)).getType() == 3) {
                name = ((ChatItem) items.elementAt(index)).getGroupName();
            } else {
                name = ((ChatItem) items.elementAt(index)).getName();
            }
        }
        String truncateText = bmir.chatui.com.projectgoth.Roshan.MainCanvas.truncateText(name, buttonWidth - rowHeight, g);
        g.setColor(0, 0, 0);
        g.drawString(truncateText, x + rowHeight + (buttonWidth - rowHeight) / 2 - g.getFont().stringWidth(truncateText) / 2, 2, 20);
        return buttonWidth;
    }

    /**
     * Puts the selected tab at the right of a two-tab window, so selecting 3 shows 2 and 3.
     * Selecting -1 shows the Friends tab on the left with entry 0 beside it, or nothing beside it
     * when there are no entries.
     */
    public final void setSelectedIndex(int index) {
        synchronized (this) {
            selectedIndex = index;
            BuddyList self;
            if (index != -1) {
                firstVisible = index - 1;
                self = this;
                index = index;
            } else {
                firstVisible = -1;
                self = this;
                index = items.size() > 0 ? index + 1 : -1;
            }
            self.lastVisible = index;
        }
    }

    // Linearly blends the start colour into the end colour by the position of step between from and to.
    public static int[] interpolateColor(int startRed, int startGreen, int startBlue, int endRed, int endGreen, int endBlue, int step, int from, int to) {
        // Example: channel values 200 to 100, with step 5 between from 0 and to 10, give (100*5 +
        // 200*5)/10 = 150; integer division truncates the result.
        return new int[]{(endRed * (step - from) + startRed * (to - step)) / (to - from), (endGreen * (step - from) + startGreen * (to - step)) / (to - from), (endBlue * (step - from) + startBlue * (to - step)) / (to - from)};
    }

    /**
     * Direction 1 steps left down to the Friends tab at -1, and direction 2 steps right up to the
     * last entry; any other value only refreshes the soft keys. The window slides one place when
     * the selection leaves it. Landing on an unread tab clears its flag and asks the canvas to
     * scroll to the selection.
     */
    public final void moveSelection(int direction) {
        synchronized (this) {
            if (direction == 1) {
                if (selectedIndex >= 0) {
                    selectedIndex--;
                    if (selectedIndex < firstVisible) {
                        firstVisible--;
                        lastVisible--;
                    }
                }
            } else if (direction == 2 && selectedIndex < items.size() - 1) {
                selectedIndex++;
                if (selectedIndex > lastVisible) {
                    firstVisible++;
                    lastVisible++;
                }
            }
            BuddyList self = this;
            if (selectedIndex == -1) {
                bmir.chatui.com.projectgoth.Roshan.MainCanvas.softKeyState = 10;
            } else {
                Vector vector = items;
                BuddyList self2 = this;
                if (((ChatItem) vector.elementAt(selectedIndex)).isUnread()) {
                    ((ChatItem) vector.elementAt(selectedIndex)).setUnread(false);
                    owner.scrollToSelection();
                }
                bmir.chatui.com.projectgoth.Roshan.MainCanvas.softKeyState = 6;
            }
        }
        ((Canvas) owner).repaint();
    }
}
