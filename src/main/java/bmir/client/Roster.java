/*
 * Keeps the client's contact list and its on-screen window. The list is one shared Vector of Buddy
 * rows, and the indexes topIndex, lastVisible and focusIndex mark the rows on screen and the row
 * with focus. Insert, remove, rename and detail-update calls edit the Vector in sorted order, then
 * re-derive those indexes, mostly through updateVisibleRange. The scroll and select methods only
 * move the indexes, and paintList reads them to draw the rows top-down or bottom-up. A type 0 row
 * is followed by a run of type 1 rows that share its height value, and its depth is used as the
 * length of that run. Most methods lock the items Vector.
 */
package bmir.client;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.client.com.projectgoth.Roshan.MainCanvas;

/**
 * Nearly all state is static, so every Roster instance shares one row list and one view position,
 * and each constructor call replaces the list.
 */
public final class Roster
{
    private MainCanvas canvas;
    /**
     * Row height in pixels, used both to advance the draw position and to count how many rows fit
     * in visibleHeight.
     */
    private static int itemHeight;
    private static int padding = 2;
    private static int iconGap = 3;
    /**
     * Evaluated once when the class loads, from MainCanvas sizes at that moment.
     */
    private static int visibleHeight = MainCanvas.contentHeight - 2 * padding;
    private static int listWidth = MainCanvas.screenWidth - 2 * padding;
    private static int textGap = 4;
    /**
     * Index of the last row that fits in the view, recomputed by updateVisibleRange and the scroll
     * methods.
     */
    private int lastVisible = 0;
    /**
     * Index of the first row drawn when painting downward.
     */
    private static int topIndex = 0;
    /**
     * Draw direction chosen by the previous paintList call, kept so the next paint can stay in the
     * same direction.
     */
    private static int scrollDirection = 0;
    private static int iconSize = 12;
    /**
     * When set, the next paintList draws downward from topIndex and clears the flag.
     */
    private static boolean dirty = false;
    private static Vector items;
    private static int focusIndex;
    private String serviceName="mig33";
    /**
     * Last account row changed by updateContactDetails, or null if that call found no match.
     */
    private static Buddy pendingItem = null;
    /**
     * Replaced with a new Vector on every getContacts call.
     */
    private static Vector contactsList = null;
    /**
     * Scratch text shared by the static draw helpers, overwritten on each row drawn.
     */
    private static String label = null;
    private static int iconIndex=0;
    private int originX = 0;
    private int originY = 0;

    /**
     * Resets the shared list to its fixed leading rows, plus one more when MainCanvas.mailUrl is
     * set, and puts focus on the first row.
     */
    public Roster(MainCanvas canvas)
    {
        this.canvas = canvas;
        items = new Vector();
        focusIndex = 0;
        // Row height follows the font, but never drops below the 12-pixel icon plus one; a
        // baseline of 5 gives 11, raised to 13.
        itemHeight = canvas.baselineHeight + 6;
        if(itemHeight < iconSize + 1) {
            itemHeight = iconSize + 1;
        }
        items.addElement(new Buddy());
        if(MainCanvas.mailUrl != null) {
            items.addElement(new Buddy((byte)0));
        }
    }

    public static void setDirty(boolean flag)
    {
        dirty = flag;
    }

    public static int getCount()
    {
        return items.size();
    }

    /**
     * Jumps to the end of the list: focuses the last row that is not a hidden account, then walks
     * backward to find how many rows fit above it.
     */
    public final void scrollToBottom()
    {
        synchronized (items)
        {
            int scrollIdx;
            // If the final row is a type 1 row with mode 1, the do-while steps back at least once
            // and then past every type 1 row before it, landing on the owning type 0 row.
            if(itemAt(scrollIdx = items.size() - 1).type == 1 && itemAt(scrollIdx).mode == 1)
            {
                do
                    scrollIdx--;
                while(itemAt(scrollIdx).type == 1);
            }
            lastVisible = scrollIdx;
            focusIndex = scrollIdx;

            int range = visibleHeight;
            // Each step spends one row height; because the loop continues at range 0, with
            // visibleHeight 40, itemHeight 20 and lastVisible 9 it visits 9, 8 and 7, stops at 6,
            // and topIndex becomes 7.
            for(scrollIdx = lastVisible; range >= 0; scrollIdx--, range -= itemHeight)
            {
                if(scrollIdx < 0)
                    break;
                if(itemAt(scrollIdx).type == 1 && itemAt(scrollIdx).mode == 1)
                {
                    do
                        scrollIdx--;
                    while(itemAt(scrollIdx).type == 1);
                }
            }
            // The loop exits one index past the first row that fits, so the top is one after it.
            topIndex = scrollIdx + 1;
        }
        canvas.repaint();
    }

    /**
     * Pages down: the first press only moves focus to the last visible row, and a second press
     * starts the next page at that row.
     */
    public final void scrollDown()
    {
        synchronized (items)
        {
            if(focusIndex != lastVisible)
                focusIndex = lastVisible;
            else
            {
                topIndex = lastVisible;
                int range = 0;
                int idx;
                // A type 0 row with selected set skips its depth following rows, so those rows
                // take no height.
                for(idx = lastVisible; range < visibleHeight; idx++)
                {
                    if(idx > items.size() - 1)
                        break;
                    range += itemHeight;
                    if(itemAt(idx).type == 0 && itemAt(idx).selected)
                        idx += itemAt(idx).depth;
                }

                // If the rows left cannot fill the view, the page is aligned to the end instead,
                // so the list never shows a partly empty page here.
                if(range < visibleHeight)
                {
                    scrollToBottom();
                } else
                {
                    // The loop stops one past the last counted row; with visibleHeight 40,
                    // itemHeight 20 and lastVisible 5, rows 5 and 6 fit, so lastVisible and focus
                    // become 6.
                    lastVisible = idx - 1;
                    focusIndex = idx - 1;
                }
            }
        }
        canvas.repaint();
    }

    /**
     * Puts row 0 at the top with focus and recomputes how far down the view reaches.
     */
    public final void scrollToTop()
    {
        synchronized (items)
        {
            topIndex = 0;
            focusIndex = 0;
            updateVisibleRange(topIndex);
        }
        canvas.repaint();
    }

    /**
     * Pages up: the first press moves focus to the top row, and a second press makes the old top
     * the last row of a new page above it.
     */
    public final void scrollUp()
    {
        synchronized (items)
        {
            if(focusIndex != topIndex)
                focusIndex = topIndex;
            else
            {
                lastVisible = topIndex;
                int range;
                int idx;
                // Type 1 rows with mode 1 take no height; with visibleHeight 40, itemHeight 20 and
                // topIndex 10, the loop charges rows 10, 9 and 8, stops at 7, and the new top is
                // 8.
                for(range = visibleHeight, idx = topIndex; range >= 0; idx--)
                {
                    if(idx < 0)
                        break;
                    if(itemAt(idx).type != 1 || itemAt(idx).mode != 1)
                        range -= itemHeight;
                }

                // Reaching index -1 with height still left means the start is near, so the page
                // snaps to the top.
                if(range >= 0)
                {
                    scrollToTop();
                } else
                {
                    topIndex = idx + 1;
                    focusIndex = idx + 1;
                }
            }
        }
        canvas.repaint();
    }

    /**
     * Moves focus one selectable row down, and shifts the view one row when focus is already at
     * the bottom edge. It repaints only through scrollToTop in the wrap case.
     */
    public final void selectNextItem()
    {
        synchronized (items)
        {
            if(focusIndex >= lastVisible)
            {
                // No selectable row exists past the last visible one, so focus wraps to the top of
                // the list.
                if(nextSelectable(lastVisible) == lastVisible)
                {
                    scrollToTop();
                    return;
                }
                // The top moves by one selectable row so that the newly focused row comes into
                // view.
                topIndex = nextSelectable(topIndex);
            }
            focusIndex = nextSelectable(focusIndex);
            updateVisibleRange(topIndex);
            return;
        }
    }

    /**
     * Moves focus one selectable row up, scrolling when focus was on the top row; from row 0 it
     * wraps to the bottom.
     */
    public final void selectPreviousItem()
    {
        synchronized (items)
        {
            if(focusIndex > 0)
            {
                if(focusIndex == topIndex)
                {
                    focusIndex = previousSelectable(topIndex);
                    topIndex = focusIndex;
                    // Setting dirty makes the next paint draw downward from the new top, so the
                    // focused row shows first.
                    dirty = true;
                } else
                {
                    focusIndex = previousSelectable(focusIndex);
                }
                updateVisibleRange(topIndex);
            } else
            {
                scrollToBottom();
            }
        }
        canvas.repaint();
    }

    /**
     * Returns the index focus should move to when going up from i. An index past the end gives i -
     * 1, and hidden type 1 runs are stepped over. The caller must keep i above 0, because itemAt(i
     * - 1) is read.
     */
    private int previousSelectable(int i)
    {
        synchronized (items)
        {
            if(i > items.size() - 1)
                return i - 1;
            // Example: with rows 0 type 0, rows 1 and 2 type 1 mode 1, and i = 3, the loop lowers
            // i to 1 and the method returns 0. When the row above is not type 1 and row i is type
            // 3, i itself is returned.
            if(itemAt(i - 1).type == 1)
                for(; itemAt(i - 1).type == 1 && itemAt(i - 1).mode == 1;)
                    i--;
            else
            if(itemAt(i).type == 3)
                return i;
            return i - 1;
        }
    }

    /**
     * Returns the next row down that is not a hidden type 1 row, or i unchanged when i is the last
     * row or only hidden rows follow it.
     */
    private int nextSelectable(int i)
    {
        synchronized (items)
        {
            if(i + 1 <= items.size() - 1)
            {
                int lastIndex = i;
                if(itemAt(i + 1).type == 1)
                    for(; i + 1 <= items.size() - 1 && itemAt(i + 1).type == 1 && itemAt(i + 1).mode == 1;)
                        i++;
                // If skipping hidden rows ran to the end, the original index is restored so focus
                // does not move onto a hidden row; with row 6 hidden and row 7 visible,
                // nextSelectable(5) returns 7.
                if(i + 1 > items.size() - 1)
                    i = lastIndex;
                else
                    i++;
            }
            return i;
        }
    }

    /**
     * An index on or past the last row is moved back through previousSelectable, so with 5 rows an
     * index of 4 becomes previousSelectable(4).
     */
    private int clampSelectable(int i)
    {
        synchronized (items)
        {
            if(i >= items.size() - 1)
                return previousSelectable(i);
            else
                return i;
        }
    }

    /**
     * Removes a row found by findItemIndex and pulls topIndex and focusIndex back when rows before
     * them shift up. It returns false and changes nothing when the row is not found.
     */
    public final boolean removeItem(Buddy buddy)
    {
        synchronized (items)
        {
            int buddyIndex;
            if((buddyIndex = findItemIndex(buddy)) != -1)
            {
                if(buddy.type == 1)
                {
                    int groupIndex = 0;
                    // The owning type 0 row is found with a probe Buddy built from the account's
                    // height, and its depth is adjusted before the row leaves the list.
                    groupIndex = findItemIndex(new Buddy("", buddy.height, false, 0));
                    itemAt(groupIndex).adjustDepth(1, 1);
                }
                items.removeElementAt(buddyIndex);
                // Removing a row above the top shifts every later row up by one, so the top index
                // follows it back.
                if(buddyIndex < topIndex || buddyIndex == topIndex && buddyIndex == items.size())
                    topIndex = previousSelectable(topIndex);
                if(buddyIndex < focusIndex || buddyIndex == topIndex && buddyIndex == items.size())
                    focusIndex = previousSelectable(focusIndex);
                // Keeps focus from resting on the final index after a removal.
                focusIndex = clampSelectable(focusIndex);
                updateVisibleRange(topIndex);
                return true;
            } else
            {
                return false;
            }
        }
    }

    /**
     * Adds a row at its sorted place and either focuses it or keeps the current view steady around
     * it. The selected argument, when false, clears the owning row's selected flag and resets
     * attribute 70 on its existing type 1 rows.
     */
    public final void insertItem(Buddy buddy, boolean focus, boolean selected)
    {
        synchronized (items)
        {
            int insertPos = 0;

            // Type 0 rows go before the first type 0 row whose name is not smaller, ignoring case;
            // with Family and Work present, friends goes before Work, and a name greater than all
            // goes at the end.
            if(buddy.type == 0)
            {
                for(; insertPos < items.size();)
                {
                    if(itemAt(insertPos).type == 0 && itemAt(insertPos).name.toLowerCase().compareTo(buddy.name.toLowerCase()) >= 0)
                        break;
                    insertPos++;
                }

            } else
            if(buddy.type == 1)
            {
                // A type 1 row goes inside the run of the type 0 row with the same height; if no
                // such row exists, insertPos ends at the list size and the row is appended.
                for(; insertPos < items.size(); insertPos++)
                {
                    if(itemAt(insertPos).type == 0 && itemAt(insertPos).height == buddy.height)
                    {
                        itemAt(insertPos).adjustDepth(0, 1);
                        if(!selected)
                            itemAt(insertPos).selected = false;
                        // A depth of 1 after the adjustment means the run was empty, so the row
                        // goes directly after its owner.
                        if(itemAt(insertPos).depth == 1)
                        {
                            insertPos++;
                            break;
                        }
                        insertPos++;
                        // Existing rows in the run get attribute 70 set to 0, starting right after
                        // the owner.
                        if(!selected)
                            markGroupMembers(0, insertPos);
                        // accounts of kind 99 are kept after all others, each part sorted by title
                        if(buddy.kind != 99)
                        {
                            while(insertPos <= items.size() - 1 && itemAt(insertPos).type == 1 && itemAt(insertPos).kind != 99)
                            {
                                if(itemAt(insertPos).title.toLowerCase().compareTo(buddy.title.toLowerCase()) < 0)
                                {
                                    insertPos++;
                                    continue;
                                }
                                // Reaching an existing row with the same index at the sorted
                                // position removes it, so the new row takes its place.
                                if(itemAt(insertPos).index == buddy.index)
                                    items.removeElementAt(insertPos);
                                break;
                            }
                            break;
                        }
                        // A kind 99 row first skips past every other kind in the run, then is
                        // sorted by title among the kind 99 rows.
                        while(insertPos <= items.size() - 1 && itemAt(insertPos).type == 1 && itemAt(insertPos).kind != 99)
                            insertPos++;
                        while(insertPos <= items.size() - 1 && itemAt(insertPos).type == 1)
                        {
                            if(itemAt(insertPos).title.toLowerCase().compareTo(buddy.title.toLowerCase()) < 0)
                            {
                                insertPos++;
                                continue;
                            }
                            if(itemAt(insertPos).index == buddy.index)
                                items.removeElementAt(insertPos);
                            break;
                        }
                        break;
                    }
                }
            }
            // Inserting shifts every row at or after insertPos down by one.
            items.insertElementAt(buddy, insertPos);
            if(!focus)
            {
                // Without focus, top and focus step forward by one row when the insert lands at or
                // above them, so the same rows stay on screen.
                if(insertPos <= topIndex) {
                    topIndex = nextSelectable(topIndex);
                }
                if(insertPos <= focusIndex) {
                    focusIndex = nextSelectable(focusIndex);
                }
                updateVisibleRange(topIndex);
                // If focus fell below the new last visible row, the view scrolls down one more row
                // to keep it visible.
                if(lastVisible < focusIndex)
                {
                    topIndex = nextSelectable(topIndex);
                    updateVisibleRange(topIndex);
                }
            } else
            {
                // With focus, the new row becomes the top row and the focused row.
                topIndex = insertPos;
                focusIndex = insertPos;
                updateVisibleRange(topIndex);
                dirty = true;
            }

        }
    }

    /**
     * Puts row i at the top with focus and forces the next paint downward. There is no range check
     * on i.
     */
    public final void selectIndex(int i)
    {
        synchronized (items)
        {
            topIndex = i;
            focusIndex = i;
            updateVisibleRange(topIndex);
            dirty = true;
        }
    }

    // Sets lastVisible for a list starting at the given index; true if the list ends before the view is full.
    private boolean updateVisibleRange(int i)
    {
        synchronized (items)
        {
            // Starts with the full view height and spends one row height per counted row.
            int idx = i;
            int range = visibleHeight;
            while(range > 0)
            {
                if(idx > items.size() - 1)
                    break;
                // A type 0 row with selected set and depth above zero hides that many rows. If its
                // last hidden row is the list's last row, counting stops there. The rows are
                // skipped only while another row still fits.
                if(itemAt(idx).type == 0 && itemAt(idx).depth > 0 && itemAt(idx).selected)
                    if(idx + itemAt(idx).depth == items.size() - 1)
                    {
                        idx++;
                        range -= itemHeight;
                        break;
                    }
                    else
                    if(range - itemHeight > 0)
                        idx += itemAt(idx).depth;
                idx++;
                range -= itemHeight;
            }

            // With visibleHeight 40, itemHeight 20, start 0 and 5 plain rows, rows 0 and 1 fit,
            // range reaches 0, lastVisible is 1, and the result is false.
            lastVisible = idx - 1;
            if(range > 0)
            {
                dirty = true;
                return true;
            } else
            {
                return false;
            }
        }
    }

    /**
     * Renames the type 0 row held in canvas.groupContact and moves it, with its run of rows, to
     * its new sorted place.
     */
    public final void renameContact(String newGroupName)
    {
        synchronized (items)
        {
            canvas.groupContact.setAttribute(55, newGroupName);
            // findItemIndex matches type 0 rows by height, so the new name set just before does
            // not affect the lookup.
            int groupIndex = findItemIndex(canvas.groupContact);
            Vector group = new Vector();

            if(canvas.groupContact.depth > 0)
            {
                // The run's rows are copied before any removal, then removed from last to first so
                // that the indexes still to be removed stay valid.
                for(int i = groupIndex + 1; i <= groupIndex + canvas.groupContact.depth; i++)
                    group.addElement(itemAt(i));
                for(int i = groupIndex + canvas.groupContact.depth; i > groupIndex; i--)
                    removeItem(itemAt(i));

            }
            removeItem(canvas.groupContact);

            // The owner goes back first, so each reinserted type 1 row can find it by height; each
            // insert takes focus, and selectIndex afterwards returns focus to the owner.
            insertItem(canvas.groupContact, true, canvas.groupContact.selected);
            for(int i = 0; i < group.size(); i++)
                insertItem((Buddy)group.elementAt(i), true, canvas.groupContact.selected);

            selectIndex(findItemIndex(canvas.groupContact));
            return;
        }
    }

    /**
     * Updates the first type 1 row whose index equals accountIndex. Each id argument other than -1
     * is stored in its attribute. It then picks the row's byte code, reports it to the canvas, and
     * removes and reinserts the row so it sorts again.
     */
    public final void updateContactDetails(int accountIndex, int userIdQQ, int userIdMSN, int userIdYahoo, int userIdGoogle, int userIdAIM)
    {
        synchronized (items)
        {
            pendingItem = null;
            int itemIndex = 0;
            while(itemIndex < items.size())
            {
                if(itemAt(itemIndex).type != 1 || itemAt(itemIndex).index != accountIndex)
                {
                    itemIndex++;
                    continue;
                }
                boolean keepFocus = false;
                pendingItem = itemAt(itemIndex);
                // A value of -1 means leave that attribute as it is.
                if(userIdQQ != -1)
                    pendingItem.setAttribute(58, userIdQQ + "");
                if(userIdMSN != -1)
                    pendingItem.setAttribute(60, userIdMSN + "");
                if(userIdYahoo != -1)
                    pendingItem.setAttribute(76, userIdYahoo + "");
                if(userIdGoogle != -1)
                    pendingItem.setAttribute(78, userIdGoogle + "");
                if(userIdAIM != -1)
                    pendingItem.setAttribute(80, userIdAIM + "");
                // The code is taken from the first non-null field whose paired byte is not 99,
                // checked in the order url, hintText, label, extra and tag. Failing that it comes
                // from the first non-null field in the same order, and 99 remains when all of them
                // are null.
                byte userId = 99;
                if(pendingItem.url != null && pendingItem.align != 99)
                    userId = pendingItem.align;
                else if(pendingItem.hintText != null && pendingItem.style != 99)
                    userId = pendingItem.style;
                else if(pendingItem.label != null && pendingItem.flags != 99)
                    userId = pendingItem.flags;
                else
                if(pendingItem.extra != null && pendingItem.colorIndex != 99)
                    userId = pendingItem.colorIndex;
                else if(pendingItem.tag != null && pendingItem.fontSize != 99)
                    userId = pendingItem.fontSize;
                else
                if(pendingItem.url != null)
                    userId = pendingItem.align;
                else if(pendingItem.hintText != null)
                    userId = pendingItem.style;
                else if(pendingItem.label != null)
                    userId = pendingItem.flags;
                else if(pendingItem.extra != null)
                    userId = pendingItem.colorIndex;
                else if(pendingItem.tag != null)
                    userId = pendingItem.fontSize;

                // The chosen code is passed to the canvas and stored as attribute 69 before the
                // row is moved.
                canvas.onPointerMoved(accountIndex, userId);
                pendingItem.setAttribute(69, userId + "");

                if(itemIndex == focusIndex)
                    keepFocus = true;
                // The row is dropped without reinsertion only when it has no value or url, its
                // code stayed 99, it has at least one other network field, and offline contacts
                // are hidden.
                if(pendingItem.value == null && pendingItem.url == null && userId == 99 && (pendingItem.hintText != null || pendingItem.label != null || pendingItem.tag != null || pendingItem.extra != null) && !MainCanvas.showOfflineContacts)
                {
                    removeItem(itemAt(itemIndex));
                } else
                {
                    removeItem(itemAt(itemIndex));
                    insertItem(pendingItem, keepFocus, pendingItem.mode == 1);
                }
                break;
            }
            return;
        }
    }

    /**
     * Restores the list to its initial rows, as the constructor does, but leaves topIndex,
     * lastVisible and focusIndex unchanged.
     */
    public static void clearItems()
    {
        synchronized (items)
        {
            items.removeAllElements();
            items.addElement(new Buddy());
            if(MainCanvas.mailUrl != null)
                items.addElement(new Buddy((byte)0));
        }
    }

    /**
     * Writes needMark into attribute 70 of the row at startIndex, then into each type 1 row right
     * after it, stopping at the first other type or at the end.
     */
    private void markGroupMembers(int needMark, int startIndex)
    {
        synchronized (items)
        {
            do
            {
                // The first row is written with no type check, and startIndex must be a valid
                // index.
                itemAt(startIndex).setAttribute(70, needMark + "");
                if(startIndex + 1 > items.size() - 1 || itemAt(startIndex + 1).type != 1)
                    break;
                startIndex++;
            } while(true);
        }
    }

    /**
     * For the field chosen by startIndex (1 hintText, 2 label, 3 tag, 4 extra), clears that
     * field's attribute to 99 on every type 1 row that has it. It then reinserts or drops each
     * such row, and resets the view to the top. Any other startIndex collects nothing.
     */
    public final void rebuildGroup(int startIndex)
    {
        synchronized (items)
        {
            Vector matches = new Vector();

            // Matches are collected first, so the later removals and inserts do not disturb the
            // scan of the list.
            for(int i = 0; i < items.size(); i++)
                if(itemAt(i).type == 1)
                    if(startIndex == 1 && itemAt(i).hintText != null)
                        matches.addElement(itemAt(i));
                    else if(startIndex == 2 && itemAt(i).label != null)
                        matches.addElement(itemAt(i));
                    else if(startIndex == 3 && itemAt(i).tag != null)
                        matches.addElement(itemAt(i));
                    else if(startIndex == 4 && itemAt(i).extra != null)
                        matches.addElement(itemAt(i));

            boolean hasRemainingProperties = false;
            int type = 0;

            for(int i = 0; i < matches.size(); i++)
            {
                Buddy buddy = (Buddy)matches.elementAt(i);
                hasRemainingProperties = false;

                if(startIndex == 1)
                {
                    type = 60;
                    // The flag is true only when the other three fields are all null.
                    if(buddy.tag == null && buddy.label == null && buddy.extra == null)
                        hasRemainingProperties = true;
                }
                else if(startIndex == 2)
                {
                    type = 76;
                    if(buddy.tag == null && buddy.hintText == null && buddy.extra == null)
                        hasRemainingProperties = true;
                }
                else if(startIndex == 3)
                {
                    type = 78;
                    if(buddy.label == null && buddy.hintText == null && buddy.extra == null)
                        hasRemainingProperties = true;
                }
                else if(startIndex == 4)
                {
                    type = 80;
                    if(buddy.label == null && buddy.hintText == null && buddy.tag == null)
                        hasRemainingProperties = true;
                }
                buddy.setAttribute(type, "99");
                // A row with a url or value, or with another field still set, is reinserted at its
                // sorted place; otherwise it is only removed.
                if(buddy.url != null || buddy.value != null || !hasRemainingProperties)
                {
                    removeItem(buddy);
                    // Attribute 69 starts at 99 and takes align when there is a url. A kind 99 row
                    // then takes the byte of each set field in the order hintText, label, extra,
                    // tag, so the last one that applies wins.
                    buddy.setAttribute(69, "99");
                    if(buddy.url != null) {
                        buddy.setAttribute(69, buddy.align + "");
                    }
                    if(buddy.hintText != null && buddy.kind == 99) {
                        buddy.setAttribute(69, buddy.style + "");
                    }
                    if(buddy.label != null && buddy.kind == 99) {
                        buddy.setAttribute(69, buddy.flags + "");
                    }
                    if(buddy.extra != null && buddy.kind == 99) {
                        buddy.setAttribute(69, buddy.colorIndex + "");
                    }
                    if(buddy.tag != null && buddy.kind == 99) {
                        buddy.setAttribute(69, buddy.fontSize + "");
                    }
                    insertItem(buddy, false, buddy.mode == 1);
                } else
                {
                    removeItem(buddy);
                }
            }

            focusIndex = 0;
            topIndex = 0;
            updateVisibleRange(topIndex);
            return;
        }
    }

    /**
     * Returns the list index of the first type 1 row with the given index, or -1 if there is none.
     */
    public final int indexOfAccount(int accountIndex)
    {
        synchronized (items)
        {
            for(int i = 0; i < items.size(); i++)
                if(itemAt(i).type == 1 && itemAt(i).index == accountIndex)
                    return i;

            return -1;
        }
    }

    /**
     * Returns the list index of the first type 0 row with the given height value, or -1 if there
     * is none.
     */
    public final int indexOfContact(int contactHeight)
    {
        synchronized (items)
        {
            for(int i = 0; i < items.size(); i++)
                if(itemAt(i).type == 0 && itemAt(i).height == contactHeight)
                    return i;

            return -1;
        }
    }

    /**
     * Finds a row by its identity rather than by reference. Type 0 matches on height. Type 1
     * matches on the owner's height and then its own index within the owner's run. Any other type
     * returns -1.
     */
    private int findItemIndex(Buddy buddy)
    {
        synchronized (items)
        {
            for(int j = 0; j < items.size(); j++)
                if(itemAt(j).type == 0)
                {
                    if(buddy.type == 1)
                    {
                        // The inner loop walks only the run of type 1 rows that follows a matching
                        // owner.
                        if(itemAt(j).height == buddy.height)
                            for(j++; j < items.size() && itemAt(j).type == 1; j++)
                                if(itemAt(j).index == buddy.index)
                                    return j;

                    } else
                    if(buddy.type == 0)
                        if(itemAt(j).height == buddy.height)
                            return j;
                }
            return -1;
        }
    }

    public static int getFocusIndex()
    {
        return focusIndex;
    }

    /**
     * Collects the type 0 rows, starting the scan at index 1 so the first row is never included.
     */
    public final Vector getContacts()
    {
        synchronized (items)
        {
            contactsList = new Vector();
            for(int i = 1; i < items.size(); i++)
                if(itemAt(i).type == 0)
                    contactsList.addElement(itemAt(i));

            return contactsList;
        }
    }

    /**
     * Takes no lock; an index outside the list makes Vector.elementAt throw
     * ArrayIndexOutOfBoundsException.
     */
    public static Buddy itemAt(int listIndex)
    {
        return (Buddy)items.elementAt(listIndex);
    }

    /**
     * Sets the focused row's selected flag and writes 1 or 0 into attribute 70 of the rows
     * starting after selectedItemIndex, then recomputes the visible range.
     */
    public final void setExpanded(boolean needToScroll, int selectedItemIndex)
    {
        // This lock is the Roster object, not the items Vector that the other methods lock.
        synchronized (this)
        {
            itemAt(focusIndex).selected = needToScroll;
            markGroupMembers(needToScroll ? 1 : 0, selectedItemIndex + 1);
            updateVisibleRange(topIndex);
        }
    }

    /**
     * Draws the visible rows and their scroll arrows, first choosing whether to lay them out
     * downward from topIndex or upward from lastVisible. The choice is stored for the next call.
     */
    public final void paintList(Graphics g)
    {
        synchronized (items)
        {
            originX = padding;
            originY = MainCanvas.titleBarHeight + padding + 2;
            // A background image is drawn centred in the list area before any row.
            g.drawRGB(MainCanvas.loadEmoticon(42), 0, MainCanvas.emoticonWidth, padding + (listWidth - 2 * 3) / 2 - MainCanvas.emoticonWidth / 2, MainCanvas.titleBarHeight + padding + visibleHeight / 2 - MainCanvas.emoticonHeight / 2, MainCanvas.emoticonWidth, MainCanvas.emoticonHeight, true);
            // 0 draws downwards from topIndex, 1 draws upwards from lastVisible
            int scrollDirection = 0;
            // A pending dirty flag forces a downward draw and is consumed here.
            if(dirty)
            {
                dirty = false;
            } else
            if(topIndex != lastVisible)
                if(focusIndex == lastVisible)
                {
                    // When focus is on the last visible row, rows from the top are counted; if
                    // they leave height unused, drawing stays downward, and otherwise it goes
                    // upward so the focused bottom row is fully shown.
                    int range = visibleHeight;
                    int idx = topIndex;
                    while(range > 0 && idx <= lastVisible)
                    {
                        if(itemAt(idx).type == 0 && itemAt(idx).depth > 0 && itemAt(idx).selected)
                            idx += itemAt(idx).depth;
                        idx++;
                        range -= itemHeight;
                    }
                    scrollDirection = range > 0 ? 0 : 1;
                }
                else
                if(focusIndex != topIndex)
                    scrollDirection = Roster.scrollDirection == 0 ? 0 : 1;
            Roster.scrollDirection = scrollDirection;
            // Upward drawing begins from the bottom edge, each row placed with its lower edge at
            // range; with visibleHeight 100 and padding 2 the first row's bottom sits 96 pixels
            // below originY.
            int range = scrollDirection == 0 ? 0 : visibleHeight - padding - 2;
            int idx = scrollDirection == 0 ? topIndex : lastVisible;
            if(scrollDirection == 0)
            {
                for(; range < visibleHeight; idx++)
                {
                    if(idx > items.size() - 1)
                        break;
                    if(itemAt(idx).type == 0)
                    {
                        drawContact(originX, originY + range, idx == focusIndex, itemAt(idx).name, itemAt(idx).selected, g);
                        // The rows a selected type 0 row hides are skipped without spending
                        // height.
                        if(itemAt(idx).depth > 0 && itemAt(idx).selected)
                            idx += itemAt(idx).depth;
                        range += itemHeight;
                        continue;
                    }
                    if(itemAt(idx).type == 1)
                    {
                        Buddy buddy = itemAt(idx);
                        serviceName = "mig33";
                        // The network name defaults to the first string and changes only when
                        // there is no url or align is 99. It then uses the first field whose
                        // paired byte is not 99, in the order hintText, label, extra, tag, and
                        // falls back to the first non-null field when url is null.
                        if(buddy.url == null || buddy.align == 99)
                        {
                            if(buddy.hintText != null && buddy.style != 99)
                                serviceName = "MSN";
                            else
                            if(buddy.label != null && buddy.flags != 99)
                                serviceName = "Yahoo!";
                            else
                            if(buddy.extra != null && buddy.colorIndex != 99)
                                serviceName = "Google Talk";
                            else
                            if(buddy.tag != null && buddy.fontSize != 99)
                                serviceName = "AIM";
                            else
                            if(buddy.url == null)
                                if(buddy.hintText != null)
                                    serviceName = "MSN";
                                else if(buddy.label != null)
                                    serviceName = "Yahoo!";
                                else if(buddy.extra != null)
                                    serviceName = "Google Talk";
                                else if(buddy.tag != null)
                                    serviceName = "AIM";
                        }
                        drawAccount(originX, originY + range, idx == focusIndex, buddy.title, buddy.kind, g, serviceName);
                        range += itemHeight;
                    } else
                    {
                        drawHeader(originX, originY + range, idx == focusIndex, itemAt(idx).type, g);
                        range += itemHeight;
                    }
                }

                // Range beyond visibleHeight means the last drawn row crosses the bottom edge, so
                // a down arrow is shown.
                if(range > visibleHeight)
                    MainCanvas.drawArrowDown(g, originX + listWidth - 6, originY + visibleHeight - 6);
                if(topIndex != 0)
                    MainCanvas.drawArrowUp(g, originX + listWidth - 6, originY + 2);
            } else
            {
                // Walks backward from lastVisible until the height is used up or index 0 has been
                // drawn.
                for(; range > 0; idx--)
                {
                    if(idx < 0)
                        break;
                    if(itemAt(idx).type == 0)
                    {
                        // In this direction type 0 rows are drawn without skipping the rows they
                        // hide.
                        drawContact(originX, originY + range - itemHeight, idx == focusIndex, itemAt(idx).name, itemAt(idx).selected, g);
                        range -= itemHeight;
                        continue;
                    }
                    if(itemAt(idx).type == 1)
                    {
                        Buddy buddy = itemAt(idx);
                        serviceName = "mig33";
                        if(buddy.url == null || buddy.align == 99)
                        {
                            if(buddy.hintText != null && buddy.style != 99)
                                serviceName = "MSN";
                            else
                            if(buddy.label != null && buddy.flags != 99)
                                serviceName = "Yahoo!";
                            else
                            if(buddy.extra != null && buddy.colorIndex != 99)
                                serviceName = "Google Talk";
                            else
                            if(buddy.tag != null && buddy.fontSize != 99)
                                serviceName = "AIM";
                            else
                            if(buddy.url == null)
                                if(buddy.hintText != null)
                                    serviceName = "MSN";
                                else if(buddy.label != null)
                                    serviceName = "Yahoo!";
                                else if(buddy.extra != null)
                                    serviceName = "Google Talk";
                                else if(buddy.tag != null)
                                    serviceName = "AIM";
                        }
                        // Only type 1 rows with mode 0 are drawn and charged height when painting
                        // upward.
                        if(buddy.mode == 0)
                        {
                            drawAccount(originX, originY + range - itemHeight, idx == focusIndex, buddy.title, buddy.kind, g, serviceName);
                            range -= itemHeight;
                        }
                    } else
                    {
                        drawHeader(originX, originY + range - itemHeight, idx == focusIndex, itemAt(idx).type, g);
                        range -= itemHeight;
                    }
                }

                // Height used up means rows were cut off above, so an up arrow is drawn.
                if(range <= 0)
                    MainCanvas.drawArrowUp(g, originX + listWidth - 6, originY + 2);
                // A down arrow is drawn when a row follows lastVisible, unless the last visible
                // row is a selected type 0 row whose hidden run ends exactly at the list's last
                // row.
                if(lastVisible + 1 <= items.size() - 1)
                    if(itemAt(lastVisible + 1).type == 0)
                        MainCanvas.drawArrowDown(g, originX + listWidth - 6, originY + visibleHeight - 6);
                    else
                    if(itemAt(lastVisible).type == 1)
                        MainCanvas.drawArrowDown(g, originX + listWidth - 6, originY + visibleHeight - 6);
                    else
                    if(!itemAt(lastVisible).selected)
                        MainCanvas.drawArrowDown(g, originX + listWidth - 6, originY + visibleHeight - 6);
                    else
                    if(itemAt(lastVisible).depth + lastVisible != items.size() - 1)
                        MainCanvas.drawArrowDown(g, originX + listWidth - 6, originY + visibleHeight - 6);
            }
        }
    }

    /**
     * Draws a header row: type 3 reads as the chat rooms label, and any other type shows the mail
     * label with MainCanvas.loginAttempts in brackets. The row is drawn with a framed highlight
     * when focused.
     */
    private static void drawHeader(int startX, int startY, boolean useFocus, int bulletStyle, Graphics g)
    {
        // Font face 64 is FACE_PROPORTIONAL and size 8 is SIZE_SMALL; style 1 is STYLE_BOLD for
        // the focused row and 0 is plain.
        g.setFont(Font.getFont(64, useFocus ? 1 : 0, 8));
        // The text is cut to the width left after the icon column and 4 more pixels.
        label = MainCanvas.truncateText(bulletStyle == 3 ? "Chat Rooms" : (new StringBuffer().append("Mail (")).append(MainCanvas.loginAttempts).append(")").toString(), (listWidth - iconGap * 2 - iconSize) - 4, g);
        if(useFocus)
        {
            g.setColor(242, 245, 251);
            g.fillRect(startX + iconGap * 2 + iconSize, startY + 1, g.getFont().stringWidth(label) + 3, itemHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(startX + iconGap * 2 + iconSize, startY + 1, g.getFont().stringWidth(label) + 3, itemHeight - 2);
        }
        g.setColor(0, 0, 0);
        g.drawString(label, startX + iconGap * 2 + iconSize + 2, startY + itemHeight / 2 - MainCanvas.fontLineHeight(g) / 2, 20);
        // Icon 40 marks type 3; otherwise icon 39 shows when loginAttempts is zero or less, and 38
        // when it is above zero.
        g.drawRGB(MainCanvas.loadEmoticon(bulletStyle == 3 ? 40 : MainCanvas.loginAttempts <= 0 ? 39 : 38), 0, 12, startX + iconGap, startY + itemHeight / 2 - 6, 12, 12, true);
    }

    /**
     * Draws a type 0 row: a 12-pixel icon, then its name in the accent colour, framed when
     * focused.
     */
    private static void drawContact(int startX, int startY, boolean useFocus, String displayName, boolean expanded, Graphics g)
    {
        g.setFont(Font.getFont(64, useFocus ? 1 : 0, 8));
        // A non-null name reserves 10 pixels beyond the icon column; a null name reserves 4.
        label = MainCanvas.truncateText(displayName, (listWidth - iconGap * 2 - iconSize) - (displayName != null ? 10 : 4), g);
        if(useFocus)
        {
            g.setColor(242, 245, 251);
            g.fillRect(startX + iconGap * 2 + iconSize, startY + 1, g.getFont().stringWidth(label) + 3, itemHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(startX + iconGap * 2 + iconSize, startY + 1, g.getFont().stringWidth(label) + 3, itemHeight - 2);
        }
        g.setColor(51, 85, 153);
        g.drawString(label, startX + iconGap * 2 + iconSize + 2, startY + itemHeight / 2 - MainCanvas.fontLineHeight(g) / 2, 20);
        // The expanded argument, fed from the row's selected flag, picks icon 5 over icon 4.
        g.drawRGB(expanded ? MainCanvas.loadEmoticon(5) : MainCanvas.loadEmoticon(4), 0, 12, startX + iconGap, startY + itemHeight / 2 - 6, 12, 12, true);
    }

    /**
     * Draws a type 1 row with an icon chosen from the network name and status. It is indented
     * further than the other rows, by three text gaps.
     */
    private static void drawAccount(int startX, int startY, boolean useFocus, String displayName, int status, Graphics g, String network)
    {
        g.setFont(Font.getFont(64, useFocus ? 1 : 0, 8));
        label = MainCanvas.truncateText(displayName, (listWidth - iconSize - textGap * 3) - 10, g);
        if(useFocus)
        {
            g.setColor(242, 245, 251);
            g.fillRect(startX + textGap * 3 + iconSize, startY + 1, g.getFont().stringWidth(label) + 3, itemHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(startX + textGap * 3 + iconSize, startY + 1, g.getFont().stringWidth(label) + 3, itemHeight - 2);
        }
        // Each network name maps to a base icon index; an unmatched name leaves iconIndex as it
        // was.
        if(network.equals("mig33"))
            iconIndex = 8;
        else
        if(network.equals("MSN"))
            iconIndex = 12;
        else
        if(network.equals("Yahoo!"))
            iconIndex = 20;
        else
        if(network.equals("AIM"))
            iconIndex = 24;
        else if(network.equals("Google Talk"))
            iconIndex = 16;
        // Status picks an offset from the base, so a base of 12 with status 3 draws icon 14; any
        // status other than 4, 3 or 99 adds nothing.
        if(status == 4)
            iconIndex++;
        else
        if(status == 3)
            iconIndex += 2;
        else if(status == 99)
            iconIndex += 3;
        g.drawRGB(MainCanvas.loadEmoticon(iconIndex), 0, 12, startX + textGap * 2, startY + itemHeight / 2 - 6, 12, 12, true);
        g.setColor(0, 0, 0);
        g.drawString(label, startX + textGap * 3 + iconSize + 2, startY + itemHeight / 2 - MainCanvas.fontLineHeight(g) / 2, 20);
    }
}
