/*
 * Keeps one shared, ordered list of Buddy entries (headers, contacts of kind 0, and the kind 1
 * chat entries that follow their contact) and draws a scrolling window of it with a selection.
 * Navigation methods move selectedIndex, firstVisible and lastVisible, stepping over hidden chat
 * entries through findNext and findPrevious, and updateLastVisible recomputes the bottom of the
 * window from its top after each change. Edits such as updateStatus, renameItem and refreshSection
 * re-sort an entry by removing it and inserting it again; insertItem picks the sorted slot and
 * keeps the window steady. The list, selection, top row and paint direction are static, so every
 * instance shares them, and most list work locks on the items vector. paint reads that state to
 * choose top-down or bottom-up drawing.
 */
package bmir.gif3;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.gif3.com.projectgoth.Roshan.AppState;

/**
 * A list of on screen items that can be selected.
 * It also handles its own arrow key navigation and will automatically show
 * arrows when it cannot fit all items on the screen
 */
public final class ContactListPanel
{
    /**
     * Height of one list row in pixels: the font height plus 6, never below iconWidth + 1 so a 12
     * px icon fits. Every paging and layout calculation steps by this amount.
     */
    private static int rowHeight;

    /**
     * Index of the bottom item in the window. Unlike the other window fields it belongs to the
     * instance; updateLastVisible, scrollToEnd and the paging methods keep it current.
     */
    private int lastVisible = 0;

    /**
     * Direction used by the previous paint (0 top-down, 1 bottom-up). It is kept so a selection in
     * the middle of the window is drawn the same way again and the rows do not jump.
     */
    private static int lastDirection = 0;

    /**
     * Index into items of the highlighted entry. It is shared by every instance, and paint reads
     * it to bold and box that row.
     */
    private static int selectedIndex;

    private AppState canvas;

    /**
     * When set, the next paint draws top-down from firstVisible and then clears the flag. Methods
     * that put the selection on the top row set it.
     */
    private static boolean redrawPending = false;

    /**
     * Entries in display order: each contact is followed by its chat entries, and entries whose
     * kind is neither 0 nor 1 are drawn as headers. Index 0 holds the first header added by the
     * constructor or clearItems.
     */
    private static Vector items;
    /**
     * Entry most recently matched by updateStatus; reset to null at the start of each call.
     */
    private static Buddy updatedItem = null;
    /**
     * Rebuilt on every getContacts call and also returned to the caller.
     */
    private static Vector contactsOnly = null;
    /**
     * Scratch string reused by the draw helpers for the label cut to fit the row.
     */
    private static String truncatedLabel = null;
    /**
     * Emoticon index chosen by drawChatItem for the row being drawn.
     */
    private static int iconIndex = 0;
    /**
     * Index of the top item in the window.
     */
    private static int firstVisible = 0;
    /**
     * Top-left corner of the list area, set at the start of each paint: margin from the left, and
     * just below the title bar.
     */
    private int originX = 0;
    private int originY = 0;
    /**
     * Service label for the chat row being painted. paint recomputes it for each chat entry, and
     * drawChatItem maps it to an icon.
     */
    private String serviceName = "mig33";

    private static int margin = 2;
    private static int iconWidth = 12;
    private static int iconGap = 3;
    /**
     * Computed once, when the class is initialized, from AppState.contentHeight, so it keeps that
     * first value. The list is inset by margin on both sides.
     */
    private static int listHeight = AppState.contentHeight - 2 * margin;
    private static int listWidth = AppState.screenWidth - 2 * margin;
    /**
     * Spacing unit for chat rows, which are indented further than contacts: the icon sits at 2 ×
     * itemGap and the text after 3 × itemGap plus the icon.
     */
    private static int itemGap = 4;

    /**
     * Resets the shared list to its headers and the selection to 0, so creating another panel
     * wipes the entries of any earlier one.
     */
    public ContactListPanel(AppState parent){
        canvas = parent;
        ContactListPanel.items = new Vector();
        ContactListPanel.selectedIndex = 0;
        rowHeight = canvas.fontHeight + 6;

        // With fontHeight 5 the row would be 11 px. It is raised to 13 so a 12 px icon plus one
        // pixel fits.
        if (rowHeight < iconWidth + 1)
            rowHeight = iconWidth + 1;

        // The first header is at index 0. The second is added only when AppState.chatRooms is
        // non-null.
        ContactListPanel.items.addElement(new Buddy());

        if (AppState.chatRooms != null)
            ContactListPanel.items.addElement(new Buddy((byte) 0));
    }

    /**
     * Sets the flag that makes the next paint draw top-down from firstVisible.
     */
    public static void setRedraw(boolean visible){
        redrawPending = visible;
    }

    public static int getItemCount(){
        return items.size();
    }

    /**
     * Selects the last shown entry and fills the window upwards from it. Rows are counted back
     * from the bottom while y stays at or above zero, and a run of collapsed chat entries is
     * skipped together with its contact as one row. Example: listHeight 100 and rowHeight 13 give
     * eight passes (y = 100, 87, …, 9), so firstVisible ends seven entries above the last one.
     */
    public final void scrollToEnd(){
        synchronized (items){
            int i = items.size() - 1;
            // A trailing collapsed chat run cannot be selected, so the selection moves back to its
            // contact.
            if (getItem(i).kind == 1 && getItem(i).collapsed == 1){
                do
                    i--;
                while (getItem(i).kind == 1);
            }
            lastVisible = i;
            selectedIndex = i;
            int y = listHeight;
            while (y >= 0 && i >= 0){
                if (getItem(i).kind == 1 && getItem(i).collapsed == 1){
                    do
                        i--;
                    while (getItem(i).kind == 1);
                }
                i--;
                y -= rowHeight;
            }
            firstVisible = i + 1;
        }
        canvas.repaint();
    }

    /**
     * Moves a page down in two steps. The first press only moves the selection to the bottom row.
     * A second press, made with the selection already there, turns that row into the new top and
     * walks down a screen's worth of rows.
     */
    public final void pageDown(){
        synchronized (items){
            if (selectedIndex == lastVisible){
                firstVisible = lastVisible;

                int y = 0;
                int i = lastVisible;

                while (y < listHeight){
                    if (i > items.size() - 1)
                        break;

                    // A contact whose expanded flag is set skips its childCount chat entries, so
                    // they take no row here, matching paint.
                    if (getItem(i).kind == 0 && getItem(i).expanded)
                        i += getItem(i).childCount;

                    y += rowHeight;
                    i++;
                }

                // The walk ran out of entries before filling the height, so the last page is shown
                // instead, aligned to the bottom.
                if (y < listHeight){
                    scrollToEnd();
                }
                else{
                    // i is one past the last row counted, so the new bottom and the selection are
                    // i - 1.
                    lastVisible = i - 1;
                    selectedIndex = i - 1;
                }
            }
            else{
                selectedIndex = lastVisible;
            }
        }

        canvas.repaint();
    }

    /**
     * Back to the first entry; updateLastVisible works out how far the window reaches from there.
     */
    public final void scrollToTop(){
        synchronized (items){
            firstVisible = 0;
            selectedIndex = 0;
            updateLastVisible(firstVisible);
        }

        canvas.repaint();
    }

    /**
     * Mirror of pageDown: the first press moves the selection to the top row, and the next press
     * walks up a screen from it. Collapsed chat entries are stepped over without costing a row.
     */
    public final void pageUp(){
        synchronized (items){
            if (selectedIndex == firstVisible){
                lastVisible = firstVisible;
                int i = firstVisible;
                int y = listHeight;
                while (y >= 0 && i >= 0){
                    if (getItem(i).kind != 1 || getItem(i).collapsed != 1)
                        y -= rowHeight;
                    i--;
                }
                // A y that is still non-negative means the walk passed index 0 before filling the
                // screen, so the top page is shown instead.
                if (y >= 0)
                    scrollToTop();
                else{
                    // i + 1 is the entry whose row took y below zero. It becomes the new top and
                    // the selection.
                    firstVisible = i + 1;
                    selectedIndex = i + 1;
                }
            }
            else{
                selectedIndex = firstVisible;
            }
        }
        canvas.repaint();
    }

    /**
     * Moves the selection down one selectable entry. At the bottom of the window the window
     * scrolls by one, and when nothing selectable follows lastVisible the selection wraps to the
     * top. Unlike selectPrevious it does not call repaint itself.
     */
    public final void selectNext(){
        synchronized (items){
            if (selectedIndex >= lastVisible){
                // findNext returns its argument unchanged when no selectable entry follows.
                if (findNext(lastVisible) == lastVisible){
                    scrollToTop();
                    return;
                }
                firstVisible = findNext(firstVisible);
            }
            selectedIndex = findNext(selectedIndex);
            updateLastVisible(firstVisible);
        }
    }

    /**
     * Moves the selection up one selectable entry. When the selection is already on the top row
     * the window scrolls by one, and from index 0 the selection wraps to the end.
     */
    public final void selectPrevious(){
        synchronized (items){
            if (selectedIndex > 0){
                if (selectedIndex == firstVisible){
                    selectedIndex = firstVisible = findPrevious(firstVisible);
                    // Forces the next paint to draw top-down so the new top entry is drawn first.
                    redrawPending = true;
                }
                else{
                    selectedIndex = findPrevious(selectedIndex);
                }
                updateLastVisible(firstVisible);
            }
            else{
                scrollToEnd();
            }
        }
        canvas.repaint();
    }

    /**
     * Returns the index of the selectable entry above target; an index past the end just drops by
     * one. When the entry above is a chat entry, a run of collapsed chat entries is skipped so the
     * selection lands on their contact. Otherwise, when target itself is kind 3, target is
     * returned unchanged. Example: [header, A, A1*, A2*, B] with * collapsed: findPrevious(4)
     * steps target 4→3→2, stops at A and returns 1.
     */
    private int findPrevious(int target){
        synchronized (items){
            if (target > items.size() - 1)
                return target - 1;

            if (getItem(target - 1).kind == 1){
                while (getItem(target - 1).kind == 1 && getItem(target - 1).collapsed == 1)
                    target--;
            }
            else if (getItem(target).kind == 3)
                return target;

            return target - 1;
        }
    }

    /**
     * Returns the index of the selectable entry below target, or target itself when there is none.
     * A run of collapsed chat entries right after target is skipped, and if that run reaches the
     * end of the list the original index is returned. Example: size 7, with B at 5 and collapsed
     * B1 at 6: findNext(5) steps to 6, finds nothing after it and returns 5.
     */
    private int findNext(int target){
        synchronized (items){
            if (target + 1 > items.size() - 1)
                return target;

            // Saved so the no-move result can still be returned after target has been advanced.
            int tmp = target;
            if (getItem(target + 1).kind == 1){
                while (target + 1 <= (items.size() - 1) && getItem(target + 1).kind == 1 && getItem(target + 1).collapsed == 1)
                    target++;
            }

            if (target + 1 > items.size() - 1)
                return tmp;

            return target + 1;
        }
    }

    /**
     * An index past the last element is moved back through findPrevious, for example after a
     * removal leaves selectedIndex equal to the new size.
     */
    private int clampToSelectable(int target){
        synchronized (items){
            if (target > items.size() - 1){
                return findPrevious(target);
            }
            return target;
        }
    }

    /**
     * Removes one entry and keeps the window and selection on the same rows. It returns false,
     * with nothing changed, when the entry is not found. Chat entries are matched by contact and
     * service, contacts by contactId.
     */
    public final boolean removeItem(Buddy itemToRemove){
        synchronized (items){
            int index = indexOfItem(itemToRemove);

            if (index != -1){
                if (itemToRemove.kind == 1){
                    // A probe Buddy carrying the chat entry's contactId is used to find the owning
                    // contact, which gets flag 1 set before the child is removed.
                    int contact = indexOfItem(new Buddy("", itemToRemove.contactId, false, (int) 0));
                    getItem(contact).setFlag(1, 1);
                }

                items.removeElementAt(index);

                // Removing above the top shifts everything up by one, so the top index moves back.
                // It also moves back when the removed entry was both the top row and the last
                // entry.
                if (index < firstVisible || index == firstVisible && index == items.size())
                    firstVisible = findPrevious(firstVisible);

                if (index < selectedIndex || index == firstVisible && index == items.size())
                    selectedIndex = findPrevious(selectedIndex);

                selectedIndex = clampToSelectable(selectedIndex);

                // The bottom is recomputed last, once firstVisible and selectedIndex are final.
                updateLastVisible(firstVisible);

                return true;
            }

            return false;
        }
    }

    /**
     * Inserts an entry at its sorted place and updates the window. Contacts go before the first
     * contact whose nickname is equal or later, ignoring case. A chat entry goes under the contact
     * with its contactId, online entries (status not 99) before offline ones, each group ordered
     * by label ignoring case; with no such contact it is appended. Entries of any other kind go to
     * index 0.
     */
    public final void insertItem(Buddy itemToAppend, boolean select, boolean education){
        synchronized (items){
            int i = 0;
            if (itemToAppend.kind == 0){
                while (i < items.size()){
                    if (getItem(i).kind == 0){
                        // Example: with contacts alice and carol, inserting Bob passes alice and
                        // stops at carol, so Bob lands just before carol, after any chat entries
                        // of alice.
                        if ((getItem(i).nickname.toLowerCase()).compareTo((itemToAppend.nickname).toLowerCase()) >= 0)
                            break;
                    }
                    i++;
                }
            }
            else if (itemToAppend.kind == 1){
                while (i < items.size()){
                    if (getItem(i).kind == 0){
                        if (getItem(i).contactId == itemToAppend.contactId){
                            // The contact is updated before the child is placed: flag 0 is set,
                            // and unless education is true its expanded flag is cleared.
                            getItem(i).setFlag(0, 1);

                            if (!education)
                                getItem(i).expanded = false;

                            // With childCount 1 the entry goes right after the contact, with no
                            // sorting.
                            if (getItem(i).childCount == 1){
                                i++;
                                break;
                            }
                            else{
                                i++;
                            }

                            // Writes 0 into attribute 70 on every chat entry of the run starting
                            // at i.
                            if (!education)
                                markChatItems(0, i);

                            // Online entry: walk past online siblings whose label sorts earlier,
                            // and stop at the first offline sibling or at the next contact.
                            if (itemToAppend.status != 99){
                                while (i <= items.size() - 1){
                                    if (getItem(i).kind == 1 && getItem(i).status != 99){
                                        if (((getItem(i).label.toLowerCase())).compareTo(((itemToAppend.label).toLowerCase())) < 0){
                                            i++;
                                        }
                                        else{
                                            // The sibling at the insertion point for the same
                                            // service is dropped, so the new entry takes its place
                                            // rather than appearing twice.
                                            if (getItem(i).serviceId == itemToAppend.serviceId)
                                                items.removeElementAt(i);
                                            break;
                                        }
                                    }
                                    else
                                        break;
                                }
                            }
                            else{
                                // Offline entry: first skip all online siblings, then sort by
                                // label among the remaining chat entries.
                                while (i <= items.size() - 1){
                                    if (getItem(i).kind == 1){
                                        if (getItem(i).status != 99)
                                            i++;
                                        else
                                            break;
                                    }
                                    else
                                        break;
                                }

                                while (i <= items.size() - 1){
                                    if (getItem(i).kind == 1){
                                        if (((getItem(i).label).toLowerCase()).compareTo((itemToAppend.label).toLowerCase()) < 0){
                                            i++;
                                        }
                                        else{
                                            if (getItem(i).serviceId == itemToAppend.serviceId)
                                                items.removeElementAt(i);
                                            break;
                                        }
                                    }
                                    else
                                        break;
                                }
                            }

                            break;
                        }
                    }
                    i++;
                }
            }

            items.insertElementAt(itemToAppend, i);

            // Without select, the view stays on the same rows: top and selection indices at or
            // after the insertion point move forward one selectable step.
            if (!select){
                if (i <= firstVisible)
                    firstVisible = findNext(firstVisible);

                if (i <= selectedIndex)
                    selectedIndex = findNext(selectedIndex);

                updateLastVisible(firstVisible);

                // If that shift pushed the selection below the window, the window scrolls down one
                // more entry.
                if (lastVisible < selectedIndex){
                    firstVisible = findNext(firstVisible);
                    updateLastVisible(firstVisible);
                }
            }
            else{
                // With select, the new entry becomes the top row and the selection, and the next
                // paint draws top-down.
                firstVisible = i;
                selectedIndex = i;
                updateLastVisible(firstVisible);
                redrawPending = true;
            }
        }
    }

    /**
     * Puts index at the top of the window and selects it; index is not range-checked here.
     */
    public final void selectIndex(int index){
        synchronized (items){
            firstVisible = index;
            selectedIndex = index;
            updateLastVisible(firstVisible);
            redrawPending = true;
        }
    }

    /**
     * Computes lastVisible by walking rows down from startItemIndex until the list height is used
     * up or the list ends. A contact with children and its expanded flag set has those children
     * skipped, but only while one more row still fits. When those children end the list, the
     * contact counts as the final row and the walk stops. Returns true, and sets redrawPending,
     * when the list ended with height to spare. Example: listHeight 100, rowHeight 13, three plain
     * entries from 0: 61 px remain, lastVisible is 2 and the result is true.
     */
    private boolean updateLastVisible(int startItemIndex){
        synchronized (items){
            int topIndex = startItemIndex;
            int startHeight = listHeight;
            while (startHeight > 0 && topIndex <= items.size() - 1){
                if (getItem(topIndex).kind == 0){
                    if (getItem(topIndex).childCount > 0 && getItem(topIndex).expanded){
                        if (topIndex + ((getItem(topIndex).childCount)) != items.size() - 1){
                            if (startHeight - rowHeight > 0)
                                topIndex += (getItem(topIndex).childCount);
                        }
                        else{
                            topIndex++;
                            startHeight -= rowHeight;
                            break;
                        }
                    }
                }

                topIndex++;
                startHeight -= rowHeight;
            }

            // topIndex is one past the last entry counted.
            lastVisible = topIndex - 1;

            if (startHeight > 0){
                redrawPending = true;
                return true;
            }

            return false;
        }
    }

    /**
     * Renames the current contact and moves it to its new sorted place. Its chat entries are taken
     * out, the contact is removed and reinserted, and then each chat entry is reinserted under it.
     */
    public final void renameItem(String newLabel){
        synchronized (items){
            canvas.currentBuddy.setAttribute(55, newLabel);
            int idx = indexOfItem(canvas.currentBuddy);
            Vector cs = new Vector();
            if (canvas.currentBuddy.childCount > 0){
                // Children are copied first, since removing them from the list would lose them.
                for (int c = idx + 1; c <= idx + canvas.currentBuddy.childCount; c++)
                    cs.addElement(getItem(c));
                // Removed from the last child back to the first so the indices of those still to
                // remove do not shift.
                for (int c = idx + canvas.currentBuddy.childCount; c > idx; c--)
                    removeItem(getItem(c));
            }
            removeItem(canvas.currentBuddy);
            insertItem(canvas.currentBuddy, true, canvas.currentBuddy.expanded);
            // The contact's expanded flag is passed as education, so when it is set the contact
            // keeps it and its chat run is not re-marked.
            for (int c = 0; c < cs.size(); c++)
                insertItem((Buddy) cs.elementAt(c), true, canvas.currentBuddy.expanded);
            // Each insert above selected the inserted entry; this selects the contact itself at
            // the end.
            selectIndex(indexOfItem(canvas.currentBuddy));
        }
    }

    /**
     * Applies a presence update to the first chat entry whose serviceId matches and re-sorts it.
     * An argument of -1 leaves its attribute unchanged; the others are stored as strings in
     * attributes 58, 60, 76, 78 and 80. The displayed status is then recomputed, passed to
     * canvas.setImType and stored as attribute 69, and the entry is removed and reinserted so it
     * moves between the online and offline groups.
     */
    public final void updateStatus(int contactServiceId, int computer, int phone, int chatStatus, int statusBits, int optInOuts){
        synchronized (items){
            boolean selected = false;
            updatedItem = null;
            for (int i = 0; i < items.size(); i++){
                if (!(getItem(i).kind == 1 && getItem(i).serviceId == contactServiceId))
                    continue;
                    
                selected = false;
                
                updatedItem = getItem(i);
                
                if (computer != -1){
                    updatedItem.setAttribute(58, String.valueOf(computer));
                }
                if (phone != -1){
                    updatedItem.setAttribute(60, String.valueOf(phone));
                }
                if (chatStatus != -1){
                    updatedItem.setAttribute(76, String.valueOf(chatStatus));
                }
                if (statusBits != -1){
                    updatedItem.setAttribute(78, String.valueOf(statusBits));
                }
                if (optInOuts != -1){
                    updatedItem.setAttribute(80, String.valueOf(optInOuts));
                }

                // prefer the first service that is not offline, else the first one present
                byte newStatus = 99;

                // Example: mig33 present but offline, MSN absent and Yahoo online gives the Yahoo
                // status. If every present service is 99, the result is also 99.
                if (updatedItem.mig33Info != null && updatedItem.mig33Status != 99){
                    newStatus = updatedItem.mig33Status;
                }
                else if (updatedItem.msnInfo != null && updatedItem.msnStatus != 99){
                    newStatus = updatedItem.msnStatus;
                }
                else if (updatedItem.yahooInfo != null && updatedItem.yahooStatus != 99){
                    newStatus = updatedItem.yahooStatus;
                }
                else if (updatedItem.googleInfo != null && updatedItem.googleStatus != 99){
                    newStatus = updatedItem.googleStatus;
                }
                else if (updatedItem.aimInfo != null && updatedItem.aimStatus != 99){
                    newStatus = updatedItem.aimStatus;
                }
                else if (updatedItem.mig33Info != null){
                    newStatus = updatedItem.mig33Status;
                }
                else if (updatedItem.msnInfo != null){
                    newStatus = updatedItem.msnStatus;
                }
                else if (updatedItem.yahooInfo != null){
                    newStatus = updatedItem.yahooStatus;
                }
                else if (updatedItem.googleInfo != null){
                    newStatus = updatedItem.googleStatus;
                }
                else if (updatedItem.aimInfo != null){
                    newStatus = updatedItem.aimStatus;
                }

                canvas.setImType(contactServiceId, newStatus);
                updatedItem.setAttribute(69, String.valueOf(newStatus));

                // Remembered before removal so the reinsertion can restore the selection.
                if (i == selectedIndex)
                    selected = true;

                // An offline entry with no chat session, no mig33 info and at least one other
                // service is dropped, and it is put back only when AppState.showUnknown is set.
                if (updatedItem.chatSession == null && updatedItem.mig33Info == null && newStatus == 99 && (updatedItem.msnInfo != null || updatedItem.yahooInfo != null || updatedItem.aimInfo != null || updatedItem.googleInfo != null)){
                    if (AppState.showUnknown == false)
                        removeItem(getItem(i));
                    else{
                        removeItem(getItem(i));
                        // collapsed == 1 is passed as education, so a collapsed entry leaves its
                        // contact's expanded flag and the run's attribute 70 unchanged.
                        insertItem(updatedItem, selected, updatedItem.collapsed == 1 ? true : false);
                    }
                }
                else{
                    removeItem(getItem(i));
                    insertItem(updatedItem, selected, updatedItem.collapsed == 1 ? true : false);
                }

                // Stops after the first match; later entries with the same serviceId are left
                // unchanged.
                break;
            }
        }
    }

    /**
     * Empties the list back to its headers, rebuilt as the constructor does; selectedIndex and the
     * window indices are left as they were.
     */
    public static void clearItems(){
        synchronized (items){
            items.removeAllElements();

            items.addElement(new Buddy());

            if (AppState.chatRooms != null)
                items.addElement(new Buddy((byte) 0));
        }
    }

    /**
     * Writes immunity into attribute 70 of the entry at index and of each chat entry directly
     * after it. The do-while always writes the first entry, whatever its kind, so index must be
     * valid.
     */
    private void markChatItems(int immunity, int index){
        synchronized (items){
            do{
                getItem(index).setAttribute(70, String.valueOf(immunity));
                index++;
            }
            while (index <= items.size() - 1 && getItem(index).kind == 1);
        }
    }

    /**
     * Marks one service offline for every chat entry that uses it (1 MSN, 2 Yahoo, 3 AIM, 4
     * Google), re-sorts those entries and resets the view to the top. Matching entries are
     * gathered into local first, because removing and reinserting while iterating items would
     * shift the indices.
     */
    public final void refreshSection(int chatServiceId){
        synchronized (items){
            Vector local = new Vector();

            for (int c = 0; c < items.size(); c++){
                if (getItem(c).kind == 1){
                    if (chatServiceId == 1 && getItem(c).msnInfo != null){
                        local.addElement(getItem(c));
                    }
                    else if (chatServiceId == 2 && getItem(c).yahooInfo != null){
                        local.addElement(getItem(c));
                    }
                    else if (chatServiceId == 3 && getItem(c).aimInfo != null){
                        local.addElement(getItem(c));
                    }
                    else if (chatServiceId == 4 && getItem(c).googleInfo != null){
                        local.addElement(getItem(c));
                    }
                }
            }

            boolean purge = false;
            int attribute = 0;

            for (int c = 0; c < local.size(); c++){
                Buddy source = (Buddy) local.elementAt(c);

                purge = false;

                // These attribute numbers are the ones updateStatus fills from its phone,
                // chatStatus, statusBits and optInOuts arguments, in that order.
                if (chatServiceId == 1){
                    attribute = 60;

                    // purge means none of the other three non-mig33 services is present.
                    if (source.aimInfo == null && source.yahooInfo == null && source.googleInfo == null)
                        purge = true;
                }
                else if (chatServiceId == 2){
                    attribute = 76;

                    if (source.aimInfo == null && source.msnInfo == null && source.googleInfo == null)
                        purge = true;
                }
                else if (chatServiceId == 3){
                    attribute = 78;

                    if (source.yahooInfo == null && source.msnInfo == null && source.googleInfo == null)
                        purge = true;
                }
                else if (chatServiceId == 4){
                    attribute = 80;

                    if (source.yahooInfo == null && source.msnInfo == null && source.aimInfo == null)
                        purge = true;
                }

                source.setAttribute(attribute, "99");

                // Entries left with no service but this offline one, and no open chat session, are
                // removed and not put back.
                if (source.mig33Info == null && source.chatSession == null && purge == true){

                    removeItem(source);
                }
                else{
                    removeItem(source);

                    // Attribute 69 is reset to 99, then set to mig33's status when mig33 is
                    // present. Each other service in turn fills it only while the status field is
                    // still 99.
                    source.setAttribute(69, "99");

                    if (source.mig33Info != null)
                        source.setAttribute(69, String.valueOf(source.mig33Status));

                    if (source.msnInfo != null && source.status == 99)
                        source.setAttribute(69, String.valueOf(source.msnStatus));

                    if (source.yahooInfo != null && source.status == 99)
                        source.setAttribute(69, String.valueOf(source.yahooStatus));

                    if (source.googleInfo != null && source.status == 99)
                        source.setAttribute(69, String.valueOf(source.googleStatus));

                    if (source.aimInfo != null && source.status == 99)
                        source.setAttribute(69, String.valueOf(source.aimStatus));

                    insertItem(source, false, source.collapsed == 1 ? true : false);
                }
            }

            // Reinsertions may have moved entries anywhere, so the view starts again from the top.
            selectedIndex = 0;
            firstVisible = 0;
            updateLastVisible(0);
        }
    }

    /**
     * Index of the first chat entry with this serviceId, or -1.
     */
    public final int indexOfChat(int serviceId){
        synchronized (items){
            for (int c = 0; c < items.size(); c++){
                if (getItem(c).kind == 1){
                    if (getItem(c).serviceId == serviceId)
                        return c;
                }
            }
            return -1;
        }
    }

    /**
     * Index of the first contact with this contactId, or -1; chat entries are ignored.
     */
    public final int indexOfContact(int contactId){
        synchronized (items){
            for (int i = 0; i < items.size(); i++){
                if (getItem(i).kind != 0)
                    continue;

                if (getItem(i).contactId == contactId)
                    return i;
            }

            return -1;
        }
    }

    /**
     * Finds where an entry sits. A contact matches on contactId. A chat entry is looked for only
     * inside the chat run that follows the contact with its contactId, matched by serviceId. Any
     * other kind yields -1.
     */
    private int indexOfItem(Buddy itemToRemove){
        synchronized (items){
            for (int i = 0; i < items.size(); i++){
                if (getItem(i).kind != 0)
                    continue;

                if (itemToRemove.kind == 1){
                    if (getItem(i).contactId == itemToRemove.contactId){
                        i++;
                        while (i < items.size() && getItem(i).kind == 1){
                            if (getItem(i).serviceId == itemToRemove.serviceId)
                                return i;
                            i++;
                        }
                    }
                }
                else if (itemToRemove.kind == 0){
                    if (getItem(i).contactId == itemToRemove.contactId)
                        return i;
                }
            }
            return -1;
        }
    }

    public static int getSelectedIndex(){
        return selectedIndex;
    }

    /**
     * Returns the contacts in display order in a new Vector, also kept in contactsOnly; index 0 is
     * skipped.
     */
    public final Vector getContacts(){
        synchronized (items){
            contactsOnly = new Vector();

            for (int c = 1; c < items.size(); c++){
                if (getItem(c).kind == 0){
                    contactsOnly.addElement(getItem(c));
                }
            }

            return contactsOnly;
        }
    }

    /**
     * Unsynchronized; Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside
     * the list.
     */
    public static Buddy getItem(int index){
        return ((Buddy) (items.elementAt(index)));
    }

    /**
     * Sets the expanded flag of the entry at selectedIndex, writes 1 or 0 into attribute 70 of the
     * chat run starting after index, and recomputes the bottom of the window. It locks on this
     * panel rather than on items.
     */
    public final void setExpanded(boolean collapsed, int index){
        synchronized (this){
            getItem(selectedIndex).expanded = collapsed;
            markChatItems(collapsed == true ? 1 : 0, index + 1);
            updateLastVisible(firstVisible);
        }
    }

    /**
     * Draws the background icon and then the visible rows, choosing a direction first. Top-down
     * starts at firstVisible with its row at the top; bottom-up starts at lastVisible with its row
     * at the bottom. Scroll arrows show when entries lie beyond either edge.
     */
    public final void paint(Graphics graphics){
        synchronized (items){
            // 0 draws downwards from the first visible item, 1 draws upwards from the last visible item
            int selectionState = 0;

            originX = margin;
            originY = AppState.titleBarHeight + margin + 2;

            // Emoticon 42 is drawn centred in the list area, behind the rows.
            graphics.drawRGB(AppState.loadEmoticonPixels(42), 0, AppState.iconWidth, margin + (listWidth - 6) / 2 - AppState.iconWidth / 2, AppState.titleBarHeight + margin + listHeight / 2 - AppState.iconHeight / 2, AppState.iconWidth, AppState.iconHeight, true);

            if (redrawPending == true){
                redrawPending = false;
                selectionState = 0;
            }
            else if (firstVisible == lastVisible){
                selectionState = 0;
            }
            else if (selectedIndex == lastVisible){
                int y = listHeight;
                int i = firstVisible;
                while (y > 0 && i <= lastVisible){
                    if (getItem(i).kind == 0){
                        if (getItem(i).childCount > 0 && getItem(i).expanded)
                            i += (getItem(i).childCount);
                    }
                    y -= rowHeight;
                    i++;
                }

                if (y > 0)
                    selectionState = 0;
                else
                    selectionState = 1;
            }
            else if (selectedIndex == firstVisible){
                selectionState = 0;
            }
            else if (lastDirection == 0)
                selectionState = 0;
            else
                selectionState = 1;

            lastDirection = selectionState;

            // Bottom-up drawing starts from listHeight less margin less 2 and works back one row
            // at a time.
            int j = selectionState == 0 ? 0 : listHeight - margin - 2;
            int k = selectionState == 0 ? firstVisible : lastVisible;

            if (selectionState == 0){
                while (j < listHeight && k <= items.size() - 1){
                    if (getItem(k).kind == 0){
                        drawContact(originX, originY + j, k == selectedIndex ? true : false, (getItem(k)).nickname, getItem(k).expanded, graphics);
                        // Children of a contact with its expanded flag set are skipped, as in
                        // updateLastVisible.
                        if (getItem(k).childCount > 0 && getItem(k).expanded)
                            k += (getItem(k).childCount);
                    }
                    else if (getItem(k).kind == 1){
                        Buddy c = (Buddy) getItem(k);

                        // Reset per row. It stays mig33 unless mig33 is absent or has status 99;
                        // then it becomes the first online service in the order MSN, Yahoo!,
                        // Google Talk, AIM, and with none online and no mig33, the first one
                        // present. Example: mig33 offline, MSN offline and Yahoo online gives
                        // Yahoo!. With mig33 present but offline and nothing else online, it stays
                        // mig33.
                        serviceName = "mig33";

                        if (c.mig33Info == null || c.mig33Status == 99){
                            if (c.msnInfo != null && c.msnStatus != 99)
                                serviceName = "MSN";
                            else if (c.yahooInfo != null && c.yahooStatus != 99)
                                serviceName = "Yahoo!";
                            else if (c.googleInfo != null && c.googleStatus != 99)
                                serviceName = "Google Talk";
                            else if (c.aimInfo != null && c.aimStatus != 99)
                                serviceName = "AIM";
                            else if (c.mig33Info == null){
                                if (c.msnInfo != null)
                                    serviceName = "MSN";
                                else if (c.yahooInfo != null)
                                    serviceName = "Yahoo!";
                                else if (c.googleInfo != null)
                                    serviceName = "Google Talk";
                                else if (c.aimInfo != null)
                                    serviceName = "AIM";
                            }
                        }

                        drawChatItem(originX, originY + j, k == selectedIndex ? true : false, c.label, c.status, graphics, serviceName);
                    }
                    else{
                        drawHeader(originX, originY + j, k == selectedIndex ? true : false, getItem(k).kind, graphics);
                    }
                    j += rowHeight;
                    k++;
                }

                // j passes listHeight only when the last drawn row runs past the bottom edge, and
                // only then is the down arrow drawn.
                if (j > listHeight)
                    AppState.drawDownArrow(graphics, originX + listWidth - 6, originY + listHeight - 6);

                if (firstVisible != 0)
                    AppState.drawUpArrow(graphics, originX + listWidth - 6, originY + 2);
            }
            else{
                // Bottom-up, a chat entry whose collapsed field is not 0 is skipped without using
                // a row; every other entry takes one row above the previous one.
                while (j > 0 && k >= 0){
                    if (getItem(k).kind == 0){
                        drawContact(originX, originY + j - rowHeight, k == selectedIndex ? true : false, (getItem(k)).nickname, getItem(k).expanded, graphics);
                        j -= rowHeight;
                    }
                    else if (getItem(k).kind == 1){
                        Buddy c = (Buddy) getItem(k);

                        serviceName = "mig33";

                        if (c.mig33Info == null || c.mig33Status == 99){
                            if (c.msnInfo != null && c.msnStatus != 99)
                                serviceName = "MSN";
                            else if (c.yahooInfo != null && c.yahooStatus != 99)
                                serviceName = "Yahoo!";
                            else if (c.googleInfo != null && c.googleStatus != 99)
                                serviceName = "Google Talk";
                            else if (c.aimInfo != null && c.aimStatus != 99)
                                serviceName = "AIM";
                            else if (c.mig33Info == null){
                                if (c.msnInfo != null)
                                    serviceName = "MSN";
                                else if (c.yahooInfo != null)
                                    serviceName = "Yahoo!";
                                else if (c.googleInfo != null)
                                    serviceName = "Google Talk";
                                else if (c.aimInfo != null)
                                    serviceName = "AIM";
                            }
                        }

                        if (c.collapsed == 0){
                            drawChatItem(originX, originY + j - rowHeight, k == selectedIndex ? true : false, c.label, c.status, graphics, serviceName);
                            j -= rowHeight;
                        }
                    }
                    else{
                        drawHeader(originX, originY + j - rowHeight, k == selectedIndex ? true : false, getItem(k).kind, graphics);
                        j -= rowHeight;
                    }
                    k--;
                }

                // The up arrow shows when the rows reached the top of the area.
                if (j <= 0)
                    AppState.drawUpArrow(graphics, originX + listWidth - 6, originY + 2);

                // The down arrow shows whenever entries follow lastVisible, except when
                // lastVisible is not a chat entry, has its expanded flag set and has childCount
                // entries that end the list, and the next entry is not a contact.
                if (lastVisible + 1 <= items.size() - 1){
                    if (getItem(lastVisible + 1).kind == 0)
                        AppState.drawDownArrow(graphics, originX + listWidth - 6, originY + listHeight - 6);
                    else if ((getItem(lastVisible)).kind == 1)
                        AppState.drawDownArrow(graphics, originX + listWidth - 6, originY + listHeight - 6);
                    else if (getItem(lastVisible).expanded == false)
                        AppState.drawDownArrow(graphics, originX + listWidth - 6, originY + listHeight - 6);
                    else if (getItem(lastVisible).childCount + lastVisible != items.size() - 1)
                        AppState.drawDownArrow(graphics, originX + listWidth - 6, originY + listHeight - 6);
                }
            }
        }
    }

    /**
     * Draws a header row: kind 3 reads Chat Rooms, and any other kind reads Mail with the unread
     * count. The label is cut to fit after the icon and boxed when selected. The icon is emoticon
     * 40 for Chat Rooms, 38 when mail is unread and 39 otherwise.
     */
    private static void drawHeader(int x, int y, boolean selected, int flags, Graphics graphics){
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));

        truncatedLabel = AppState.fitText(flags == 3 ? "Chat Rooms" : "Mail (" + AppState.unreadCount + ")", listWidth - 2 * iconGap - iconWidth - 4, graphics);

        // The highlight box is as wide as the cut label plus 3 px and sits one pixel inside the
        // row at top and bottom.
        if (selected){
            graphics.setColor(242, 245, 251);
            graphics.fillRect((x + 2 * iconGap + iconWidth), y + 1, graphics.getFont().stringWidth(truncatedLabel) + 3, rowHeight - 2);
            graphics.setColor(51, 85, 153);
            graphics.drawRect((x + 2 * iconGap + iconWidth), y + 1, graphics.getFont().stringWidth(truncatedLabel) + 3, rowHeight - 2);
        }

        graphics.setColor(0, 0, 0);

        // The text is centred vertically in the row using the measured line height.
        graphics.drawString(truncatedLabel, x + 2 * iconGap + iconWidth + 2, y + rowHeight / 2 - AppState.measureTextLineHeight(graphics) / 2, Graphics.LEFT | Graphics.TOP);

        graphics.drawRGB(AppState.loadEmoticonPixels(flags == 3 ? 40 : AppState.unreadCount > 0 ? 38 : 39), 0, 12, x + iconGap, y + rowHeight / 2 - 6, 12, 12, true);
    }

    /**
     * Draws a contact row with the same layout as a header. The label space keeps 10 px extra for
     * a non-null label and 4 px for null, and the icon is emoticon 5 when expanded is set, else 4.
     */
    private static void drawContact(int x, int y, boolean selected, String label, boolean expanded, Graphics graphics){
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));

        truncatedLabel = AppState.fitText(label, listWidth - 2 * iconGap - iconWidth - (label == null ? 4 : 10), graphics);

        if (selected){
            graphics.setColor(242, 245, 251);
            graphics.fillRect((x + 2 * iconGap + iconWidth), y + 1, graphics.getFont().stringWidth(truncatedLabel) + 3, rowHeight - 2);
            graphics.setColor(51, 85, 153);
            graphics.drawRect((x + 2 * iconGap + iconWidth), y + 1, graphics.getFont().stringWidth(truncatedLabel) + 3, rowHeight - 2);
        }

        graphics.setColor(51, 85, 153);

        graphics.drawString(truncatedLabel, x + 2 * iconGap + iconWidth + 2, y + rowHeight / 2 - AppState.measureTextLineHeight(graphics) / 2, Graphics.LEFT | Graphics.TOP);

        graphics.drawRGB(expanded ? AppState.loadEmoticonPixels(5) : AppState.loadEmoticonPixels(4), 0, 12, x + iconGap, y + rowHeight / 2 - 6, 12, 12, true);
    }

    /**
     * Draws a chat row indented further than a contact, with an icon chosen from the service name
     * and the presence status.
     */
    private static void drawChatItem(int x, int y, boolean selected, String label, int flags, Graphics graphics, String serviceName){
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));

        truncatedLabel = AppState.fitText(label, listWidth - iconWidth - 3 * itemGap - 10, graphics);

        if (selected){
            graphics.setColor(242, 245, 251);
            graphics.fillRect((x + 3 * itemGap + iconWidth), y + 1, graphics.getFont().stringWidth(truncatedLabel) + 3, rowHeight - 2);
            graphics.setColor(51, 85, 153);
            graphics.drawRect((x + 3 * itemGap + iconWidth), y + 1, graphics.getFont().stringWidth(truncatedLabel) + 3, rowHeight - 2);
        }

        // base icon per service, offset by the presence status
        if (serviceName.equals("mig33"))
            iconIndex = 8;
        else if (serviceName.equals("MSN"))
            iconIndex = 12;
        else if (serviceName.equals("Yahoo!"))
            iconIndex = 20;
        else if (serviceName.equals("AIM"))
            iconIndex = 24;
        else if (serviceName.equals("Google Talk"))
            iconIndex = 16;

        // Status 4 adds 1, 3 adds 2 and 99 adds 3; any other status keeps the base. Example:
        // Yahoo! with status 99 gives 20 + 3 = 23.
        if (flags == 4)
            iconIndex++;
        else if (flags == 3)
            iconIndex += 2;
        else if (flags == 99)
            iconIndex += 3;

        // The icon is drawn at 2 × itemGap, and the label starts after it at 3 × itemGap +
        // iconWidth + 2.
        graphics.drawRGB(AppState.loadEmoticonPixels(iconIndex), 0, 12, x + 2 * itemGap, y + rowHeight / 2 - 6, 12, 12, true);

        graphics.setColor(0, 0, 0);

        graphics.drawString(truncatedLabel, x + 3 * itemGap + iconWidth + 2, y + rowHeight / 2 - AppState.measureTextLineHeight(graphics) / 2, Graphics.LEFT | Graphics.TOP);
    }
}
