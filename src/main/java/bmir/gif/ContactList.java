/*
 * Keeps the open chats as a Vector of ChatItem and draws them as a row of overlapping tabs across
 * the top of the screen, with index -1 standing for a "Friends" tab placed before the first item.
 * Incoming messages, presence changes and contact edits find their item by username, a
 * network-specific username, contact id or room id, and some of them create an item when none
 * matches. Items the user is not viewing are marked unread so the owner canvas blinks. selected,
 * firstVisible and lastVisible hold the focused tab and the window of tabs on screen; select and
 * moveSelection keep the selection inside that window, and paint reads all three. Methods that
 * take both locks take this before items, and ChatCanvas.screenState is set to 6 for a chat and 10
 * for the Friends tab.
 */
package bmir.gif;

import java.util.Vector;

import platform.AlertHelper;
import bmir.protocol.com.projectgoth.Roshan.ChatCanvas;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ContactList
{
    private ChatCanvas owner;

    /**
     * ChatItem entries; element k is tab k, while -1 names the Friends tab and is never an index
     * into this Vector.
     */
    private Vector items;

    /**
     * Indices into items, where -1 means the Friends tab; paint draws the tabs from firstVisible
     * to lastVisible, and select leaves firstVisible one below lastVisible.
     */
    private int firstVisible = -1, lastVisible = -1, selected = -1;

    /**
     * Copied once when the class is initialised, so later changes to the ChatCanvas value are not
     * seen here.
     */
    private static int screenWidth = ChatCanvas.screenWidth;

    /**
     * Height of the tab strip and also the horizontal run of each tab's slanted left edge; copied
     * once like screenWidth.
     */
    private static int rowHeight = ChatCanvas.contentTop;

    /**
     * Used only by addMessage to look up a sender's uid.
     */
    private Roster contactStore;

    public ContactList(ChatCanvas owner, Roster contactStore)
    {
        this.owner = owner;
        this.contactStore = contactStore;
        items = new Vector();
    }

    /**
     * Returns -1 while the Friends tab is focused.
     */
    public final int getSelectedIndex()
    {
        return selected;
    }

    public final void clear()
    {
        synchronized(this)
        { // clear items Vector and reset data structure
            items.removeAllElements();
            // Roster.reset is static, so clearing this list also resets roster state held outside
            // this instance.
            Roster.reset();
            firstVisible = -1;
            lastVisible = -1;
            selected = -1;
        }
    }

    public final ChatItem getItem(int i)
    {
        // No bounds check: an index outside 0..size-1, including the Friends value -1, throws
        // ArrayIndexOutOfBoundsException from the Vector.
        return (ChatItem) items.elementAt(i);
    }

    public final void updatePresence(int uid, int status)
    {
        synchronized(items)
        { // search for UID and update presence status accordingly
            // The first item with a matching id wins; items whose contact id is -1 are skipped, so
            // a uid of -1 matches nothing.
            int i = -1;
            for (int k = 0; k < items.size(); k++)
            {
                if (((ChatItem) items.elementAt(k)).getContactId() != -1 &&
                    ((ChatItem) items.elementAt(k)).getContactId() == uid)
                {
                    i = k;
                    break;
                }
            }
            // A note is posted only when the status differs; 1, 3 and 4 read online, busy and
            // away, and any other value reads offline.
            if (i != -1 && ((ChatItem) items.elementAt(i)).getPresence() != status)
            {
                String statusMsg = ((ChatItem) items.elementAt(i)).getName() +
                    (status == 1 ? (" is online") :
                     status == 3 ? (" is busy") :
                     status == 4 ? (" is away") : (" is offline"));
                ((ChatItem) items.elementAt(i)).addMessage(3,
                    "Info", statusMsg.trim(), null, (short) 1, -1, -1);
                // The focused item is never flagged, and an item already unread is not flagged
                // again, so beginBusy runs once per item that turns unread.
                if (selected != i && !((ChatItem) items.elementAt(i)).isUnread())
                {
                    ((ChatItem) items.elementAt(i)).setUnread(true);
                    owner.beginBusy();
                }
                // The alert sounds only when setting 2 equals 1 and only for an actual status
                // change.
                if (ChatCanvas.getSetting(2) == 1)
                {
                    AlertHelper.playAlert(AlertType.INFO, owner.display);
                }
            }
        }
    }

    /**
     * With selected -1 (the Friends tab) nothing is removed.
     */
    public final void removeSelected()
    { // remove selected contact item from list and reset screenState
        synchronized(this)
        {
            synchronized(items)
            {
                // The element is removed before the indices are adjusted, so items.size() below is
                // already the new count.
                if (selected != -1) items.removeElementAt(selected);
                if (selected != -1)
                {
                    // The window only moves when the removed item was the last element; otherwise
                    // the next item slides into the same index and all indices stay. Example:
                    // three items, firstVisible 1 and selected = lastVisible = 2; after removal
                    // the size is 2, lastVisible 2 > 1, so selected and lastVisible become 1 and
                    // firstVisible 0.
                    if (selected == lastVisible)
                    {
                        if ((items.size() <= 0 || lastVisible != 0) &&
                            lastVisible > items.size() - 1)
                        {
                            // The only remaining item was removed: selected and lastVisible fall
                            // to -1 while firstVisible is left alone, so it does not drop below
                            // the Friends tab.
                            if (items.size() == 0 && lastVisible == 0)
                            {
                                selected--;
                                lastVisible--;
                            }
                            else
                            {
                                selected--;
                                lastVisible--;
                                firstVisible--;
                            }
                        }
                    }
                    else if (selected == firstVisible)
                    {
                        selected--;
                        firstVisible--;
                        lastVisible--;
                    }
                }
            }
            // Chosen after the adjustments, so removing the last item lands on the Friends screen.
            ChatCanvas.screenState =
                (selected == -1) ? 10 : 6;
        }
    }

    /**
     * Finds an item whose username or MSN, Yahoo!, AIM or Google Talk username equals the buddy's
     * and updates it, otherwise appends a new item. Either way that item becomes focused and the chat screen
     * is shown.
     */
    public final void upsertContact(TagData buddy, int imType, int presence)
    { // helper method for editing contact list only
        synchronized(this)
        {
            synchronized(items)
            {
                // Each item is tested against all five identifiers and the first hit wins; a null
                // identifier on the item is skipped, and a null identifier on buddy never equals
                // anything.
                int key = -1;
                for (int k = 0; k < items.size(); k++)
                {
                    if ((((ChatItem) items.elementAt(k)).getUsername() != null &&
                          ((ChatItem) items.elementAt(k)).getUsername().equals(buddy.username)) ||
                        (((ChatItem) items.elementAt(k)).getMsnUsername() != null &&
                         ((ChatItem) items.elementAt(k)).getMsnUsername().equals(buddy.msnUsername)) ||
                        (((ChatItem) items.elementAt(k)).getYahooUsername() != null &&
                         ((ChatItem) items.elementAt(k)).getYahooUsername().equals(buddy.yahooUsername)) ||
                        (((ChatItem) items.elementAt(k)).getAimUsername() != null &&
                         ((ChatItem) items.elementAt(k)).getAimUsername().equals(buddy.aimUsername)) ||
                        (((ChatItem) items.elementAt(k)).getGtalkUsername() != null &&
                         ((ChatItem) items.elementAt(k)).getGtalkUsername().equals(buddy.gtalkUsername)))
                    {
                        key = k;
                        ((ChatItem) items.elementAt(k)).setBuddy(buddy);
                        break;
                    }
                }
                // A match is retyped and passed to select, which makes it the rightmost visible
                // tab.
                if (key != -1)
                {
                    ((ChatItem) items.elementAt(key)).setType(imType);
                    select(key);
                    if (((ChatItem) items.elementAt(key)).isUnread())
                    {
                        ((ChatItem) items.elementAt(key)).setUnread(false);
                        // busyCount is decremented directly instead of through endBusy, and
                        // blinking is turned off once it reaches zero or below.
                        owner.busyCount--;
                        if (owner.busyCount <= 0)
                        {
                            ChatCanvas.blinkEnabled = false;
                        }
                    }
                }
                else
                {
                    // The new item gets mode 1 and no room id.
                    ChatItem anItem = new ChatItem(buddy, imType, null, 1, owner);
                    items.addElement(anItem);
                    // select it
                    firstVisible = items.size() - 2;
                    // Together with firstVisible = size-2 this focuses the new item exactly as
                    // select(size-1) would; for a first item firstVisible is -1, the Friends tab.
                    lastVisible = items.size() - 1;
                    selected = lastVisible;
                }
            }
            // Runs whether or not a match was found, so every call ends on the chat screen in mode
            // 0.
            owner.setCurrentMode(0);
            ChatCanvas.screenState = 6;
        }
    }

    public final void startGroupChat(String text, String nick)
    { // make the chat item for nick, or the selected one, the group chat with room id text
        // Only this is locked here, not items.
        synchronized(this)
        {
            int key = -1;
            // A nick is compared with usernames only; with no nick the focused tab is used, and
            // the Friends tab (-1) leaves everything unchanged.
            if (nick != null)
            { // search for ContactItem with this nick
                for (int k = 0; k < items.size(); k++)
                {
                    if (nick.equals(((ChatItem) items.elementAt(k)).getUsername()))
                    {
                        key = k;
                        break;
                    }
                }
            }
            else
            {
                key = selected;
            }
            // The item becomes a room: text is its title, its contact is dropped and its state set
            // to 2.
            if (key != -1)
            {
                ((ChatItem) items.elementAt(key)).setTitle(text);
                ((ChatItem) items.elementAt(key)).setBuddy(null);
                ((ChatItem) items.elementAt(key)).setState(2);
            }
        }
    }

    /**
     * Sends a message to the matching item or creates one for it. Type picks the identifier nick
     * is compared with (1 username, 4 MSN, 6 Yahoo!, 5 AIM, 8 Google Talk username). Modes 2 and 3
     * match by group name.
     */
    public final void addMessage(int dir, int uid, String text, int type, String nick,
                                 String own, int mode, String group, String timestamp,
                                 short msgid, int replyMin, int replyMax)
    {
        synchronized(this)
        {
            synchronized(items)
            { /* try to find contact list item mapped to sender
                 or group chat */
                int i = -1;
                // Keeps the item from the latest iteration; after a break it is the matched item,
                // whose display name is used below.
                ChatItem activeChat = null;
                for (int k = 0; k < items.size(); k++)
                {
                    activeChat = (ChatItem) items.elementAt(k);
                    // The nick is only compared with the identifier for the network given by type;
                    // the room check runs for every item when mode is 2 or 3 and compares its room
                    // id with group.
                    if (nick != null && type == 1 &&
                        activeChat.getUsername() != null && activeChat.getUsername().equals(nick))
                    {
                        i = k;
                        break;
                    }
                    if (nick != null && type == 4 &&
                        activeChat.getMsnUsername() != null && activeChat.getMsnUsername().equals(nick))
                    {
                        i = k;
                        break;
                    }
                    if (nick != null && type == 6 && activeChat.getYahooUsername() != null &&
                        activeChat.getYahooUsername().equals(nick))
                    {
                        i = k;
                        break;
                    }
                    if (nick != null && type == 5 &&
                        activeChat.getAimUsername() != null && activeChat.getAimUsername().equals(nick))
                    {
                        i = k;
                        break;
                    }
                    if (nick != null && type == 8 &&
                        activeChat.getGtalkUsername() != null && activeChat.getGtalkUsername().equals(nick))
                    {
                        i = k;
                        break;
                    }
                    else if ((mode == 3 || mode == 2) &&
                             activeChat.getRoomId() != null && activeChat.getRoomId().equals(group))
                    {
                        i = k;
                        break;
                    }
                }
                if (i != -1)
                { // found
                    // In this branch the match must have come from a nick check, since the room
                    // check needs mode 2 or 3, so nick is not null here.
                    if (mode != 3 && mode != 2)
                    {
                        if (nick.equals(own))
                        { // sender is the contact: use its display name
                            own = activeChat.getName();
                        }
                        ((ChatItem) items.elementAt(i)).addMessage(dir, own, text.trim(),
                            timestamp, msgid, replyMin, replyMax);
                    }
                    else
                    {
                        // In a room, a message whose sender equals the group name gets direction
                        // 3, and in mode 2 its sender label becomes "Group Chat".
                        if (group.equals(own))
                        {
                            dir = 3;
                        }
                        ((ChatItem) items.elementAt(i)).addMessage(dir,
                            (dir == 3 && mode == 2) ?
                            ("Group Chat") : own, text.trim(),
                            timestamp, msgid, replyMin, replyMax);
                    }
                }
                else
                { // not found: add new item
                    ChatItem anItem;
                    if (mode != 3 && mode != 2)
                    {
                        // A uid of -1 means there is no contact id to look up.
                        if (uid != -1)
                        {
                            // A known uid reuses the roster entry, so the new item carries the
                            // full contact.
                            if (contactStore.indexOfContact(uid) != -1)
                            { // map to registered Contact if available
                                anItem = new ChatItem(Roster.getEntry(contactStore.indexOfContact
                                    (uid)),
                                    type, null, mode, owner);
                            }
                            else
                            {
                                // The stand-alone contact carries the nick in field 57 for every
                                // network, plus one more field chosen by type: 59 for 4, 75 for 6,
                                // 79 for 8 and 77 for 5.
                                TagData proxy = new TagData(nick, -1, -1, 0);
                                proxy.setField(57, nick);
                                if (type == 4)
                                {
                                    proxy.setField(59, nick);
                                }
                                if (type == 6)
                                {
                                    proxy.setField(75, nick);
                                }
                                if (type == 8)
                                {
                                    proxy.setField(79, nick);
                                }
                                if (type == 5)
                                {
                                    proxy.setField(77, nick);
                                }
                                anItem = new ChatItem(proxy, type, null, mode, owner);
                            }
                        }
                        else
                        { // no UID: create a contact from the nick only
                            TagData proxy = new TagData(nick, -1, -1, 0);
                            proxy.setField(57, nick);
                            anItem = new ChatItem(proxy, type, null, mode, owner);
                        }
                    }
                    else
                    {
                        // A room item has no contact; group becomes its room id, which the room
                        // check above compares against on later messages.
                        anItem = new ChatItem(null, type, group, mode, owner);
                        if (group.equals(own))
                        {
                            dir = 3;
                        }
                    }
                    items.addElement(anItem);
                    // New items are always appended, so their index is the last one.
                    i = items.size() - 1;
                    // helper code to manage items in contact list Vector
                    if (lastVisible == firstVisible)
                    {
                        // Only when the window has collapsed, as on an empty list where both are
                        // -1, is lastVisible stretched to the new item so it is drawn; otherwise
                        // it stays hidden to the right behind the down arrow.
                        lastVisible = i;
                    }
                    ((ChatItem) items.elementAt(i)).addMessage(dir, (anItem.getName() != null) ? anItem.getName() :
                        ((dir == 3 && anItem.getRoomType() == 2) ?
                         ("Group Chat") : own), text.trim(), timestamp,
                        msgid, replyMin, replyMax);
                        // Mode 3 focuses the new room at once; mode 2 and private chats stay in
                        // the background.
                        if (mode == 3)
                        {
                            select(i);
                            ChatCanvas.screenState = 6;
                        }
                }
                // Same unread rule as updatePresence: not for the focused tab, and only once per
                // item.
                if (selected != i &&
                    !((ChatItem) items.elementAt(i)).isUnread())
                {
                    ((ChatItem) items.elementAt(i)).setUnread(true);
                    owner.beginBusy(); // activate blinking status for this contact item
                }
            }
            // Sounds for every message, including ones in the focused chat, whenever setting 2
            // equals 1.
            if (ChatCanvas.getSetting(2) == 1)
            {
                AlertHelper.playAlert(AlertType.INFO, owner.display);
            }
        }
    }

    public final void paint(Graphics gc) // paint contact list items
    {
        synchronized(this)
        {
            synchronized(items)
            { // create background gradient
                boolean active = false;
                for (int k = 0; k < rowHeight - 1; k++)
                {
                    // Steps 0 to rowHeight-2 map row 0 to the first colour and the last gradient
                    // row to the second.
                    int[] i = interpolate(197, 218, 247, 243, 248, 254, k, 0, rowHeight - 2);
                    gc.setColor(i[0], i[1], i[2]);
                    gc.drawLine(0, k, screenWidth, k);
                } // draw contact list border
                gc.setColor(59, 97, 156);
                gc.drawLine(0, rowHeight - 1, screenWidth, rowHeight - 1);
                // draw partially visible tabs on top & bottom
                if (firstVisible >= 0) // there are hidden elements on top
                {
                    // Items below firstVisible are hidden to the left; if any is unread the arrow
                    // flashes orange in the phases when cursorVisible is true.
                    for (int k = 0; k < firstVisible; k++)
                    {
                        if ((((ChatItem) items.elementAt(k)).isUnread()))
                        {
                            active = true;
                            break;
                        }
                    } // render the UP arrow
                    // A left-pointing triangle between x 1 and 5 whose tip sits at rowHeight/2 -
                    // 1.
                    int k = (rowHeight / 2) + 3;
                    gc.setColor(0, 0, 0);
                    gc.drawLine(1, k - 4, 5, k - 8);
                    gc.drawLine(5, k - 8, 5, k - 0);
                    gc.drawLine(5, k - 0, 1, k - 4);
                    if (active && owner.cursorVisible)
                    { // flash new message alert
                        gc.setColor(255, 128, 0);
                        gc.drawLine(2, k - 4, 2, k - 4);
                        gc.drawLine(3, k - 5, 3, k - 3);
                        gc.drawLine(4, k - 6, 4, k - 2);
                    }
                }
                active = false;
                // Items after lastVisible are hidden to the right and get the mirrored arrow.
                if (lastVisible < items.size() - 1)
                { /* there are hidden elements at the bottom so
                     render the DOWN arrow */
                    for (int p = items.size() - 1; p > lastVisible; p--)
                    {
                        if ((((ChatItem) items.elementAt(p)).isUnread()))
                        {
                            active = true;
                            break;
                        }
                    }
                    int p = (rowHeight / 2) + 3;
                    gc.setColor(0, 0, 0);
                    gc.drawLine(screenWidth - 2, p - 4, screenWidth - 6, p - 8);
                    gc.drawLine(screenWidth - 6, p - 8, screenWidth - 6, p - 0);
                    gc.drawLine(screenWidth - 6, p - 0, screenWidth - 2, p - 4);
                    if (active && owner.cursorVisible)
                    { // flash out new message alert
                        gc.setColor(255, 128, 0);
                        gc.drawLine(screenWidth - 5, p - 6, screenWidth - 5, p - 2);
                        gc.drawLine(screenWidth - 4, p - 5, screenWidth - 4, p - 3);
                        gc.drawLine(screenWidth - 3, p - 4, screenWidth - 3, p - 4);
                    }
                }
                // draw middle contact list tabs
                int s = 8, d = s;
                // Moves s to the x of the lastVisible tab; each tab starts w - rowHeight/2 right
                // of the previous one, so neighbours overlap by half a row height. Example:
                // screenWidth 176 and rowHeight 20 give w 82 and a step of 72, so with
                // firstVisible 0 and lastVisible 1 tab 1 sits at 80 and tab 0 at 8.
                for (int p = firstVisible; p < lastVisible; p++)
                {
                    s += ((screenWidth - 12) / 2) - (rowHeight / 2);
                }
                // Tabs are drawn right to left so each left tab overlaps its right neighbour; the
                // selected one is skipped and only its x is kept in d.
                for (int p = lastVisible; p >= firstVisible; p--)
                {
                    if (p == selected)
                    {
                        d = s;
                        s -= ((screenWidth - 12) / 2) - (rowHeight / 2);
                    }
                    else
                    {
                        s -= drawTab(s, p, false, gc) - (rowHeight / 2);
                    }
                } // draw focused tab on top of others
                // The focused tab is drawn last so it overlaps both neighbours; on an empty list
                // it is drawn as the Friends tab.
                drawTab(d, (items.size() == 0) ? (-1) : selected, true, gc);
            }
        }
    }

    /**
     * x is the tab's left edge and y an item index or -1 for Friends; the returned width w lets
     * paint step to the next tab.
     */
    private int drawTab(int x, int y, boolean isFocused, Graphics gc)
    {
        int w = (screenWidth - 12) / 2;
        gc.setColor(59, 97, 156);
        // The left edge rises one pixel per pixel across rowHeight, which gives the tab its slant.
        gc.drawLine(x, rowHeight - 1, x + rowHeight - 1, 0);
        gc.drawLine(x + rowHeight - 1, 0, x + w, 0);
        gc.drawLine(x + w, 0, x + w, rowHeight - 1);
        gc.setColor(255, 255, 255);
        gc.drawLine(x + 2, rowHeight - 2, x + rowHeight - 1, 1);
        gc.drawLine(x + rowHeight - 1, 1, x + w - 1, 1);
        gc.drawLine(x + w - 1, 2, x + w - 1, isFocused ? (rowHeight - 1) : (rowHeight - 2));
        // tab gradient
        for (int d = 2; d <= rowHeight - 2; d++)
        {
            // Rows 2 to rowHeight-2 are filled; each row starts at x+rowHeight+1-d so the fill
            // follows the slanted edge.
            int[] i;
            if (isFocused)
            {
                // Row 2 lies before minStep 3, so it extrapolates slightly past the start colour:
                // with rowHeight 20 red is (142*(2-3) + 213*(19-2)) / 16 = 217.
                i = interpolate(213, 230, 251, 142, 179, 231, d, 3, rowHeight - 1);
            }
            else
            {
                // The y < items.size() test keeps a stale index from reading past the Vector;
                // unread tabs pulse orange in step with cursorVisible.
                if (y != -1 && y < items.size() && (((ChatItem) items.elementAt(y)).isUnread()) &&
                    owner.cursorVisible)
                {
                    i = interpolate(245, 194, 88, 255, 128, 0, d, 3, rowHeight - 2);
                }
                else
                {
                    i = interpolate(228, 238, 252, 192, 216, 249, d, 3, rowHeight - 2);
                }
            }
            gc.setColor(i[0], i[1], i[2]);
            gc.drawLine(x + rowHeight + 1 - d, d, x + w - 2, d);
        }
        // The focused tab's bottom row is painted in its gradient end colour over the border at
        // rowHeight-1, so it looks joined to the content below, and the two white pixels keep its
        // side edges.
        if (isFocused)
        {
            gc.setColor(142, 179, 231);
            gc.drawLine(x + 2, rowHeight - 1, x + w - 1, rowHeight - 1);
            gc.setColor(255, 255, 255);
            gc.drawLine(x + 1, rowHeight - 1, x + 1, rowHeight - 1);
            gc.drawLine(x + w - 1, rowHeight - 1, x + w - 1, rowHeight - 1);
        }
        gc.setFont(Font.getFont(Font.FACE_PROPORTIONAL, // write Contact label
            (isFocused) ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Labels: Friends for -1, "Group Chat" for room type 2, the room id for type 3, otherwise
        // the item's name.
        String s = "Friends";
        if (y != -1)
        {
            if (((ChatItem) items.elementAt(y)).getRoomType() == 2)
            {
                s = "Group Chat";
            }
            else if (((ChatItem) items.elementAt(y)).getRoomType() == 3)
            {
                s = ((ChatItem) items.elementAt(y)).getRoomId();
            }
            else
            {
                s = (((ChatItem) items.elementAt(y)).getName());
            }
        }
        // The label is cut to the width right of the slant and centred in that span.
        s = ChatCanvas.truncateText(s, w - rowHeight, gc);
        gc.setColor(0, 0, 0);
        gc.drawString(s, x + rowHeight + ((w - rowHeight) / 2) -
            (gc.getFont().stringWidth(s) / 2), 2, Graphics.LEFT | Graphics.TOP);
        return w;
    }

    public final void select(int chat)
    {
        synchronized(this)
        { // the selected tab becomes the last visible one
            selected = chat;
            // The chosen tab becomes the rightmost visible one with its predecessor to the left,
            // e.g. select(3) gives firstVisible 2 and lastVisible 3.
            if (chat != -1)
            {
                firstVisible = chat - 1;
                lastVisible = chat;
            }
            else
            {
                // For the Friends tab the window starts at -1 and includes item 0 when one exists.
                firstVisible = -1;
                lastVisible = items.size() > 0 ? (chat + 1) : (-1);
            }
        }
    }

    public static int[] interpolate(int r1,
                                    int g1,
                                    int b1,
                                    int r2,
                                    int g2,
                                    int b2,
                                    int currentStep,
                                    int minStep,
                                    int maxStep)
    { // linear interpolation between two RGB colors for gradients
        // A weighted average: currentStep equal to minStep gives the first colour and maxStep the
        // second, truncated by integer division; steps outside the range extrapolate, and minStep
        // equal to maxStep throws ArithmeticException. Example: from 0 to 100 at step 1 of 0..4
        // gives 100*1/4 = 25.
        int[] rgb =
            {
            ((r2 * (currentStep - minStep)) + (r1 * (maxStep - currentStep))) /
            (maxStep - minStep),
            ((g2 * (currentStep - minStep)) + (g1 * (maxStep - currentStep))) /
            (maxStep - minStep),
            ((b2 * (currentStep - minStep)) + (b1 * (maxStep - currentStep))) /
            (maxStep - minStep)
            };
        return rgb;
    }

    public final void moveSelection(int direction)
    {
        synchronized(this)
        {
            // Direction 1 moves left and 2 right; any other value moves nothing but still sets
            // screenState and clears the unread flag below.
            if (direction == 1)
            { // helper code to manage viewable elements in contact list
                // Moving left stops at -1, the Friends tab.
                if (selected >= 0)
                {
                    selected--;
                    // When the selection leaves the window, the window scrolls one tab with it.
                    if (selected < firstVisible)
                    {
                        firstVisible--;
                        lastVisible--;
                    }
                }
            }
            else if (direction == 2)
            {
                // Moving right stops at the last item.
                if (selected < items.size() - 1)
                {
                    selected++;
                    if (selected > lastVisible)
                    {
                        firstVisible++;
                        lastVisible++;
                    }
                }
            }
            if (selected == -1)
            {
                ChatCanvas.screenState = 10;
            }
            else
            {
                // Landing on an unread item clears it and calls endBusy, the counterpart of the
                // beginBusy call made when it was flagged.
                if ((((ChatItem) items.elementAt(selected)).isUnread()))
                {
                    ((ChatItem) items.elementAt(selected)).setUnread(false);
                    owner.endBusy();
                }
                ChatCanvas.screenState = 6;
            }
        }
        ((Canvas) owner).repaint();
    }
}
