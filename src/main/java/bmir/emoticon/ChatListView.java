/*
 * Keeps the open conversations as a Vector of ChatItem tabs and draws them as a strip of
 * overlapping tabs along the top bar. A fixed Friends tab sits at index -1, to the left of entry
 * 0. selectedIndex, topIndex and bottomIndex describe the strip: the chosen tab and the first and
 * last visible ones, all using -1 for Friends. Incoming presence changes and messages find or
 * create an entry, update it, and highlight it when it is not the chosen tab; choosing a tab
 * clears the mark. Every method that takes both locks takes this before entries, and that order
 * must be kept.
 */
package bmir.emoticon;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import alert.AlertHelper;
import bmir.emoticon.com.projectgoth.Roshan.MainCanvas;

public final class ChatListView {
    /**
     * First visible tab; -1 means the Friends tab is the leftmost one shown. paint draws a left
     * scroll arrow whenever this is 0 or more.
     */
    private int topIndex = -1;
    /**
     * Last visible tab; a right scroll arrow appears while entries lie beyond it.
     */
    private int bottomIndex = -1;
    /**
     * Chosen tab; -1 selects the Friends tab, which moveSelection and removeSelected pair with
     * screen state 10 instead of 6.
     */
    private int selectedIndex = -1;
    private MainCanvas owner;
    private Roster roster;
    private Vector entries;
    /**
     * Read once when the class is initialised, so later changes to the canvas width or bar height
     * are not seen here.
     */
    private static int width = MainCanvas.canvasWidth;
    private static int height = MainCanvas.barHeight;

    public ChatListView(MainCanvas mc, Roster roster) {
        this.owner = mc;
        this.roster = roster;
        entries = new Vector();
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final void clear() {
        synchronized (this) {
            entries.removeAllElements();
            // Also empties the roster through its static clear, not only this list.
            Roster.clear();
            // All three indices go back to -1, leaving only the Friends tab, selected.
            topIndex = -1;
            bottomIndex = -1;
            selectedIndex = -1;
        }
    }


    /**
     * Unsynchronised direct read; i must be within 0..size-1 or elementAt throws
     * ArrayIndexOutOfBoundsException.
     */
    public final ChatItem getEntry(int i) {
        return (ChatItem) entries.elementAt(i);
    }


    /**
     * Looks up the entry whose id equals the presence argument; if that entry's stored presence
     * differs from journalID, appends an Info line naming the new state. Only the entries lock is
     * taken, so the this-then-entries order of the other methods is not disturbed.
     */
    public final void setPresence(int presence, int journalID) {
        int idx = -1;
        synchronized (entries) {
            for (int i = 0; i < entries.size(); i++) {
                // Entries with id -1 are skipped, even when presence is -1, so they never match.
                if (((ChatItem) entries.elementAt(i)).getId() != -1 && ((ChatItem) entries.elementAt(i)).getId() == presence) {
                    idx = i;
                    break;
                }
            }
            if (idx != -1 && ((ChatItem) entries.elementAt(idx)).getPresence() != journalID) {
                String s = "";
                // journalID 1, 3 and 4 give online, busy and away; any other value, including 0,
                // reads as offline.
                if (journalID == 1) {
                    s = " is online";
                }
                else if (journalID == 3) {
                    s = " is busy";
                }
                else if (journalID == 4) {
                    s = " is away";
                }
                else {
                    s = " is offline";
                }
                ((ChatItem) entries.elementAt(idx)).update(3, "Info", new StringBuffer().append(((ChatItem) entries.elementAt(idx)).getName()).append(s).toString().trim(), null, (short) 1, -1, -1);
                // Only a tab the user is not looking at gets highlighted, and only once; lockPaint
                // is called on that transition.
                if (selectedIndex != idx && !((ChatItem) entries.elementAt(idx)).isHighlighted()) {
                    ((ChatItem) entries.elementAt(idx)).setHighlighted(true);
                    owner.lockPaint();
                }
                // Setting 2 equal to 1 turns on an info alert for each such change.
                if (MainCanvas.readSetting(2) == 1) {
                    AlertHelper.show(AlertType.INFO,owner.display);
                }
            }
        }
    }

    /**
     * Deletes the chosen entry and moves the window so it still ends on a valid tab; with the
     * Friends tab chosen (-1), nothing is removed.
     */
    public final void removeSelected() {
        synchronized (this) {
            synchronized (entries) {
                if (selectedIndex != -1) entries.removeElementAt(selectedIndex);
                if (selectedIndex != -1) {
                    if (selectedIndex == bottomIndex) {
                        // Removing the rightmost tab when it was the last entry shifts the window
                        // left: with [A,B], top 0, bottom 1, selected 1, removing B sets selected
                        // 0, bottom 0, top -1. If entries remain past the chosen tab, nothing
                        // moves and the next entry slides into the chosen slot: with [A,B,C] and
                        // selected 1, the selection becomes C.
                        if ((entries.size() <= 0 || bottomIndex != 0) && bottomIndex > entries.size() - 1) {
                            // Removing the only entry: [A] with top -1, bottom 0, selected 0 ends
                            // with selected and bottom at -1, while top stays -1, so only Friends
                            // remains.
                            if (entries.size() == 0 && bottomIndex == 0) {
                                selectedIndex = selectedIndex - 1;
                                bottomIndex = bottomIndex - 1;
                            }
                            else {
                                selectedIndex = selectedIndex - 1;
                                bottomIndex = bottomIndex - 1;
                                topIndex = topIndex - 1;
                            }
                        }
                    }
                    else if (selectedIndex == topIndex) {
                        selectedIndex = selectedIndex - 1;
                        topIndex = topIndex - 1;
                        bottomIndex = bottomIndex - 1;
                    }
                }
            }
            // Screen 10 goes with the Friends tab, 6 with a conversation tab.
            MainCanvas.screenState = selectedIndex == -1 ? 10 : 6;
        }
    }


    /**
     * Opens a conversation with buddy. An existing entry that shares any one identity field is
     * reused and chosen; otherwise a new entry is appended and chosen.
     */
    public final void addBuddy(Buddy buddy, int presence, int state) {
        synchronized (this) {
            synchronized (entries) {
                int idx = -1;
                for (int i = 0; i < entries.size(); i++) {
                    // Each clause amounts to field != null && field.equals(buddy field): handle to
                    // name, alias to caption, email to link, nickname to source, mobile to target.
                    // The first entry matching on any of the five wins and has the buddy attached.
                    if (!(((ChatItem) entries.elementAt(i)).getHandle() == null || !((ChatItem) entries.elementAt(i)).getHandle().equals(buddy.name)) || !(((ChatItem) entries.elementAt(i)).getAlias() == null || !((ChatItem) entries.elementAt(i)).getAlias().equals(buddy.caption)) || !(((ChatItem) entries.elementAt(i)).getEmail() == null || !((ChatItem) entries.elementAt(i)).getEmail().equals(buddy.link)) || !(((ChatItem) entries.elementAt(i)).getNickname() == null || !((ChatItem) entries.elementAt(i)).getNickname().equals(buddy.source)) || !(((ChatItem) entries.elementAt(i)).getMobile() == null || !((ChatItem) entries.elementAt(i)).getMobile().equals(buddy.target))) {
                        ((ChatItem) entries.elementAt(i)).setBuddy(buddy);
                        idx = i;
                        break;
                    }
                }
                if (idx != -1) {
                    ((ChatItem) entries.elementAt(idx)).setPresence(presence);
                    // setSelectedIndex puts the window on this tab and the one before it.
                    setSelectedIndex(idx);
                    // Choosing a highlighted tab counts as reading it: the unread counter drops by
                    // one, and at zero or below the pending repaint flag is cleared.
                    if (((ChatItem) entries.elementAt(idx)).isHighlighted()) {
                        ((ChatItem) entries.elementAt(idx)).setHighlighted(false);
                        owner.unreadCount--;
                        if (owner.unreadCount <= 0) {
                            MainCanvas.repaintPending = false;
                        }
                    }
                }
                else {
                    // New entries from this path are created with type 1.
                    ChatItem ci = new ChatItem(buddy, presence, null, 1, owner);
                    entries.addElement(ci);
                    // The window becomes the two rightmost tabs, e.g. after a third append top 1,
                    // bottom 2, selected 2; with a single entry top is -1, so Friends stays
                    // visible.
                    topIndex = entries.size() - 2;
                    bottomIndex = entries.size() - 1;
                    selectedIndex = bottomIndex;
                }
            }
            // Panel state 0 and screen 6 are set whether the entry was found or created.
            owner.setPanelState(0);
            MainCanvas.screenState = 6;
        }
    }


    /**
     * Finds the entry whose handle equals s, or uses the chosen tab when s is null. It then stores
     * l as that entry's status, detaches its buddy and sets state 2. Nothing changes when no
     * handle matches or the Friends tab is chosen.
     */
    public final void setMessage(String l, String s) {
        synchronized (this) {
            int idx = -1;
            if (s != null) {
                for (int i = 0; i < entries.size(); i++) {
                    if (s.equals(((ChatItem) entries.elementAt(i)).getHandle())) {
                        idx = i;
                        break;
                    }
                }
            }
            else {
                idx = selectedIndex;
            }
            if (idx != -1) {
                ChatItem ci = null;
                ci = (ChatItem) entries.elementAt(idx);
                ci.setStatus(l);
                ci.setBuddy((Buddy) null);
                ci.setState(2);
            }
        }
    }


    /**
     * Routes an incoming message to its conversation, creating one when none matches, then appends
     * the text through ChatItem.update. s picks which identity field journalID is compared with,
     * and strike 2 or 3 marks a group conversation keyed by m.
     */
    public final void receiveMessage(int presence, int state, String id, int s, String journalID, String buddy, int strike, String m, String strike1, short timeout, int strokeSize, int wallpaper) {
        synchronized (this) {
            synchronized (entries) {
                int idx = -1;
                ChatItem ci = null;
                for (int i = 0; i < entries.size(); i++) {
                    ci = (ChatItem) entries.elementAt(i);
                    // s codes: 1 handle, 4 alias, 6 email, 5 nickname, 8 mobile. The first entry
                    // matching on the field for s, or on group id m when strike is 2 or 3, is
                    // used, and the break leaves ci pointing at it.
                    if (journalID != null && s == 1 && ci.getHandle() != null && ci.getHandle().equals(journalID)) {
                        idx = i;
                        break;
                    }
                    if (journalID != null && s == 4 && ci.getAlias() != null && ci.getAlias().equals(journalID)) {
                        idx = i;
                        break;
                    }
                    if (journalID != null && s == 6 && ci.getEmail() != null && ci.getEmail().equals(journalID)) {
                        idx = i;
                        break;
                    }
                    if (journalID != null && s == 5 && ci.getNickname() != null && ci.getNickname().equals(journalID)) {
                        idx = i;
                        break;
                    }
                    if (journalID != null && s == 8 && ci.getMobile() != null && ci.getMobile().equals(journalID)) {
                        idx = i;
                        break;
                    }
                    if ((strike == 3 || strike == 2) && ci.getGroupId() != null && ci.getGroupId().equals(m)) {
                        idx = i;
                        break;
                    }
                }
                if (idx != -1) {
                    if (strike == 3 || strike == 2) {
                        // In a group, a sender equal to m turns the line into presence 3; for
                        // strike 2 it is then labelled Group Chat instead of the sender.
                        if (m.equals(buddy)) {
                            presence = 3;
                        }
                        ((ChatItem) entries.elementAt(idx)).update(presence, presence == 3 && strike == 2 ? "Group Chat" : buddy, id.trim(), strike1, timeout, strokeSize, wallpaper);
                    }
                    else {
                        // A one-to-one message whose sender equals journalID is labelled with the
                        // entry's own display name; ci is the matched entry here because the loop
                        // broke on it.
                        if (journalID.equals(buddy)) {
                            buddy = ci.getName();
                        }
                        ((ChatItem) entries.elementAt(idx)).update(presence, buddy, id.trim(), strike1, timeout, strokeSize, wallpaper);
                    }
                }
                else {
                    if (strike == 3 || strike == 2) {
                        if (m.equals(buddy)) {
                            presence = 3;
                        }
                        // Group entries carry no buddy, and m becomes their group id.
                        ci = new ChatItem(null, s, m, strike, owner);
                    } else if (state != -1) {
                        int fi;
                        // state is looked up in the roster. A hit reuses that roster buddy; a miss
                        // builds a bare Buddy from journalID with attribute 57 set and one extra
                        // attribute chosen by s.
                        if ((fi = roster.findIndex(state)) != -1) {
                            ci = new ChatItem(Roster.getBuddy(roster.findIndex(state)), s, null, strike, owner);
                        }
                        else {
                            Buddy b = new Buddy(journalID, -1, -1, 0);
                            b.setAttribute(57, journalID);
                            if (s == 4) {
                                b.setAttribute(59, journalID);
                            }
                            if (s == 6) {
                                b.setAttribute(75, journalID);
                            }
                            if (s == 8) {
                                b.setAttribute(79, journalID);
                            }
                            if (s == 5) {
                                b.setAttribute(77, journalID);
                            }
                            ci = new ChatItem(b, s, null, strike, owner);
                        }
                    }
                    else {
                        // Without a roster key, the new buddy gets only attribute 57 from
                        // journalID.
                        Buddy b = new Buddy(journalID, -1, -1, 0);
                        b.setAttribute(57, journalID);
                        ci = new ChatItem(b, s, null, strike, owner);
                    }
                    entries.addElement(ci);
                    idx = entries.size() - 1;
                    // Widens an empty window to show the new tab: in an empty list top and bottom
                    // are both -1, so bottom becomes 0 and the first conversation appears beside
                    // Friends. A wider window is left alone, and the new tab is reached through
                    // the right arrow.
                    if (bottomIndex == topIndex) {
                        bottomIndex = idx;
                    }
                    ((ChatItem) entries.elementAt(idx)).update(presence, ci.getName() != null ? ci.getName() : presence == 3 && ci.getType() == 2 ? "Group Chat" : buddy, id.trim(), strike1, timeout, strokeSize, wallpaper);
                    // New strike 3 conversations are chosen and shown at once; other new ones are
                    // only highlighted below.
                    if (strike == 3) {
                        setSelectedIndex(idx);
                        MainCanvas.screenState = 6;
                    }
                }
                // Same marking rule as setPresence: a message to an unchosen, unhighlighted tab
                // highlights it and calls lockPaint once.
                if (selectedIndex != idx && !((ChatItem) entries.elementAt(idx)).isHighlighted()) {
                    ((ChatItem) entries.elementAt(idx)).setHighlighted(true);
                    owner.lockPaint();
                }
            }

            // The alert runs after the entries lock is released, but while this is still held.
            if (MainCanvas.readSetting(2) == 1) {
                AlertHelper.show(AlertType.INFO,owner.display);
            }
        }
    }

    /**
     * Draws the bar background, the scroll arrows and the tabs. Unchosen tabs are drawn from right
     * to left so each overlaps its right neighbour, and the chosen tab is drawn last, on top.
     */
    public final void paint(Graphics g) {
        synchronized (this) {
            synchronized (entries) {
                boolean color2 = false;
                boolean color3 = false;
                int[] c = null;
                // Vertical gradient over rows 0..height-2, then a dark line on the bottom row.
                for (int i = 0; i < height - 1; i++) {
                    c = interpolateColor(197, 218, 247, 243, 248, 254, i, 0, height - 2);
                    g.setColor(c[0], c[1], c[2]);
                    g.drawLine(0, i, width, i);
                }
                g.setColor(59, 97, 156);
                g.drawLine(0, height - 1, width, height - 1);
                int scrollPos;
                // A left arrow appears once the window starts at entry 0 or later, so at least
                // Friends is hidden. It gets an orange fill on blink phases when any hidden entry
                // to the left is highlighted.
                if (this.topIndex >= 0) {
                    int k = 0;
                    while (k < this.topIndex) {
                        if (((ChatItem) entries.elementAt(k)).isHighlighted()) {
                            color2 = true;
                            break;
                        }
                        ++k;
                    }
                    scrollPos = height / 2 + 3;
                    g.setColor(0, 0, 0);
                    g.drawLine(1, scrollPos - 4, 5, scrollPos - 8);
                    g.drawLine(5, scrollPos - 8, 5, scrollPos);
                    g.drawLine(5, scrollPos, 1, scrollPos - 4);
                    if ( color2 && owner.cursorVisible) {
                        g.setColor(255, 128, 0);
                        g.drawLine(2, scrollPos - 4, 2, scrollPos - 4);
                        g.drawLine(3, scrollPos - 5, 3, scrollPos - 3);
                        g.drawLine(4, scrollPos - 6, 4, scrollPos - 2);
                    }
                }
                // Right arrow when entries exist past bottomIndex; the scan from the end stops at
                // the first highlighted one.
                if (this.bottomIndex < entries.size() - 1) {
                    int k = entries.size() - 1;
                    while (k > this.bottomIndex) {
                        if (((ChatItem) entries.elementAt(k)).isHighlighted()) {
                            color3 = true;
                            break;
                        }
                        --k;
                    }
                    scrollPos = height / 2 + 3;
                    g.setColor(0, 0, 0);
                    g.drawLine(width - 2, scrollPos - 4, width - 6, scrollPos - 8);
                    g.drawLine(width - 6, scrollPos - 8, width - 6, scrollPos);
                    g.drawLine(width - 6, scrollPos, width - 2, scrollPos - 4);
                    if ( color3 && this.owner.cursorVisible) {
                        g.setColor(255, 128, 0);
                        g.drawLine(width - 5, scrollPos - 6, width - 5, scrollPos - 2);
                        g.drawLine(width - 4, scrollPos - 5, width - 4, scrollPos - 3);
                        g.drawLine(width - 3, scrollPos - 4, width - 3, scrollPos - 4);
                    }
                }

                Graphics gr = g;
                ChatListView sl = this;
                int ck = 8;
                int cx = 8;
                // ck becomes the x of the rightmost visible tab. Each step is a tab width less
                // half the bar height, so neighbours overlap. For example, with width 176 and
                // height 20, listWidth is 82 and the step 72, so a window from -1 to 1 puts ck at
                // 8 + 2*72 = 152.
                for (int j = sl.topIndex; j < sl.bottomIndex; j++) {
                    ck += (width - 12) / 2 - height / 2;
                }
                // Walking back to topIndex draws each unchosen tab at ck and moves left by the
                // same step, because drawHeader returns listWidth; the chosen tab only records its
                // x in cx. When topIndex is -1, j reaches -1 and the Friends tab is drawn.
                for (int j = sl.bottomIndex; j >= sl.topIndex; j--) {
                    if (j == sl.selectedIndex) {
                        cx = ck;
                        ck -= (width - 12) / 2 - height / 2;
                    }
                    else {
                        ck -= sl.drawHeader(ck, j, false, gr) - height / 2;
                    }
                }
                // The chosen tab goes on top; an empty list forces index -1, so Friends is shown
                // selected.
                sl.drawHeader(cx, sl.entries.size() == 0 ? -1 : sl.selectedIndex, true, gr);


            }
        }
    }

    /**
     * Draws one tab at x cx with a slanted left edge one bar-height wide and returns its width,
     * (width-12)/2. An i of -1 draws the Friends tab, and selectlist gives the chosen look.
     */
    private int drawHeader(int cx, int i, boolean selectlist, Graphics g) {

        int listWidth = (width - 12) / 2;
        g.setColor(59, 97, 156);
        g.drawLine(cx, height - 1, cx + height - 1, 0);
        g.drawLine(cx + height - 1, 0, cx + listWidth, 0);
        g.drawLine(cx + listWidth, 0, cx + listWidth, height - 1);
        g.setColor(255, 255, 255);
        g.drawLine(cx + 2, height - 2, cx + height - 1, 1);
        g.drawLine(cx + height - 1, 1, cx + listWidth - 1, 1);
        // The chosen tab's right edge runs down to the bottom row, and its bottom row is painted
        // in the fill colour, leaving it open towards the content.
        g.drawLine(cx + listWidth - 1, 2, cx + listWidth - 1, selectlist ? height - 1 : height - 2);
        // Each fill row k starts at cx+height+1-k so it follows the slant.
        for (int k = 2; k <= height - 2; k++) {
            int[] cb;
            if (selectlist) {
                cb = interpolateColor(213, 230, 251, 142, 179, 231, k, 3, height - 1);
            }
            else if (i != -1 && i < entries.size() && ((ChatItem) entries.elementAt(i)).isHighlighted() && owner.cursorVisible) {
                cb = interpolateColor(245, 194, 88, 255, 128, 0, k, 3, height - 2);
            }
            else {
                cb = interpolateColor(228, 238, 252, 192, 216, 249, k, 3, height - 2);
            }
            g.setColor(cb[0], cb[1], cb[2]);
            g.drawLine(cx + height + 1 - k, k, cx + listWidth - 2, k);
        }
        if (selectlist) {
            g.setColor(142, 179, 231);
            g.drawLine(cx + 2, height - 1, cx + listWidth - 1, height - 1);
            g.setColor(255, 255, 255);
            g.drawLine(cx + 1, height - 1, cx + 1, height - 1);
            g.drawLine(cx + listWidth - 1, height - 1, cx + listWidth - 1, height - 1);
        }
        // Proportional small font, bold for the chosen tab.
        g.setFont(Font.getFont(64, selectlist ? 1 : 0, 8));
        String n = "Friends";
        if (i != -1) {
            // Type 2 is labelled Group Chat, type 3 shows its group id, and other types show the
            // name.
            n = ((ChatItem) entries.elementAt(i)).getType() == 2 ? "Group Chat" : (((ChatItem) entries.elementAt(i)).getType() == 3 ? ((ChatItem) entries.elementAt(i)).getGroupId() : ((ChatItem) entries.elementAt(i)).getName());
        }
        n = MainCanvas.truncateText(n, listWidth - height, g);
        g.setColor(0, 0, 0);
        // Centred in the part of the tab right of the slant, using a top-left anchor at y 2.
        g.drawString(n, cx + height + (listWidth - height) / 2 - g.getFont().stringWidth(n) / 2, 2, 20);
        return listWidth;
    }


    /**
     * Sets the window to the chosen tab and the one to its left, e.g. 3 gives top 2, bottom 3. For
     * -1 the window is Friends plus entry 0, or Friends alone when the list is empty.
     */
    public final void setSelectedIndex(int selectedIndex) {
        synchronized (this) {
            this.selectedIndex = selectedIndex;
            if (selectedIndex != -1) {
                this.topIndex = selectedIndex - 1;
                this.bottomIndex = selectedIndex;
            }
            else {
                this.topIndex = -1;
                this.bottomIndex = entries.size() > 0 ? selectedIndex + 1 : -1;
            }
        }
    }

    // Linear blend from (r1, g1, b1) at x2 to (r2, g2, b2) at x1, evaluated at x.
    public static int[] interpolateColor(int r1, int g1, int b1, int r2, int g2, int b2, int x, int x1, int x2) {
        // Weights each end by its distance to x in integer arithmetic, so x = x1 returns the first
        // colour and x = x2 the second; x1 must differ from x2. For example, with reds 197 and
        // 243, x1 0, x2 10 and x 5, red is (243*5 + 197*5)/10 = 220.
        int[] x3 = new int[3];
        x3[0] = (r2 * (x - x1) + r1 * (x2 - x)) / (x2 - x1);
        x3[1] = (g2 * (x - x1) + g1 * (x2 - x)) / (x2 - x1);
        x3[2] = (b2 * (x - x1) + b1 * (x2 - x)) / (x2 - x1);
        return x3;
    }


    /**
     * d 1 moves one tab left, down to the Friends tab at -1; d 2 moves right, up to the last
     * entry; other values only refresh state. The window scrolls by one when the selection leaves
     * it: top 0, bottom 1, selected 0 and d 1 give selected -1, top -1, bottom 0.
     */
    public final void moveSelection(int d) {
        synchronized (this) {
            if (d == 1) {
                if (this.selectedIndex >= 0) {
                    this.selectedIndex = this.selectedIndex - 1;
                    if (this.selectedIndex < this.topIndex) {
                        this.topIndex = this.topIndex - 1;
                        this.bottomIndex = this.bottomIndex - 1;
                    }
                }
            }
            else if (d == 2 && this.selectedIndex < entries.size() - 1) {
                this.selectedIndex = this.selectedIndex + 1;
                if (this.selectedIndex > this.bottomIndex) {
                    this.topIndex = this.topIndex + 1;
                    this.bottomIndex = this.bottomIndex + 1;
                }
            }
            if (this.selectedIndex == -1) {
                MainCanvas.screenState = 10;
            }
            else {
                // Landing on a highlighted tab clears it and calls unlockPaint, the counterpart of
                // the lockPaint calls in setPresence and receiveMessage.
                if (((ChatItem) entries.elementAt(this.selectedIndex)).isHighlighted()) {
                    ((ChatItem) entries.elementAt(this.selectedIndex)).setHighlighted(false);
                    this.owner.unlockPaint();
                }
                MainCanvas.screenState = 6;
            }
        }
        // The repaint is requested after the lock is released.
        this.owner.repaint();
    }
}
