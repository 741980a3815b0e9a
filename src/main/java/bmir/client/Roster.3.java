/*
 * Keeps the buddy list as one flat Vector of rows, where a group row (kind 0) is followed by its
 * child rows (kind 1), and draws a window of those rows onto the chat canvas. Three indexes
 * describe that window: topIndex is the first row shown, selectedIndex the last row that fits, and
 * cursorIndex the highlighted row. Navigation, insert and remove methods move these indexes,
 * usually finishing with updateBottomIndex to recompute the last one. Inserts keep groups sorted
 * by label and children sorted by name inside their group. Most methods synchronize on the shared
 * static items Vector, and paint reads the same indexes under that lock to choose between drawing
 * downward from the top row or upward from the bottom row.
 */
package bmir.client;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.client.com.projectgoth.Roshan.ChatCanvas;

public final class Roster {
    /**
     * Owner canvas: it supplies font metrics and the current row, and it receives repaint requests
     * and status updates.
     */
    private ChatCanvas canvas;

    /**
     * Height of one row in pixels: the canvas font line height plus 6, raised to at least
     * textIndent + 1 (13) so the 12-pixel icons fit. It is static and set in the constructor, so
     * the most recently built Roster sets it for all.
     */
    private static int rowHeight;
    private static int padding = 2;
    private static int gap = 3;
    /**
     * Static initializers read ChatCanvas.contentHeight and screenWidth when this class is first
     * loaded, so those must already hold the screen size by then; later changes to them are not
     * seen. With padding 2, a content height of 200 gives 196.
     */
    private static int visibleHeight = ChatCanvas.contentHeight - 2 * padding;
    private static int visibleWidth = ChatCanvas.screenWidth - 2 * padding;
    private static int smallGap = 4;
    /**
     * Index of the last row that fits in the window, as set by updateBottomIndex,
     * scrollToLastPage, pageDown and pageUp; paint draws upward from it in bottom-up mode.
     */
    private int selectedIndex = 0;
    private static int topIndex = 0;
    /**
     * 1 when the previous paint drew upward from selectedIndex, 0 when it drew downward; paint
     * uses it to keep the same mode while the cursor moves inside the window.
     */
    private static int lastDrawMode = 0;
    /**
     * textIndent also sets the minimum rowHeight in the constructor.
     */
    private static int textIndent = 12;
    /**
     * When set, the next paint draws downward from topIndex and clears the flag; it is set after
     * jumps that reposition the window.
     */
    private static boolean redrawNeeded = false;
    /**
     * Rows of the list, shared by all instances and used as the lock by most methods. It is
     * created by the constructor, so the static methods getCount and clearItems need a Roster to
     * exist first.
     */
    private static Vector items;
    private static int cursorIndex;

    /**
     * Scratch label chosen per child row in paint and passed to drawChildRow to pick its icon
     * block.
     */
    private String networkLabel = "mig33";
    /**
     * Last child row matched by updateNetworkStatus; reset to null at the start of each call.
     */
    private static Buddy matchedItem = null;
    /**
     * Holds the Vector most recently returned by getGroups.
     */
    private static Vector contacts = null;
    /**
     * Scratch for the truncated text of the row being drawn; shared by the three draw methods.
     */
    private static String labelText = null;
    private static int iconIndex = 0;
    /**
     * Left and top of the list area, set at the start of each paint.
     */
    private int listX = 0;
    private int listY = 0;

    /**
     * Replaces the shared row list with one row from new Buddy() and, only when
     * ChatCanvas.offlineGroup is non-null, a second row from new Buddy((byte) 0), and moves the
     * cursor to 0. Example: a font line height of 14 gives rowHeight 20, while a height of 5 gives
     * 11, which is raised to 13.
     */
    public Roster(ChatCanvas chatCanvas) {
        canvas = chatCanvas;

        items = new Vector();
        cursorIndex = 0;

        rowHeight = canvas.fontLineHeight + 6;

        if (rowHeight < (textIndent + 1)) {
            rowHeight = textIndent + 1;
        }

        items.addElement(new Buddy());

        if (ChatCanvas.offlineGroup != null) {
            items.addElement(new Buddy((byte) 0));
        }
    }

    /**
     * Lets callers force the next paint to draw downward from topIndex.
     */
    public static void setRedrawNeeded(boolean value) {
        redrawNeeded = value;
    }

    /**
     * The count includes the initial rows added by the constructor or clearItems.
     */
    public static int getCount() {
        return items.size();
    }

    /**
     * Moves the cursor to the last visible row and positions the window so that row sits at the
     * bottom. If the last row is a hidden child, i first steps back past every child row above it
     * to the nearest non-child row. Rows are then counted upward while the remaining height stays
     * at or above 0. Example: visibleHeight 100, rowHeight 20, last row 30 and nothing hidden: the
     * loop runs six times (100, 80, 60, 40, 20, 0), leaving i at 24, so topIndex becomes 25.
     */
    public final void scrollToLastPage() {
        synchronized (items) {
            int listSize = items.size();
            int i = listSize - 1;

            if ((itemAt(i).kind == 1) && (itemAt(i).hidden == 1)) {
                do {
                    --i;
                } while (itemAt(i).kind == 1);
            }

            selectedIndex = i;
            cursorIndex = i;

            int index = visibleHeight;

            while ((index >= 0) && (i >= 0)) {
                // A hidden child run is skipped back to its group, so the group and its hidden
                // children together use one rowHeight.
                if ((itemAt(i).kind == 1) && (itemAt(i).hidden == 1)) {
                    do {
                        --i;
                    } while (itemAt(i).kind == 1);
                }

                index -= rowHeight;
                i--;
            }

            topIndex = i + 1;
        }

        ((Canvas) canvas).repaint();
    }

    /**
     * The first press only moves the cursor to the bottom row. A second press, with the cursor
     * already there, makes that row the new top and counts rows downward until the height is
     * filled; a group whose expanded flag is set counts as one row, with its childCount children
     * skipped. If the list ends before the height is filled, scrollToLastPage takes over;
     * otherwise the last counted row becomes both selectedIndex and the cursor.
     */
    public final void pageDown() {
        synchronized (items) {
            if (cursorIndex != selectedIndex) {
                cursorIndex = selectedIndex;
            } else {
                topIndex = selectedIndex;

                int index = 0;
                int listSize = items.size();
                int i = selectedIndex;

                // Example: visibleHeight 100, rowHeight 20, old bottom 10, no flagged groups: rows
                // 10 to 14 are counted, leaving i at 15 and index at 100, so the new bottom and
                // cursor are 14.
                while ((index < visibleHeight) && (i <= (listSize - 1))) {
                    index += rowHeight;

                    if ((itemAt(i).kind == 0) && (itemAt(i).expanded)) {
                        i += itemAt(i).childCount;
                    }

                    i++;
                }

                if (index < visibleHeight) {
                    scrollToLastPage();
                } else {
                    selectedIndex = i - 1;
                    cursorIndex = (i - 1);
                }
            }
        }

        ((Canvas) canvas).repaint();
    }

    /**
     * Resets the window and cursor to row 0 and recomputes the bottom; this is also the wrap
     * target of selectNext and pageUp.
     */
    public final void scrollToTop() {
        synchronized (items) {
            topIndex = 0;
            cursorIndex = 0;

            updateBottomIndex(topIndex);
        }

        ((Canvas) canvas).repaint();
    }

    /**
     * Mirror of pageDown. The first press moves the cursor to the top row; the next makes the old
     * top the bottom and counts upward, where hidden children cost no height. If row 0 is passed
     * with height still left, the window snaps to the top through scrollToTop; otherwise the row
     * after the last one counted becomes both top and cursor.
     */
    public final void pageUp() {
        synchronized (items) {
            if (cursorIndex != topIndex) {
                cursorIndex = topIndex;
            } else {
                selectedIndex = topIndex;

                int index = visibleHeight;
                int i = topIndex;

                // Example: visibleHeight 100, rowHeight 20, old top 20, nothing hidden: rows 20
                // down to 15 are counted (index 100 down to -20), so i ends at 14 and topIndex and
                // the cursor become 15.
                while ((index >= 0) && (i >= 0)) {
                    if ((itemAt(i).kind != 1) || (itemAt(i).hidden != 1)) {
                        index -= rowHeight;
                    }

                    i--;
                }

                if (index >= 0) {
                    scrollToTop();
                } else {
                    topIndex = i + 1;
                    cursorIndex = (i + 1);
                }
            }
        }

        ((Canvas) canvas).repaint();
    }

    /**
     * Moves the cursor down one visible row. When the cursor is already at or past the bottom row,
     * the window scrolls by advancing topIndex one visible row; if no visible row follows the
     * bottom, the list wraps to the top instead. The bottom is then recomputed from the new top.
     */
    public final void selectNext() {
        synchronized (items) {
            if (cursorIndex >= selectedIndex) {
                if (skipForward(selectedIndex) == selectedIndex) {
                    scrollToTop();

                    return;
                }

                topIndex = skipForward(topIndex);
            }

            cursorIndex = skipForward(cursorIndex);

            updateBottomIndex(topIndex);
        }
    }

    /**
     * Moves the cursor up one visible row. From the top row it also scrolls the window up and
     * forces a downward redraw so the new first row is laid out from the top. From row 0 it wraps
     * to the last page.
     */
    public final void selectPrevious() {
        synchronized (items) {
            if (cursorIndex > 0) {
                if (cursorIndex == topIndex) {
                    topIndex = skipBackward(topIndex);
                    cursorIndex = topIndex;

                    redrawNeeded = true;
                } else {
                    cursorIndex = skipBackward(cursorIndex);
                }

                updateBottomIndex(topIndex);
            } else {
                scrollToLastPage();
            }
        }

        ((Canvas) canvas).repaint();
    }

    /**
     * Returns the index of the previous visible row. An index past the end simply drops by one. If
     * the row before is a child, the index first steps back over a run of hidden children, so the
     * result lands on the row just before that run. If the row before is not a child and the
     * current row is kind 3, the index comes back unchanged, which stops upward moves at that row.
     * Row index - 1 is read, so an in-range index must be at least 1.
     */
    private int skipBackward(int index) {
        synchronized (items) {
            int i = index;
            int listSize = items.size();

            if (i > (listSize - 1)) {
                return i - 1;
            }

            if (itemAt(i - 1).kind == 1) {
                while ((itemAt(i - 1).kind == 1) &&
                        (itemAt(i - 1).hidden == 1)) {
                    --i;
                }
            } else if (itemAt(i).kind == 3) {
                return i;
            }

            return i - 1;
        }
    }

    /**
     * Returns the index of the next visible row, or the input when none exists. Hidden children
     * directly after the row are stepped over, and if they run to the end of the list the original
     * index is returned. Example: rows 5 and 6 are hidden children at the end of a 7-row list and
     * the index is 4: i advances to 6, i + 1 is 7, which is past the end, so 4 comes back.
     */
    private int skipForward(int index) {
        synchronized (items) {
            int i = index;

            if ((i + 1) <= (items.size() - 1)) {
                int index0 = i;
                Buddy item = itemAt(i + 1);

                if (item.kind == 1) {
                    while (((i + 1) <= (items.size() - 1)) &&
                            (itemAt(i + 1).kind == 1) &&
                            (itemAt(i + 1).hidden == 1)) {
                        i++;
                    }
                }

                if ((i + 1) > (items.size() - 1)) {
                    return index0;
                }

                return i + 1;
            }

            return i;
        }
    }

    /**
     * Pulls an index at or past the last row back through skipBackward. It is used after a removal
     * so the cursor does not point beyond the shortened list. Example: after a 6-row list shrinks
     * to 5, a cursor of 5 comes back as 4.
     */
    private int clampToLast(int index) {
        synchronized (items) {
            if (index >= (items.size() - 1)) {
                return skipBackward(index);
            }

            return index;
        }
    }

    /**
     * Removes the row matched by indexOf and returns whether one was found; on false nothing
     * changes. For a child, the parent group is found first through a probe Buddy carrying the
     * child's contactId, and adjustDepth(1, 1) is called on that group before the row goes. Top
     * and cursor step back when the removed row lay before them, the cursor is clamped to the new
     * end, and the bottom is recomputed.
     */
    public final boolean removeItem(Buddy item) {
        synchronized (items) {
            int i = indexOf(item);
            boolean canDoIt = i != -1;

            if (canDoIt) {
                if (item.kind == 1) {
                    int k = indexOf(new Buddy("", item.contactId, false, 0));

                    itemAt(k).adjustDepth(1, 1);
                }

                items.removeElementAt(i);

                // Removing a row above the window shifts every later index down by one, so
                // topIndex must follow. The second clause covers removing the final row while it
                // was the top.
                if (((i < topIndex) ||
                        ((i == topIndex) && (i == items.size())))) {
                    topIndex = skipBackward(topIndex);
                }

                if (((i < cursorIndex) ||
                        ((i == topIndex) && (i == items.size())))) {
                    cursorIndex = skipBackward(cursorIndex);
                }

                cursorIndex = clampToLast(cursorIndex);

                updateBottomIndex(topIndex);
            }

            return canDoIt;
        }
    }

    /**
     * Inserts a row at its sorted place and then fixes the window. A child goes under the group
     * with the same contactId; when no such group exists it lands at the end, and rows of other
     * kinds go to index 0. With select set, the new row becomes top and cursor; otherwise top and
     * cursor shift down when the insert lay at or before them.
     */
    public final void insertItem(Buddy insertedItem, boolean select,
        boolean expandIt) {
        synchronized (items) {
            int itemsSize = items.size();
            int index = 0;

            Buddy insertItem = null;

            // Groups go before the first group whose lowercased label compares greater or equal,
            // or at the end. Example: groups "Family" and "Work" at rows 1 and 4; inserting
            // "Friends" compares "family" (less), then "work" (greater), so it goes in at row 4,
            // before "Work".
            if (insertedItem.kind == 0) {
                while (index < itemsSize) {
                    insertItem = itemAt(index);

                    if (insertItem.kind == 0) {
                        String o1 = insertItem.label.toLowerCase();
                        String o2 = insertedItem.label.toLowerCase();

                        if (o1.compareTo(o2) >= 0) {
                            break;
                        }
                    }

                    index++;
                }
            } else if (insertedItem.kind == 1) {
                int buddyId = insertedItem.contactId;

                for (; index < items.size(); index++) {
                    Buddy groupItem = itemAt(index);

                    if ((groupItem.kind == 0) &&
                            (groupItem.contactId == buddyId)) {
                        // childCount is read after adjustDepth(0, 1); when it equals 1 the child
                        // is placed directly after the group with no sorting.
                        itemAt(index).adjustDepth(0, 1);

                        // When the caller does not ask for expansion, the group's expanded flag is
                        // cleared. In the sorted branch, attribute 70 of its existing children is
                        // also set to 0 through markChildrenStatus.
                        if (!expandIt) {
                            boolean expandedValue = false;
                            Buddy targetItem = itemAt(index);

                            targetItem.expanded = expandedValue;
                        }

                        if (itemAt(index).childCount != 1) {
                            index++;

                            if (!expandIt) {
                                markChildrenStatus(0, index);
                            }

                            if (insertedItem.level == 99) {
                                // Offline entries sort after every online entry of the group.
                                while (((index <= (items.size() - 1)) &&
                                        (itemAt(index).kind == 1) &&
                                        (itemAt(index).level != 99))) {
                                    index++;
                                }

                                while (((index <= (items.size() - 1)) &&
                                        (itemAt(index).kind == 1))) {
                                    String o1 = itemAt(index)
                                        .name.toLowerCase();
                                    String o2 = insertedItem.name.toLowerCase();

                                    if (o1.compareTo(o2) >= 0) {
                                        // When the scan stops on a row with the same id, that
                                        // older copy is removed so the new row takes its place.
                                        if (itemAt(index).id == insertedItem.id) {
                                            items.removeElementAt(index);
                                        }

                                        break;
                                    }

                                    index++;
                                }
                            } else {
                                // Online children are scanned only up to the first offline one, so
                                // a name that sorts after every online child is inserted just
                                // before the offline block.
                                while (((index <= (items.size() - 1)) &&
                                        (itemAt(index).kind == 1) &&
                                        (itemAt(index).level != 99))) {
                                    String o1 = itemAt(index)
                                        .name.toLowerCase();
                                    String o2 = insertedItem.name.toLowerCase();

                                    if (o1.compareTo(o2) >= 0) {
                                        if (itemAt(index).id == insertedItem.id) {
                                            items.removeElementAt(index);
                                        }

                                        break;
                                    }

                                    index++;
                                }
                            }
                        } else {
                            index++;
                        }

                        break;
                    }
                }
            }

            items.insertElementAt(insertedItem, index);

            // Without select, the window tries to keep showing the same rows: topIndex and the
            // cursor advance past the new row when it was inserted at or above them. If the
            // recomputed bottom then falls above the cursor, the window scrolls down one more
            // visible row so the cursor stays on screen.
            if (select == false) {
                if (index <= topIndex) {
                    topIndex = skipForward(topIndex);
                }

                if (index <= cursorIndex) {
                    cursorIndex = skipForward(cursorIndex);
                }

                updateBottomIndex(topIndex);

                if (selectedIndex < cursorIndex) {
                    topIndex = skipForward(topIndex);

                    updateBottomIndex(topIndex);
                }
            } else {
                // With select, the inserted row is put at the top of the window and highlighted,
                // and the next paint is forced to draw downward.
                topIndex = index;
                cursorIndex = index;

                updateBottomIndex(topIndex);

                redrawNeeded = true;
            }
        }
    }

    /**
     * Puts the row at the given index at the top of the window and on the cursor, recomputes the
     * bottom and forces a downward repaint.
     */
    public final void selectIndex(int id) {
        synchronized (items) {
            topIndex = id;
            cursorIndex = id;

            updateBottomIndex(topIndex);

            redrawNeeded = true;
        }
    }

    /**
     * Walks down from the given top row, spending rowHeight per row, and stores the last row
     * reached in selectedIndex. A group with children whose expanded flag is set counts as one
     * row, and its childCount children are skipped, but only if another row still fits after it.
     * Returns true, and requests a downward redraw, when the list ends with height to spare.
     */
    private boolean updateBottomIndex(int index) {
        synchronized (items) {
            int i = index;
            int index0 = visibleHeight;
            int listSize = items.size() - 1;

            // Example: visibleHeight 100, rowHeight 20, top 0, a 10-row list with no flagged
            // groups: rows 0 to 4 use the height exactly and i ends at 5, so selectedIndex is 4
            // and false is returned. With only 3 rows, i ends at 3 with 40 left, so selectedIndex
            // is 2 and true is returned.
            while ((index0 > 0) && (i <= listSize)) {
                if ((itemAt(i).kind == 0) &&
                        (itemAt(i).childCount > 0) &&
                        (itemAt(i).expanded)) {
                    // The group's children reach exactly to the last row, so i steps to the first
                    // child and the walk ends; selectedIndex becomes the group row itself.
                    if ((i + itemAt(i).childCount) == listSize) {
                        i++;
                        index0 -= rowHeight;

                        break;
                    }

                    if ((index0 - rowHeight) > 0) {
                        i += itemAt(i).childCount;
                    }
                }

                i++;
                index0 -= rowHeight;
            }

            selectedIndex = (i - 1);

            if (index0 > 0) {
                redrawNeeded = true;
                return true;
            }

            return false;
        }
    }

    /**
     * Applies the new name to the canvas's current row through attribute 55 and re-sorts it. Its
     * children are collected first, then removed from the highest index down so each removal
     * leaves the remaining lower indexes untouched. The row is removed and reinserted at its new
     * sorted place, the children are reinserted under it, and the window is moved so the row is at
     * the top.
     */
    public final void renameItem(String newName) {
        synchronized (items) {
            canvas.currentBuddy.setAttribute(55, newName);

            int currentIndex = indexOf(canvas.currentBuddy);
            Vector childBuddies = new Vector();

            if (canvas.currentBuddy.childCount > 0) {
                for (int i = currentIndex + 1;
                        i <= (currentIndex + canvas.currentBuddy.childCount);
                        i++) {
                    childBuddies.addElement(itemAt(i));
                }

                for (int i = currentIndex + canvas.currentBuddy.childCount;
                        i > currentIndex; i--) {
                    removeItem(itemAt(i));
                }
            }

            removeItem(canvas.currentBuddy);
            insertItem(canvas.currentBuddy, true, canvas.currentBuddy.expanded);

            int listSize = childBuddies.size();

            for (int i = 0; i < listSize; i++) {
                Buddy c = (Buddy) childBuddies.elementAt(i);

                insertItem(c, true, canvas.currentBuddy.expanded);
            }

            selectIndex(indexOf(canvas.currentBuddy));
        }
    }

    /**
     * Applies per-network status values to the first child row with the given id; an argument of
     * -1 leaves that network's attribute unchanged. It then derives one overall status, reports it
     * to the canvas, stores it as attribute 69 and moves the row to the place that status sorts
     * to. The highlight follows the row if the cursor was on it.
     */
    public final void updateNetworkStatus(int contactId, int mig33Status,
        int msnStatus, int yahooStatus, int googleStatus, int aimStatus) {
        synchronized (items) {
            matchedItem = null;

            int i = 0;
            int rosterSize = items.size();

            while (i < rosterSize) {
                boolean needToUpdateRowSelection = false;

                if ((itemAt(i).kind == 1) &&
                        (itemAt(i).id == contactId)) {
                    matchedItem = itemAt(i);

                    if (mig33Status != -1) {
                        matchedItem.setAttribute(58,
                            new StringBuffer().append(mig33Status).toString());
                    }

                    if (msnStatus != -1) {
                        matchedItem.setAttribute(60,
                            new StringBuffer().append(msnStatus).toString());
                    }

                    if (yahooStatus != -1) {
                        matchedItem.setAttribute(76,
                            new StringBuffer().append(yahooStatus).toString());
                    }

                    if (googleStatus != -1) {
                        matchedItem.setAttribute(78,
                            new StringBuffer().append(googleStatus).toString());
                    }

                    if (aimStatus != -1) {
                        matchedItem.setAttribute(80,
                            new StringBuffer().append(aimStatus).toString());
                    }

                    // The overall status is taken from the first network, in the fixed order
                    // checked below, that has an id and a status other than 99. If none qualifies,
                    // the status of the first network with an id is taken, and with no ids at all
                    // it stays 99. Example: the first network has an id with status 99 and the
                    // second has an id with status 3, so the result is 3.
                    byte bestStatus = 99;

                    if ((matchedItem.mig33Id == null) ||
                            (matchedItem.mig33Status == 99)) {
                        if ((matchedItem.msnId == null) ||
                                (matchedItem.msnStatus == 99)) {
                            if ((matchedItem.yahooId == null) ||
                                    (matchedItem.yahooStatus == 99)) {
                                if ((matchedItem.googleId == null) ||
                                        (matchedItem.googleStatus == 99)) {
                                    if ((matchedItem.aimId == null) ||
                                            (matchedItem.aimStatus == 99)) {
                                        if (matchedItem.mig33Id != null) {
                                            bestStatus = matchedItem.mig33Status;
                                        } else if (matchedItem.msnId != null) {
                                            bestStatus = matchedItem.msnStatus;
                                        } else if (matchedItem.yahooId != null) {
                                            bestStatus = matchedItem.yahooStatus;
                                        } else if (matchedItem.googleId != null) {
                                            bestStatus = matchedItem.googleStatus;
                                        } else if (matchedItem.aimId != null) {
                                            bestStatus = matchedItem.aimStatus;
                                        }
                                    } else {
                                        bestStatus = matchedItem.aimStatus;
                                    }
                                } else {
                                    bestStatus = matchedItem.googleStatus;
                                }
                            } else {
                                bestStatus = matchedItem.yahooStatus;
                            }
                        } else {
                            bestStatus = matchedItem.msnStatus;
                        }
                    } else {
                        bestStatus = matchedItem.mig33Status;
                    }

                    canvas.setNetworkStatus(contactId, bestStatus);
                    matchedItem.setAttribute(69,
                        new StringBuffer().append(bestStatus).toString());

                    // Recorded before the row is removed, because removal and reinsertion move the
                    // cursor index.
                    if (i == cursorIndex) {
                        needToUpdateRowSelection = true;
                    }

                    // A row is dropped without reinsertion when ChatCanvas.hideOffline is not set,
                    // it has no extra value, it has no id on the first network, its overall status
                    // is 99, and it has at least one other network id. Any other row is removed
                    // and reinserted so it lands in its new sorted position.
                    if (((matchedItem.extra == null) &&
                            (matchedItem.mig33Id == null) &&
                            (bestStatus == 99)) &&
                            (((matchedItem.msnId != null) ||
                                (matchedItem.yahooId != null) ||
                                (matchedItem.aimId != null) ||
                                (matchedItem.googleId != null))) &&
                            (!ChatCanvas.hideOffline)) {
                        removeItem(itemAt(i));
                    } else {
                        removeItem(itemAt(i));
                        insertItem(matchedItem, needToUpdateRowSelection,
                            matchedItem.hidden == 1);
                    }

                    // Only the first matching row is updated.
                    break;
                }

                i++;
            }
        }
    }

    /**
     * Resets the list to its initial rows, as the constructor does; topIndex and cursorIndex are
     * left as they were.
     */
    public static void clearItems() {
        synchronized (items) {
            items.removeAllElements();

            items.addElement(new Buddy());

            if (ChatCanvas.offlineGroup != null) {
                items.addElement(new Buddy((byte) 0));
            }
        }
    }

    /**
     * Writes childCount, as a decimal string, into attribute 70 of the row at index and of each
     * following child row up to the next non-child row. The do-while writes the first row before
     * any check, so index must be a valid row.
     */
    private void markChildrenStatus(int childCount, int index) {
        synchronized (items) {
            int i = index;

            do {
                itemAt(i).setAttribute(70,
                    new StringBuffer().append(childCount).toString());
                i++;
            } while ((i <= (items.size() - 1)) &&
                (itemAt(i).kind == 1));
        }
    }

    /**
     * For networkType 1 to 4, sets that network's status attribute to 99 on each child that has an
     * id on it, then removes and re-sorts those children. Other values leave the rows unchanged
     * but still reset the window. Children are collected first so the removals and reinsertions do
     * not disturb the scan. Afterwards cursor and top go to row 0 and the bottom is recomputed.
     */
    public final void reorderByNetwork(int networkType) {
        synchronized (items) {
            Vector remainingChildren = new Vector();

            for (int aimStatus = 0; aimStatus < items.size(); aimStatus++) {
                if (itemAt(aimStatus).kind == 1) {
                    if ((networkType == 1) &&
                            (itemAt(aimStatus).msnId != null)) {
                        remainingChildren.addElement(itemAt(aimStatus));
                    } else if ((networkType == 2) &&
                            (itemAt(aimStatus).yahooId != null)) {
                        remainingChildren.addElement(itemAt(aimStatus));
                    } else if ((networkType == 3) &&
                            (itemAt(aimStatus).aimId != null)) {
                        remainingChildren.addElement(itemAt(aimStatus));
                    } else if ((networkType == 4) &&
                            (itemAt(aimStatus).googleId != null)) {
                        remainingChildren.addElement(itemAt(aimStatus));
                    }
                }
            }

            // offline is true when none of the other three networks checked for this networkType
            // has an id. Such a child with no first-network id and no extra value is dropped.
            boolean offline = false;
            int childIndex = 0;

            for (int i = 0; i < remainingChildren.size(); i++) {
                Buddy c = (Buddy) remainingChildren.elementAt(i);

                offline = false;

                if (networkType == 1) {
                    childIndex = 60;

                    if ((c.aimId == null) && (c.yahooId == null) &&
                            (c.googleId == null)) {
                        offline = true;
                    }
                } else if (networkType == 2) {
                    childIndex = 76;

                    if ((c.aimId == null) && (c.msnId == null) &&
                            (c.googleId == null)) {
                        offline = true;
                    }
                } else if (networkType == 3) {
                    childIndex = 78;

                    if ((c.yahooId == null) && (c.msnId == null) &&
                            (c.googleId == null)) {
                        offline = true;
                    }
                } else if (networkType == 4) {
                    childIndex = 80;

                    if ((c.yahooId == null) && (c.msnId == null) &&
                            (c.aimId == null)) {
                        offline = true;
                    }
                }

                c.setAttribute(childIndex, "99");

                if (((c.mig33Id == null) && (c.extra == null)) &&
                        (offline == true)) {
                    removeItem(c);
                } else {
                    removeItem(c);

                    // Attribute 69 is rebuilt from scratch: first 99, then the first network's
                    // status if it has an id, then each later network's status when level is 99,
                    // so the last of those that applies wins.
                    c.setAttribute(69, "99");

                    if (c.mig33Id != null) {
                        c.setAttribute(69,
                            new StringBuffer().append(c.mig33Status).toString());
                    }

                    if ((c.msnId != null) && (c.level == 99)) {
                        c.setAttribute(69,
                            new StringBuffer().append(c.msnStatus).toString());
                    }

                    if ((c.yahooId != null) && (c.level == 99)) {
                        c.setAttribute(69,
                            new StringBuffer().append(c.yahooStatus).toString());
                    }

                    if ((c.googleId != null) && (c.level == 99)) {
                        c.setAttribute(69,
                            new StringBuffer().append(c.googleStatus).toString());
                    }

                    if ((c.aimId != null) && (c.level == 99)) {
                        c.setAttribute(69,
                            new StringBuffer().append(c.aimStatus).toString());
                    }

                    // Reinserted unselected, so the window is only shifted. The expandIt argument
                    // is hidden == 1, so the group's expanded flag is cleared unless the child's
                    // hidden value is 1.
                    insertItem(c, false, c.hidden == 1);
                }
            }

            cursorIndex = 0;
            topIndex = 0;

            updateBottomIndex(0);
        }
    }

    /**
     * Linear search for the first child row with this id; returns -1 when absent.
     */
    public final int findChildIndex(int id) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if ((itemAt(i).kind == 1) && (itemAt(i).id == id)) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Linear search for the first group row with this contactId; returns -1 when absent.
     */
    public final int findGroupIndex(int buddyId) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if ((itemAt(i).kind == 0) &&
                        (itemAt(i).contactId == buddyId)) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Finds a row by scanning group rows only. For a child, the group with the same contactId is
     * located and only the contiguous child rows under it are searched for a matching id; for a
     * group, the contactId alone decides. Returns -1 when nothing matches and for items of any
     * other kind.
     */
    private int indexOf(Buddy item) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if (itemAt(i).kind != 0) {
                    continue;
                }

                if (item.kind == 1) {
                    int buddyId = itemAt(i).contactId;

                    if (buddyId == item.contactId) {
                        i++;

                        while ((i < items.size()) &&
                                (itemAt(i).kind == 1)) {
                            if (itemAt(i).id == item.id) {
                                return i;
                            }

                            i++;
                        }
                    }
                } else if ((item.kind == 0) &&
                        (itemAt(i).contactId == item.contactId)) {
                    return i;
                }
            }

            return -1;
        }
    }

    public static int getCursor() {
        return cursorIndex;
    }

    /**
     * Collects group rows in list order into a new Vector that is also kept in contacts. The scan
     * starts at row 1, so row 0 is never included.
     */
    public final Vector getGroups() {
        synchronized (items) {
            contacts = new Vector();

            for (int i = 1; i < items.size(); i++) {
                if (itemAt(i).kind == 0) {
                    contacts.addElement(itemAt(i));
                }
            }

            return contacts;
        }
    }

    /**
     * Row lookup used throughout; it takes no lock beyond Vector's own, and Vector.elementAt
     * throws ArrayIndexOutOfBoundsException for an index outside the list. The parameter shadows
     * the static cursorIndex field.
     */
    public static Buddy itemAt(int cursorIndex) {
        Buddy item = null;

        item = (Buddy) items.elementAt(cursorIndex);

        return item;
    }

    /**
     * Sets the expanded flag on the row read through Roster.cursorIndex, which the parameter of
     * the same name shadows. It writes 1 or 0 into attribute 70 of the child rows starting at the
     * parameter plus 1. This method locks this instance rather than items.
     */
    public final void setExpanded(boolean newExpanded, int cursorIndex) {
        synchronized (this) {
            Buddy item = itemAt(Roster.cursorIndex);
            boolean expandedValue = newExpanded;

            item.expanded = expandedValue;

            int childCount = newExpanded ? 1 : 0;
            int childIndex = cursorIndex + 1;

            markChildrenStatus(childCount, childIndex);

            updateBottomIndex(topIndex);
        }
    }

    /**
     * Draws sprite 42 centred in the list area first, so rows are drawn over it, then lays rows
     * out either downward from topIndex or upward from selectedIndex. Upward drawing is chosen
     * when the cursor sits on the bottom row and the rows from top to bottom fill the height. It
     * is kept while the cursor moves inside the window after an upward draw, and a pending
     * redrawNeeded always forces downward drawing.
     */
    public final void paint(Graphics g) {
        synchronized (items) {
            boolean full = false;

            listX = padding;
            listY = ChatCanvas.topBarHeight + padding + 2;

            g.drawRGB(ChatCanvas.getSpritePixels(42), 0,
                ChatCanvas.iconWidth,
                (padding + ((visibleWidth - 6) / 2) -
                    (ChatCanvas.iconWidth / 2)),
                ChatCanvas.topBarHeight + padding + (visibleHeight / 2) -
                    (ChatCanvas.iconHeight / 2), ChatCanvas.iconWidth,
                ChatCanvas.iconHeight, true);

            boolean firstTime = redrawNeeded;

            if (firstTime == true) {
                redrawNeeded = false;
            } else if ((topIndex != selectedIndex) &&
                    (cursorIndex == selectedIndex)) {
                // Example: visibleHeight 100, rowHeight 20, top 3, bottom 7, cursor 7 and no
                // flagged groups: rows 3 to 7 use exactly 100, so index ends at 0 and the window
                // is drawn upward.
                int index = visibleHeight;
                int i = topIndex;

                while ((index > 0) && (i <= selectedIndex)) {
                    index -= rowHeight;

                    if ((itemAt(i).kind == 0) &&
                            (itemAt(i).childCount > 0) &&
                            (itemAt(i).expanded)) {
                        i += itemAt(i).childCount;
                    }

                    i++;
                }

                if (index <= 0) {
                    full = true;
                }
            } else if ((topIndex != selectedIndex) &&
                    (cursorIndex != topIndex)) {
                if (lastDrawMode != 0) {
                    full = true;
                }
            }

            lastDrawMode = full ? 1 : 0;

            // In upward mode drawing starts just above the bottom edge, at visibleHeight - padding
            // - 2 (92 for a height of 96), and works toward 0.
            int heightRef = full ? (visibleHeight - padding - 2) : 0;
            int listSize = items.size() - 1;
            int i = full ? selectedIndex : topIndex;

            if (!full) {
                // Rows are laid out downward, starting at the top index.
                while ((heightRef < visibleHeight) && (i <= listSize)) {
                    if (itemAt(i).kind == 0) {
                        drawContactRow(listX, listY + heightRef,
                            i == cursorIndex, itemAt(i).label,
                            itemAt(i).expanded, g);

                        heightRef += rowHeight;

                        if ((itemAt(i).childCount > 0) &&
                                (itemAt(i).expanded)) {
                            i += itemAt(i).childCount;
                        }

                        i++;
                    } else if (itemAt(i).kind == 1) {
                        Buddy item = itemAt(i);

                        // The label is picked by the same network priority used for the overall
                        // status in updateNetworkStatus; it defaults to the first network.
                        networkLabel = "mig33";

                        if ((item.mig33Id == null) ||
                                (item.mig33Status == 99)) {
                            if ((item.msnId == null) ||
                                    (item.msnStatus == 99)) {
                                if ((item.yahooId == null) ||
                                        (item.yahooStatus == 99)) {
                                    if ((item.googleId == null) ||
                                            (item.googleStatus == 99)) {
                                        if ((item.aimId == null) ||
                                                (item.aimStatus == 99)) {
                                            if (item.mig33Id == null) {
                                                if (item.msnId != null) {
                                                    networkLabel = "MSN";
                                                } else if (item.yahooId != null) {
                                                    networkLabel = "Yahoo!";
                                                } else if (item.googleId != null) {
                                                    networkLabel = "Google Talk";
                                                } else if (item.aimId != null) {
                                                    networkLabel = "AIM";
                                                }
                                            }
                                        } else {
                                            networkLabel = "AIM";
                                        }
                                    } else {
                                        networkLabel = "Google Talk";
                                    }
                                } else {
                                    networkLabel = "Yahoo!";
                                }
                            } else {
                                networkLabel = "MSN";
                            }
                        }

                        drawChildRow(listX, listY + heightRef,
                            i == cursorIndex, item.name, item.level, g,
                            networkLabel);

                        heightRef += rowHeight;
                        i++;
                    } else {
                        drawSpecialRow(listX, listY + heightRef,
                            i == cursorIndex, itemAt(i).kind, g);
                        heightRef += rowHeight;
                        i++;
                    }
                }

                // The down arrow appears only when the last row drawn ran past the bottom edge;
                // the up arrow appears whenever topIndex is not 0.
                if (heightRef > visibleHeight) {
                    ChatCanvas.drawDownArrow(g,
                        (listX + visibleWidth) - 6,
                        (listY + visibleHeight) - 6);
                }

                if (topIndex != 0) {
                    ChatCanvas.drawUpArrow(g, (listX + visibleWidth) - 6,
                        listY + 2);
                }
            } else {
                // Rows are laid out upward from the bottom index; hidden children take no row.
                while ((heightRef > 0) && (i >= 0)) {
                    if (itemAt(i).kind == 0) {
                        drawContactRow(listX, listY + heightRef - rowHeight,
                            i == cursorIndex, itemAt(i).label,
                            itemAt(i).expanded, g);

                        heightRef -= rowHeight;
                    } else if (itemAt(i).kind == 1) {
                        Buddy item = itemAt(i);

                        networkLabel = "mig33";

                        if ((item.mig33Id == null) ||
                                (item.mig33Status == 99)) {
                            if ((item.msnId == null) ||
                                    (item.msnStatus == 99)) {
                                if ((item.yahooId == null) ||
                                        (item.yahooStatus == 99)) {
                                    if ((item.googleId == null) ||
                                            (item.googleStatus == 99)) {
                                        if ((item.aimId == null) ||
                                                (item.aimStatus == 99)) {
                                            if (item.mig33Id == null) {
                                                if (item.msnId != null) {
                                                    networkLabel = "MSN";
                                                } else if (item.yahooId != null) {
                                                    networkLabel = "Yahoo!";
                                                } else if (item.googleId != null) {
                                                    networkLabel = "Google Talk";
                                                } else if (item.aimId != null) {
                                                    networkLabel = "AIM";
                                                }
                                            }
                                        } else {
                                            networkLabel = "AIM";
                                        }
                                    } else {
                                        networkLabel = "Google Talk";
                                    }
                                } else {
                                    networkLabel = "Yahoo!";
                                }
                            } else {
                                networkLabel = "MSN";
                            }
                        }

                        if (item.hidden == 0) {
                            drawChildRow(listX, listY + heightRef - rowHeight,
                                i == cursorIndex, item.name, item.level, g,
                                networkLabel);

                            heightRef -= rowHeight;
                        }
                    } else {
                        drawSpecialRow(listX, listY + heightRef - rowHeight,
                            i == cursorIndex, itemAt(i).kind, g);
                        heightRef -= rowHeight;
                    }

                    i--;
                }

                // The up arrow appears when the height was used up before row 0 was passed.
                if (heightRef <= 0) {
                    ChatCanvas.drawUpArrow(g, (listX + visibleWidth) - 6, listY + 2);
                }

                // The down-arrow checks look at the bottom row and the row after it. The arrow is
                // shown when the next row is a group, when the bottom row is a child, when the
                // bottom row's expanded flag is clear, or when its children do not reach the last
                // row.
                i = selectedIndex;

                if ((i + 1) <= listSize) {
                    if (itemAt(i + 1).kind == 0) {
                        ChatCanvas.drawDownArrow(g, (listX + visibleWidth) - 6,
                            (listY + visibleHeight) - 6);
                    } else if (itemAt(i).kind == 1) {
                        ChatCanvas.drawDownArrow(g, (listX + visibleWidth) - 6,
                            (listY + visibleHeight) - 6);
                    } else if (!itemAt(i).expanded) {
                        ChatCanvas.drawDownArrow(g,
                            (listX + visibleWidth) - 6,
                            (listY + visibleHeight) - 6);
                    } else if ((itemAt(i).childCount + i) != listSize) {
                        ChatCanvas.drawDownArrow(g,
                            (listX + visibleWidth) - 6,
                            (listY + visibleHeight) - 6);
                    }
                }
            }
        }
    }

    /**
     * Draws a row that is neither group nor child. Kind 3 shows the chat rooms label with sprite
     * 40; any other kind shows the mail label with the unread count, using sprite 38 when mail is
     * unread and 39 otherwise. Font.getFont(64, 1 or 0, 8) is the small proportional font, bold on
     * the cursor row, and anchor 20 is TOP | LEFT.
     */
    private static void drawSpecialRow(int x, int y, boolean isCursorRow,
        int rowDescriptor, Graphics g) {
        g.setFont(Font.getFont(64, isCursorRow ? 1 : 0, 8));

        // Width left for text after the icon column and indent; with a visible width of 236 this
        // is 236 - 6 - 12 - 4 = 214.
        int availableWidth = visibleWidth - (2 * gap) - textIndent - 4;

        if (rowDescriptor == 3) {
            labelText = ChatCanvas.truncateText("Chat Rooms",
                availableWidth, g);
        } else {
            labelText = ChatCanvas.truncateText("Mail (" + ChatCanvas.unreadCount +
                    ")", availableWidth, g);
        }

        // The cursor highlight is a filled box with an outline, sized to the truncated text plus 3
        // pixels and set one pixel inside the row's top and bottom.
        if (isCursorRow) {
            g.setColor(242, 245, 251);
            g.fillRect(((x + (2 * gap)) + textIndent), (y + 1),
                g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(((x + (2 * gap)) + textIndent), (y + 1),
                g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
        }

        g.setColor(0, 0, 0);

        g.drawString(labelText, ((x + (2 * gap)) + textIndent) + 2,
            (y + (rowHeight / 2)) - (ChatCanvas.getFontLineHeight(g) / 2), 20);

        // Icons are 12x12 and vertically centred: with rowHeight 20 the icon's top is y + 10 - 6 =
        // y + 4.
        g.drawRGB(ChatCanvas.getSpritePixels(rowDescriptor == 3 ? 40
                : ChatCanvas.unreadCount > 0 ? 38 : 39), 0, 12, x + gap,
            (y + (rowHeight / 2)) - (12 / 2), 12, 12, true);
    }

    /**
     * Draws a group row: its label in blue after a 12-pixel icon, which is sprite 5 when the flag
     * argument is set and sprite 4 otherwise. A non-null title reserves 10 pixels instead of 4
     * when truncating.
     */
    private static void drawContactRow(int x, int y, boolean isCursorRow,
        String title, boolean hasExpandedChildren, Graphics g) {
        g.setFont(Font.getFont(64, isCursorRow ? 1 : 0, 8));

        labelText = ChatCanvas.truncateText(title,
                visibleWidth - (2 * gap) - textIndent - (title != null ? 10 : 4),
                g);

        if (isCursorRow) {
            g.setColor(242, 245, 251);
            g.fillRect(((x + (2 * gap)) + textIndent), (y + 1),
                g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(((x + (2 * gap)) + textIndent), (y + 1),
                g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
        }

        g.setColor(51, 85, 153);

        g.drawString(labelText, ((x + (2 * gap)) + textIndent) + 2,
            (y + (rowHeight / 2)) - (ChatCanvas.getFontLineHeight(g) / 2), 20);

        g.drawRGB(hasExpandedChildren ? ChatCanvas.getSpritePixels(5)
                                      : ChatCanvas.getSpritePixels(4), 0, 12,
            x + gap, (y + (rowHeight / 2)) - (12 / 2), 12, 12, true);
    }

    /**
     * Draws a child row, with icon and name shifted right by multiples of smallGap so children sit
     * indented under groups. The icon index is the block base plus an offset for status 4, 3 or
     * 99; any other status uses the block's first icon. Example: base 20 with status 3 gives
     * sprite 22.
     */
    private static void drawChildRow(int x, int y, boolean isCursorRow,
        String name, int networkStatus, Graphics g, String networkLabel) {
        g.setFont(Font.getFont(64, isCursorRow ? 1 : 0, 8));

        // Truncation width is the visible width minus the indent, three smallGaps and 10; for a
        // visible width of 236 that is 236 - 12 - 12 - 10 = 202.
        labelText = ChatCanvas.truncateText(name,
                visibleWidth - textIndent - (3 * smallGap) - 10, g);

        if (isCursorRow) {
            g.setColor(242, 245, 251);
            g.fillRect(((x + (3 * smallGap)) + textIndent), (y + 1),
                g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(((x + (3 * smallGap)) + textIndent), (y + 1),
                g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
        }

        // Each network has a block of four icons: online, then status 4, 3 and offline.
        if (networkLabel.equals("mig33")) {
            iconIndex = 8;
        } else if (networkLabel.equals("MSN")) {
            iconIndex = 12;
        } else if (networkLabel.equals("Yahoo!")) {
            iconIndex = 20;
        } else if (networkLabel.equals("AIM")) {
            iconIndex = 24;
        } else if (networkLabel.equals("Google Talk")) {
            iconIndex = 16;
        }

        if (networkStatus == 4) {
            iconIndex++;
        } else if (networkStatus == 3) {
            iconIndex += 2;
        } else if (networkStatus == 99) {
            iconIndex += 3;
        }

        g.drawRGB(ChatCanvas.getSpritePixels(iconIndex), 0, 12,
            x + (2 * smallGap), (y + (rowHeight / 2)) - (12 / 2), 12, 12, true);
        g.setColor(0, 0, 0);

        // The text starts 2 pixels past the highlight box's left edge and is centred on the row
        // using half the font line height.
        g.drawString(labelText, ((x + (3 * smallGap)) + textIndent) + 2,
            (y + (rowHeight / 2)) - (ChatCanvas.getFontLineHeight(g) / 2), 20);
    }
}
