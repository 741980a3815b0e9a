/*
 * Keeps the open conversations as ChatItem entries in a Vector and draws them as a scrolling strip
 * of tabs, where index -1 stands for a leading "Friends" tab rather than an entry. Incoming
 * messages, status changes and opened buddies (addMessage, updateStatus, addBuddy) find or create
 * an entry and flag it unread when it is not the selected tab. moveSelection and setSelectedIndex
 * move the selection and the visible window, and paint reads all three indices to draw the arrows
 * and the tabs. Methods that take both locks take this before entries, and the selection sets
 * MessengerCanvas.currentScreen: 10 for the Friends tab, 6 for a chat tab.
 */
package bmir.chat;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import util.AlertHelper;
import bmir.chat.com.projectgoth.Roshan.MessengerCanvas;

public final class ContactList {

    /**
     * Indices of the leftmost and rightmost tabs drawn; either may be -1, which paintItem labels
     * as the Friends tab.
     */
    private int firstVisible = -1;
    private int lastVisible = -1;
    /**
     * Index of the selected tab, -1 when the Friends tab is selected; paint draws this tab last,
     * with the selected colours.
     */
    private int selected = -1;
    private MessengerCanvas canvas;
    private Roster buddies;
    private Vector entries;
    /**
     * Both are copied once when the class is initialised, so later changes to
     * MessengerCanvas.screenWidth or contentTop are not seen here; rowHeight is the height of the
     * tab strip.
     */
    private static int width = MessengerCanvas.screenWidth;
    private static int rowHeight = MessengerCanvas.contentTop;

    public ContactList(MessengerCanvas cv, Roster buddies) {
        canvas = cv;
        this.buddies = buddies;
        entries = new Vector();
    }

    public final int getSelected() {
        return selected;
    }

    /**
     * Empties the entries, resets the Roster and selects the Friends tab by setting all three
     * indices to -1.
     */
    public final void clear() {
        synchronized (this) {
            entries.removeAllElements();
            Roster.reset();
            firstVisible = -1;
            lastVisible = -1;
            selected = -1;
        }
    }

    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException outside 0..size-1, so -1 (the Friends
     * tab) must not be passed.
     */
    public final ChatItem getEntry(int i) {
        return ((ChatItem) entries.elementAt(i));
    }

    /**
     * statusType is matched against each entry's getId() and buddyId is the new status code; only
     * the first entry with a real id (not -1) that matches is touched. This method locks only
     * entries, not this.
     */
    public final void updateStatus(int statusType, int buddyId) {
        synchronized (entries) {
            int n = -1;
            for (int i = 0; i < entries.size(); i++) {
                if (((ChatItem) entries.elementAt(i)).getId() != -1
                        && ((ChatItem) entries.elementAt(i)).getId() == statusType) {
                    n = i;
                    break;
                }
            }

            // An "Info" line is added only when the status differs; codes map as 1 online, 3 busy,
            // 4 away and anything else offline, so buddyId 3 adds "<name> is busy". trim drops the
            // leading space when the name is empty.
            if (n != -1 && ((ChatItem) entries.elementAt(n)).getStatus() != buddyId) {
                ((ChatItem) entries.elementAt(n)).add(3, "Info", (((ChatItem) entries.elementAt(n)).getName() + new StringBuffer(String.valueOf(buddyId == 1 ? " is online" : (buddyId == 3 ? " is busy" : (buddyId == 4 ? " is away" : " is offline")))).toString()).trim(), null, (short) 1, -1, -1);
                // Only a tab that is not selected is flagged, and only once, so beginBusy runs
                // once per flag; moveSelection clears the flag with endBusy when the tab is
                // selected.
                if (selected != n && !((ChatItem) entries.elementAt(n)).isUnread()) {
                    ((ChatItem) entries.elementAt(n)).setUnread(true);
                    canvas.beginBusy();
                }
                // When setting 2 is 1, an info alert is shown for each status change, whether or
                // not the tab was flagged.
                if (MessengerCanvas.readSetting(2) == 1) {
                    AlertHelper.show(AlertType.INFO, canvas.displayManager);
                }

            }
        }
    }

    /**
     * Removes the selected entry and moves the window so it stays over existing indices; nothing
     * is removed while the Friends tab (-1) is selected.
     */
    public final void removeSelected() {
        synchronized (this) {
            synchronized (entries) {
                if (selected != -1) entries.removeElementAt(selected);
                if (selected != -1) {
                    // Trace: with 3 entries, firstVisible 1, lastVisible 2 and selected 2, removal
                    // leaves 2 entries; index 2 is now past the end, so all three step back to 0,
                    // 1, 1. With firstVisible 0, lastVisible 1 and selected 1, index 1 is still
                    // valid, so nothing changes and selected now points at the entry that slid
                    // down from index 2.
                    if (selected == lastVisible) {
                        if ((entries.size() > 0 && lastVisible == 0) || lastVisible <= entries.size() - 1) {
                        } else if (entries.size() == 0 && lastVisible == 0) {
                            selected--;
                            lastVisible--;
                        } else {
                            selected--;
                            lastVisible--;
                            firstVisible--;
                        }
                    } else if (selected == firstVisible) {
                        selected--;
                        firstVisible--;
                        lastVisible--;
                    }
                }
            }
            MessengerCanvas.currentScreen = (selected == -1 ? 10 : 6);
        }
    }

    /**
     * Opens a chat for buddy. An existing entry that matches is reused, given the new buddy and
     * count, and selected; otherwise a new entry is appended and selected. Either way the canvas
     * state is set to 0 and screen 6 is shown.
     */
    public final void addBuddy(Buddy buddy, int defaultType, int count) {
        synchronized (this) {
            synchronized (entries) {
                int n = -1;
                for (int i = 0; i < entries.size(); i++) {
                    // An entry matches on any of userId, email, phone, msnId or im; entry fields
                    // that are null are skipped, and the first match wins.
                    if ((((ChatItem) entries.elementAt(i)).getUserId() != null && ((ChatItem) entries.elementAt(i)).getUserId().equals(buddy.userId)) || (((ChatItem) entries.elementAt(i)).getEmail() != null && ((ChatItem) entries.elementAt(i)).getEmail().equals(buddy.email)) || (((ChatItem) entries.elementAt(i)).getPhone() != null && ((ChatItem) entries.elementAt(i)).getPhone().equals(buddy.phone)) || (((ChatItem) entries.elementAt(i)).getMsnId() != null && ((ChatItem) entries.elementAt(i)).getMsnId().equals(buddy.msnId)) || (((ChatItem) entries.elementAt(i)).getIm() != null && ((ChatItem) entries.elementAt(i)).getIm().equals(buddy.im))) {
                        ((ChatItem) entries.elementAt(i)).setBuddy(buddy);
                        n = i;
                        break;
                    }
                }
                if (n != -1) {
                    ((ChatItem) entries.elementAt(n)).setCount(defaultType);
                    setSelectedIndex(n);
                    // Opening an unread tab clears its flag and lowers canvas.lockCount directly;
                    // once the count reaches zero or less, blinking stops.
                    if (((ChatItem) entries.elementAt(n)).isUnread()) {
                        ((ChatItem) entries.elementAt(n)).setUnread(false);
                        canvas.lockCount--;
                        if (canvas.lockCount <= 0) {
                            MessengerCanvas.blinkEnabled = false;
                        }
                    }
                } else {
                    ChatItem chatItem = new ChatItem(buddy, defaultType, null, 1, canvas);
                    entries.addElement(chatItem);
                    // The window becomes the last two indices with the new tab selected; with a
                    // single entry firstVisible is -1, so the Friends tab shows to its left.
                    firstVisible = (entries.size() - 2);
                    lastVisible = (entries.size() - 1);
                    selected = lastVisible;
                }
            }
            canvas.setState(0);
            MessengerCanvas.currentScreen = 6;
        }
    }

    /**
     * Finds the target by userId when b is given, or takes the selected tab when b is null; the
     * target gets text s, its buddy cleared and type 2. Nothing happens when no entry matches or
     * the Friends tab is selected.
     */
    public final void setMessage(String s, String b) {
        synchronized (this) {
            int i = -1;
            if (b != null) {
                for (int ii = 0; ii < entries.size(); ii++) {
                    if (b.equals(((ChatItem) entries.elementAt(ii)).getUserId())) {
                        i = ii;
                        break;
                    }
                }
            } else {
                i = selected;
            }
            if (i != -1) {
                final ChatItem j;
                (j = (ChatItem) entries.elementAt(i)).setText(s);
                j.setBuddy(null);
                j.setType(2);
            }
        }
    }

    /**
     * message carries the peer's identifier. It is matched against the entry field chosen by
     * buddyServiceId (1 userId, 4 email, 6 phone, 5 msnId, 8 im), and when friendListType is 2 or
     * 3 also by groupName. The line added is buddyIdStr trimmed, so buddyIdStr must be non-null on
     * every path.
     */
    public final void addMessage(int type, int buddyId, String buddyIdStr, int buddyServiceId, String message, String from, int friendListType, String groupName, String msgTime, short buddyType, int grpDuration, int interval) {
        synchronized (this) {
            synchronized (entries) {
                int n = -1;
                ChatItem ssItem = null;
                for (int i = 0; i < entries.size(); i++) {
                    ssItem = ((ChatItem) entries.elementAt(i));
                    if (message != null && buddyServiceId == 1 && ssItem.getUserId() != null && ssItem.getUserId().equals(message)) {
                        n = i;
                        break;
                    } else if (message != null && buddyServiceId == 4 && ssItem.getEmail() != null && ssItem.getEmail().equals(message)) {
                        n = i;
                        break;
                    } else if (message != null && buddyServiceId == 6 && ssItem.getPhone() != null && ssItem.getPhone().equals(message)) {
                        n = i;
                        break;
                    } else if (message != null && buddyServiceId == 5 && ssItem.getMsnId() != null && ssItem.getMsnId().equals(message)) {
                        n = i;
                        break;
                    } else if (message != null && buddyServiceId == 8 && ssItem.getIm() != null && ssItem.getIm().equals(message)) {
                        n = i;
                        break;
                    } else if ((friendListType == 3 || friendListType == 2) && ssItem.getGroupName() != null && ssItem.getGroupName().equals(groupName)) {
                        n = i;
                        break;
                    }
                }
                if (n != -1) {
                    // In a group, a line whose sender equals the group name becomes type 3; with
                    // friendListType 2 those lines are shown as coming from "Group Chat".
                    if (friendListType == 3 || friendListType == 2) {
                        if (groupName.equals(from)) {
                            type = 3;
                        }
                        ((ChatItem) entries.elementAt(n)).add(type, type == 3 && friendListType == 2 ? "Group Chat" : from, buddyIdStr.trim(), msgTime, buddyType, grpDuration, interval);
                    } else {
                        // message is non-null here because only identifier matches reach this
                        // branch; ssItem is the matched entry, and when the sender is the peer's
                        // own identifier, the entry's display name is shown instead.
                        if (message.equals(from)) {
                            from = ssItem.getName();
                        }
                        ((ChatItem) entries.elementAt(n)).add(type, from, buddyIdStr.trim(), msgTime, buddyType, grpDuration, interval);
                    }
                } else {
                    ChatItem _dataItems;
                    // With no match, a new entry is built: a group entry with no buddy, the roster
                    // buddy when buddyId is in the roster, or a fresh Buddy whose property 57
                    // holds message.
                    if (friendListType == 3 || friendListType == 2) {
                        _dataItems = new ChatItem(null, buddyServiceId, groupName, friendListType, canvas);
                        // groupName is dereferenced here, so it must be non-null for a new group
                        // entry.
                        if (groupName.equals(from)) {
                            type = 3;
                        }
                    } else if (buddyId != -1) {
                        final int indexOf;
                        if ((indexOf = buddies.indexOf(buddyId)) != -1) {
                            _dataItems = new ChatItem(Roster.getBuddy(buddies.indexOf(buddyId)), buddyServiceId, null, friendListType, canvas);
                        } else {
                            // Besides property 57, the identifier is also stored under the
                            // property chosen by buddyServiceId: 59 for 4, 75 for 6, 79 for 8 and
                            // 77 for 5.
                            Buddy newBuddy;
                            (newBuddy = new Buddy(message, -1, -1, 0)).setProperty(57, message);
                            if (buddyServiceId == 4) {
                                newBuddy.setProperty(59, message);
                            }
                            if (buddyServiceId == 6) {
                                newBuddy.setProperty(75, message);
                            }
                            if (buddyServiceId == 8) {
                                newBuddy.setProperty(79, message);
                            }
                            if (buddyServiceId == 5) {
                                newBuddy.setProperty(77, message);
                            }
                            _dataItems = new ChatItem(newBuddy, buddyServiceId, null, friendListType, canvas);
                        }
                    } else {
                        Buddy newBuddy;
                        (newBuddy = new Buddy(message, -1, -1, 0)).setProperty(57, message);
                        _dataItems = new ChatItem(newBuddy, buddyServiceId, null, friendListType, canvas);
                    }
                    entries.addElement(_dataItems);
                    n = entries.size() - 1;
                    // When the window is a single tab (first equals last), it widens to reach the
                    // new entry; otherwise the window stays put and the new tab lies off to the
                    // right, shown by the right arrow.
                    if (lastVisible == firstVisible) {
                        lastVisible = n;
                    }
                    // The sender label prefers the new entry's name; without one, a type-3 line in
                    // a kind-2 entry reads "Group Chat", and any other line uses from.
                    String _bStatus2 = _dataItems.getName() != null ? _dataItems.getName() : (type == 3 && _dataItems.getKind() == 2 ? "Group Chat" : from);
                    ((ChatItem) entries.elementAt(n)).add(type, _bStatus2, buddyIdStr.trim(), msgTime, buddyType, grpDuration, interval);
                    // Only friendListType 3 selects the new tab and switches to the chat screen.
                    if (friendListType == 3) {
                        setSelectedIndex(n);
                        MessengerCanvas.currentScreen = 6;
                    }
                }
                // This applies to found and new entries alike: any entry other than the selected
                // one is flagged unread once, with a beginBusy that moveSelection balances with
                // endBusy.
                if (selected != n && !((ChatItem) entries.elementAt(n)).isUnread()) {
                    ((ChatItem) entries.elementAt(n)).setUnread(true);
                    canvas.beginBusy();
                }
            }
            // The alert is raised after the entries lock is released but while this is still held.
            if (MessengerCanvas.readSetting(2) == 1) {
                AlertHelper.show(AlertType.INFO, canvas.displayManager);
            }
        }
    }

    /**
     * Draws the header gradient and its dark baseline, then arrows for hidden tabs on either side.
     * Next it draws the visible tabs right to left, so each overlaps the one on its right, and
     * last of all the selected tab on top.
     */
    public final void paint(Graphics g) {
        // n is the running x of the tab being drawn and n2 the x of the selected tab; both start
        // at the left margin of 8, so a selected tab outside the window is drawn at 8.
        int n = 8;
        final int rHeight = rowHeight;
        int n2 = 8;
        synchronized (this) {
            synchronized (entries) {
                // Rows 0 to rHeight-2 blend from (197,218,247) at the top to (243,248,254); for
                // example, with rHeight 20, row 9 gets red (243*9+197*9)/18 = 220.
                for (int yy = 0; yy < rHeight - 1; yy++) {
                    int[] colour = interpolate(197, 218, 247, 243, 248, 254, yy, 0, rHeight - 2);
                    g.setColor(colour[0], colour[1], colour[2]);
                    g.drawLine(0, yy, width, yy);
                }
                g.setColor(59, 97, 156);
                g.drawLine(0, rHeight - 1, width, rHeight - 1);
                // A firstVisible of 0 or more means at least the Friends tab is hidden on the
                // left, so a left-pointing triangle is drawn; on blink frames it is filled orange
                // if any hidden entry in 0..firstVisible-1 is unread.
                if (firstVisible >= 0) {
                    boolean _unread = false;
                    for (int ii = 0; ii < firstVisible; ii++) {
                        if (((ChatItem) entries.elementAt(ii)).isUnread()) {
                            _unread = true;
                            break;
                        }
                    }
                    int xx = 1;
                    int yy = rHeight / 2 + 3;
                    g.setColor(0, 0, 0);
                    g.drawLine(xx, yy - 4, xx + 4, yy - 8);
                    g.drawLine(xx + 4, yy - 8, xx + 4, yy);
                    g.drawLine(xx + 4, yy, xx, yy - 4);
                    if (_unread && canvas.blinkState) {
                        g.setColor(255, 128, 0);
                        g.drawLine(xx + 1, yy - 4, xx + 1, yy - 4);
                        g.drawLine(xx + 2, yy - 5, xx + 2, yy - 3);
                        g.drawLine(xx + 3, yy - 6, xx + 3, yy - 2);
                    }
                }
                // The mirror case on the right: entries past lastVisible are hidden, and any
                // unread one among them makes the right triangle blink.
                if (lastVisible < entries.size() - 1) {
                    boolean _unread2 = false;
                    for (int ii = entries.size() - 1; ii > lastVisible; ii--) {
                        if (((ChatItem) entries.elementAt(ii)).isUnread()) {
                            _unread2 = true;
                            break;
                        }
                    }
                    int xx = width - 3;
                    int yy = rHeight / 2 + 3;
                    g.setColor(0, 0, 0);
                    g.drawLine(xx + 1, yy - 4, xx - 3, yy - 8);
                    g.drawLine(xx - 3, yy - 8, xx - 3, yy);
                    g.drawLine(xx - 3, yy, xx + 1, yy - 4);
                    if (_unread2 && canvas.blinkState) {
                        g.setColor(255, 128, 0);
                        g.drawLine(xx - 2, yy - 6, xx - 2, yy - 2);
                        g.drawLine(xx - 1, yy - 5, xx - 1, yy - 3);
                        g.drawLine(xx, yy - 4, xx, yy - 4);
                    }
                }
                // Start right of all visible tabs, then paint them from the last to the first
                for (int ii = firstVisible; ii < lastVisible; ii++) {
                    // Each step is one tab width minus half a row height, which is the overlap
                    // between neighbours; width 176 and rHeight 20 give (176-12)/2 - 10 = 72, so
                    // with two tabs the right one starts at 80.
                    n += (width - 8 - 4) / 2 - rHeight / 2;
                }
                for (int ii = lastVisible; ii >= firstVisible; ii--) {
                    // The selected tab is only skipped here, keeping its x in n2, so that it is
                    // drawn over both neighbours afterwards.
                    if (ii == selected) {
                        n2 = n;
                        n -= (width - 8 - 4) / 2 - rHeight / 2;
                    } else {
                        n -= paintItem(n, ii, false, g) - rHeight / 2;
                    }
                }
                // With no entries, the Friends tab (-1) is drawn as selected whatever selected
                // holds.
                paintItem(n2, (entries.size() == 0 ? -1 : selected), true, g);
            }
            return;
        }
    }

    /**
     * Draws one tab at xx with a slanted left edge, outline, white highlight, gradient fill and
     * centred label, and returns the tab width so paint can step left by it; n == -1 is the
     * Friends tab.
     */
    private int paintItem(int xx, int n, boolean forceSelectedColour, Graphics g) {
        final int rHeight = rowHeight;
        final int _clientWidth = (width - 8 - 4) / 2;
        g.setColor(59, 97, 156);
        g.drawLine(xx, rHeight - 1, xx + rHeight - 1, 0);
        g.drawLine(xx + rHeight - 1, 0, xx + _clientWidth, 0);
        g.drawLine(xx + _clientWidth, 0, xx + _clientWidth, rHeight - 1);
        g.setColor(255, 255, 255);
        g.drawLine(xx + 2, rHeight - 2, xx + rHeight - 1, 1);
        g.drawLine(xx + rHeight - 1, 1, xx + _clientWidth - 1, 1);
        // The selected tab's right highlight runs one row lower, down into the baseline.
        g.drawLine(xx + _clientWidth - 1, 2, xx + _clientWidth - 1, forceSelectedColour ? rHeight - 1 : rHeight - 2);
        // Each fill row starts further right as yy falls, following the slanted edge; the selected
        // tab is blue, unread tabs are orange on blink frames, and the rest are light blue.
        for (int yy = 2; yy <= rHeight - 2; yy++) {
            int[] rgbLeft;
            if (forceSelectedColour) {
                rgbLeft = interpolate(213, 230, 251, 142, 179, 231, yy, 3, rHeight - 1);
            } else {
                // The bounds check lets n be -1, or an index no longer present, without throwing.
                if (n != -1 && n < entries.size() && ((ChatItem) entries.elementAt(n)).isUnread() && canvas.blinkState) {
                    rgbLeft = interpolate(245, 194, 88, 255, 128, 0, yy, 3, rHeight - 2);
                } else {
                    rgbLeft = interpolate(228, 238, 252, 192, 216, 249, yy, 3, rHeight - 2);
                }
            }
            g.setColor(rgbLeft[0], rgbLeft[1], rgbLeft[2]);
            g.drawLine(xx + rHeight + 1 - yy, yy, xx + _clientWidth - 1 - 1, yy);
        }
        // The selected tab repaints the baseline under itself in its fill colour, opening it into
        // the content below, with white end pixels that continue its side highlights.
        if (forceSelectedColour) {
            g.setColor(142, 179, 231);
            g.drawLine(xx + 2, rHeight - 1, xx + _clientWidth - 1, rHeight - 1);
            g.setColor(255, 255, 255);
            g.drawLine(xx + 2 - 1, rHeight - 1, xx + 2 - 1, rHeight - 1);
            g.drawLine(xx + _clientWidth - 1, rHeight - 1, xx + _clientWidth - 1, rHeight - 1);
        }
        // MIDP font constants: face 64 is proportional, style 1 is bold for the selected tab and 0
        // is plain, and size 8 is small.
        g.setFont(Font.getFont(64, forceSelectedColour ? 1 : 0, 8));
        String _buddyStatus = "Friends";
        if (n != -1) {
            if (((ChatItem) entries.elementAt(n)).getKind() == 2) {
                _buddyStatus = "Group Chat";
            } else if (((ChatItem) entries.elementAt(n)).getKind() == 3) {
                _buddyStatus = ((ChatItem) entries.elementAt(n)).getGroupName();
            } else {
                _buddyStatus = ((ChatItem) entries.elementAt(n)).getName();
            }
        }
        // The label is cut to fit the space right of the slant, _clientWidth - rHeight, and
        // centred in it at y 2 with a top-left anchor.
        final String _buddyAlias = MessengerCanvas.truncateText(_buddyStatus, _clientWidth - rHeight, g);
        g.setColor(0, 0, 0);
        g.drawString(_buddyAlias, xx + rHeight + (_clientWidth - rHeight) / 2 - g.getFont().stringWidth(_buddyAlias) / 2, 2, 16 | 4);
        return _clientWidth;
    }

    /**
     * Selects index and sets a two-tab window ending at it, so index 3 gives firstVisible 2 and
     * lastVisible 3; index -1 shows the Friends tab followed by entry 0 when entries exist, or
     * only -1 when there are none.
     */
    public final void setSelectedIndex(int index) {
        synchronized (this) {
            selected = index;
            firstVisible = selected != -1 ? selected - 1 : -1;
            lastVisible = selected != -1 ? selected
                    : (entries.size() > 0 ? selected + 1 : -1);
        }
    }

    // Linear blend of two RGB colours for position pos between start and end
    public static int[] interpolate(int r1, int g1, int b1, int r2, int g2, int b2, int pos, int start, int end) {
        // The weights are linear in pos, so pos equal to start gives the first colour and pos
        // equal to end the second; integer division truncates, and start must differ from end.
        return new int[]{(r2 * (pos - start) + r1 * (end - pos)) / (end - start),
                (g2 * (pos - start) + g1 * (end - pos)) / (end - start),
                (b2 * (pos - start) + b1 * (end - pos)) / (end - start)};
    }

    /**
     * ctrl 1 moves one tab left, down to the Friends tab at -1, and ctrl 2 moves one tab right, up
     * to the last entry; any other value moves nothing but still updates the screen and the unread
     * state. The window shifts by one only when the selection leaves it.
     */
    public final void moveSelection(int ctrl) {
        synchronized (this) {
            if (ctrl == 1) {
                if (selected >= 0) {
                    selected--;
                    if (selected < firstVisible) {
                        firstVisible--;
                        lastVisible--;
                    }
                }
            } else if (ctrl == 2 && selected < entries.size() - 1) {
                selected++;
                if (selected > lastVisible) {
                    firstVisible++;
                    lastVisible++;
                }
            }
            // currentScreen is assigned inside the condition; on a chat tab that was unread, the
            // flag is cleared and endBusy balances the beginBusy made when it was flagged.
            if ((MessengerCanvas.currentScreen = ((selected == -1) ? 10
                    : 6)) != 10
                    && ((ChatItem) entries.elementAt(selected)).isUnread()) {
                ((ChatItem) entries.elementAt(selected)).setUnread(false);
                canvas.endBusy();
            }
        }
        ((Canvas) canvas).repaint();
    }
}
