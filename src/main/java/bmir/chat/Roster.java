package bmir.chat;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.chat.com.projectgoth.Roshan.MessengerCanvas;

public final class Roster

{
    //Core members
    private MessengerCanvas canvas;
 
    //Presentation members
    //This member holds the item height
    private static int itemHeight;
    //This member holds the padding
    private static int padding = 2;
    //This member holds the indent.
    private static int indent = 3;
    //Calculate list height
    private static int listHeight = MessengerCanvas.contentHeight - 2 * padding;
    //Calculate list width
    private static int listWidth = MessengerCanvas.screenWidth - 2 * padding;
    //Icon gap
    private static int iconGap = 4;
    //Tracks last visible index
    private int lastVisible = 0;
    //Tracks first visible index
    private static int firstVisible = 0;
    //Scroll direction
    private static int scrollDirection = 0;   
    //This member holds the label offset
    private static int labelOffset = 12;
    //Boolean that tracks if the buddylist needs to be repainted
    private static boolean repaintPending = false;
    //This contains a list of all the buddylist items
    private static Vector items;
    //Tracks selected item index
    private static int selectedIndex;
    //Holds the default network name
    private String defaultNetworkName = "mig33";
    //The active item during an update
    private static Buddy activeItem = null;
    //Holds the list built by getContacts()
    private static Vector contactList = null;
    //Holds the temporary label text
    private static String labelText = null;
    //Holds the network icon index (used by drawItemWithIcon())
    private static int iconIndex = 0;
    //Drawing helper
    private int listX = 0;
    //Drawing helper
    private int listY = 0;

    //Constructor with MessengerCanvas parameter
    public Roster(MessengerCanvas canvas)
    {
        //Set canvas
        this.canvas = canvas;
        //Create contact list
        items = new Vector();
        //Reset index
        selectedIndex = 0;
        //Calculate item height in pixels
        itemHeight = this.canvas.fontHeight + 6;
        //If the item height is less then the label offset...
        if (itemHeight < labelOffset + 1)
        {
            //Set the item height to one pixel bigger
            itemHeight = labelOffset + 1;
        }
        //Add the first fixed entry to the list
        items.addElement(new Buddy());
        //If mail url has been set...
        if (MessengerCanvas.mailUrl != null)
        {
            //Add mail
            items.addElement(new Buddy((byte) 0));
        }
    }
    
    //Boolean that tracks if the buddylist needs to be repainted
    public static void setRepaintPending(boolean newRepaintPending)
    {
        //Set the value
        repaintPending = newRepaintPending;
    }

    //Returns the number of items in the contact list
    public static int getItemCount()
    {
        //Return the size of the contact list
        return items.size();
    }

    //Scroll the roster page up
    public final void scrollPageUp()
    {
        //Prevent concurrent modifications
        synchronized (items)
        {
            //This member holds the current index
            int index = items.size() - 1;

            //If the last list index is a hidden contact so it doesn't get selected
            if (getItem(index).category == 1 &&
                    getItem(index).flags == 1)
            {
                //Walk back the list until you find something that isn't a contact
                do
                {
                    //Decrement index
                    --index;
                } while (getItem(index).category == 1);
            }

            //Save new last visible index
            lastVisible = index;
            //Keep selector on the current item
            selectedIndex = index;

            //Calculate how many items can fit on the screen
            //This member holds the list height
            int inverseListHeight = listHeight;
            //Walk back the list while we have stuff to page through
            while (inverseListHeight >= 0 && index >= 0)
            {
                //If the item is a hidden contact...
                if (getItem(index).category == 1 &&
                        getItem(index).flags == 1)
                {
                    //Walk back the list until you find something that isn't a contact
                    do
                    {
                        //Decrement index
                        --index;
                    } while (getItem(index).category == 1);
                }

                //Track list height
                inverseListHeight -= itemHeight;
                //Decrement index
                --index;
            }

            //Set the first visible index
            firstVisible = index + 1;
        }

        //Repaint the roster
        ((Canvas) canvas).repaint();
    }

    //Scroll the roster page down
    public final void scrollPageDown()
    {
        //Prevent concurrent modifications
        synchronized (items)
        {
            //If the user isn't on the last visible item...
            if (selectedIndex != lastVisible)
            {
                //Move the selected item to the last visible
                selectedIndex = lastVisible;
            }
            else
            {
                //Page down
                //Set the first visible index to the last visible
                firstVisible = lastVisible;
                //This member holds the list height
                int listHeight = 0;
                //This member holds the loop temp
                int index = lastVisible;
                //Walk to the end of the list while we have stuff to page through
                while (listHeight < Roster.listHeight &&
                        index <= items.size() - 1)
                {
                    //If this is a group and it's expanded...
                    if (getItem(index).category == 0 &&
                            getItem(index).enabled)
                    {
                        //Advance the loop by the depth of the group
                        index += getItem(index).depth;
                    }

                    //Increase the list height
                    listHeight += itemHeight;
                    //Increment index
                    index++;
                }

                //If you reached the end of the list...
                if (listHeight < Roster.listHeight)
                {
                    //Page back up
                    scrollPageUp();
                }
                else
                {
                    //Save new last visible index
                    lastVisible = index - 1;
                    //Move the selected item to the last visible
                    selectedIndex = index - 1;
                }
            }
        }

        //Repaint the buddylist
        ((Canvas) canvas).repaint();
    }

    //Moves the selection pointer to the top of the contact list
    public final void scrollToTop()
    {
        //Prevent concurrent modifications
        synchronized (items)
        {
            //Move the first visible to the first item
            firstVisible = 0;
            //Move the selected item to the first visible
            selectedIndex = firstVisible;
            //Update the last visible
            updateLastVisible(firstVisible);
        }

        //Repaint the buddylist
        ((Canvas) canvas).repaint();
    }

    //Moves the roster selection up a page
    public final void moveUpPage()
    {
        //Prevent concurrent modifications
        synchronized (items)
        {
            //If the user isn't on the first visible item...
            if (selectedIndex != firstVisible)
            {
                //Move the selected item to the first visible
                selectedIndex = firstVisible;
            }
            else
            {
                //Page back up
                //Set the last visible index to the first visible
                lastVisible = firstVisible;
                //This member holds the list height
                int listHeight = Roster.listHeight;
                //This member holds the loop temp
                int index = firstVisible;
                //Walk to the top of the list while we have stuff to page through
                while (listHeight >= 0 && (index >= 0))
                {
                    //If the item isn't a hidden contact...
                    if (!(getItem(index).category == 1 &&
                            getItem(index).flags == 1))
                    {
                        //Decrease the list height
                        listHeight -= itemHeight;
                    }

                    //Decrement the loop counter
                    --index;
                }

                //If you reached the top of the buddylist...
                if (listHeight >= 0)
                {
                    //Move to the top of the list
                    scrollToTop();
                }
                else
                {
                    //Set the first visible index
                    firstVisible = index + 1;
                    //Select the first visible item as well
                    selectedIndex = index + 1;
                }
            }
        }

        //Repaint the buddylist after any scroll
        ((Canvas) canvas).repaint();
    }

    //Moves the roster selection down
    public final void moveDown()
    {
        //Prevent threading issues
        synchronized (items)
        {
            //If the user is on the last visible item or just past it...
            if (selectedIndex >= lastVisible)
            {
                //If you are at the end of the buddylist...
                if (nextSelectable(lastVisible) == lastVisible)
                {
                    //Scroll to the top
                    scrollToTop();

                    //Exit
                    return;
                }
                else
                {
                    //Advance the first visible index
                    firstVisible = nextSelectable(firstVisible);
                }
            }

            //Advance the selected index
            selectedIndex = nextSelectable(selectedIndex);
            //Update the buddylist
            updateLastVisible(firstVisible);
        }
    }

    //Moves the roster selection up
    public final void moveUp()
    {
        //Prevent threading issues
        synchronized (items)
        {
            //If there is stuff to scroll up...
            if (selectedIndex > 0)
            {
                //If you are on the first visible...
                if (selectedIndex == firstVisible)
                {
                    //Move the first visible up
                    firstVisible = prevSelectable(firstVisible);
                    //Move the selected index to the first visible
                    selectedIndex = firstVisible;
                    //Repaint on next paint()
                    repaintPending = true;
                }
                else
                {
                    //Move the selected index up
                    selectedIndex = prevSelectable(selectedIndex);
                }

                //Update the buddylist using the first visible index
                updateLastVisible(firstVisible);
            }
            else
            {
                //Page back up
                scrollPageUp();
            }
        }

        //Repaint the buddylist after any scroll up
        ((Canvas) canvas).repaint();
    }

    //Returns the previous index that isn't hidden
    private int prevSelectable(int index)
    {
        //Prevent threading issues
        synchronized (items)
        {
            //If the current index is past the end obviously
            if (index > items.size() - 1)
            {
                //Return the index decremented
                return index - 1;
            }

            //If the previous item is a contact...
            if (getItem(index - 1).category == 1)
            {
                //Skip back over hidden contacts
                while (getItem(index - 1).category == 1 &&
                        getItem(index - 1).flags == 1)
                {
                    //Decrement index
                    --index;
                }
            }
            else if (getItem(index).category == 3)
            {
                //Nothing selectable goes before this entry
                return index;
            }

            //Return the previous index
            return index - 1;
        }
    }

    //Returns the next index that isn't hidden
    private int nextSelectable(int index)
    {
        //Prevent threading issues
        synchronized (items)
        {
            //If the current index is past the end
            if (index + 1 > items.size() - 1)
            {
                //Return the last index
                return index;
            }

            //Save this index
            int temp = index;

            //If the next item is a contact...
            if (getItem(index + 1).category == 1)
            {
                //Go forward until you find one that isn't hidden...
                while (index + 1 <= items.size() - 1 &&
                        getItem(index + 1).category == 1 &&
                        getItem(index + 1).flags == 1)
                {
                    //Increment the index
                    ++index;
                }
            }

            //If at this point the next index is past the end of the buddylist...
            if (index + 1 > items.size() - 1)
            {
                //Return the saved index
                return temp;
            }

            //Return the next index
            return index + 1;
        }
    }

    //Resolves an index that can't be hidden
    private int resolveLastIndex(int index)
    {        
        //Prevent threading issues
        synchronized (items)
        {
            //If the current selection is at the very end of the buddylist...
            if (index >= items.size() - 1)
            {
                //Go to the previous selectable index
                index = prevSelectable(index);
            }

            //Return the index
            return index;
        }
    }

    //Removes the specified item from the contact list.
    public final boolean removeItem(Buddy object)
    {
        //Protect against simultaneous access
        synchronized (items)
        {
            //Attempt to find the object in the contact list
            int objectIndex = indexOf(object);

            //If the object was found in the list...
            if (objectIndex != -1)
            {
                //If this is a contact...
                if (object.category == 1)
                {
                    //Decrement the child count of its group
                    getItem(indexOf(new Buddy("", object.width, false, 0))).adjustDepth(1, 1);
                }
                
                //Remove the item from the contact list
                items.removeElementAt(objectIndex);

                //If this update occurs ahead of the current selection...
                if ((objectIndex < firstVisible) ||
                    (objectIndex == firstVisible && (objectIndex == items.size())))
                {
                    //Move the first visible up
                    firstVisible = prevSelectable(firstVisible);
                }

                //If this update occurs ahead of the current selection...
                if ((objectIndex < selectedIndex) ||
                    (objectIndex == firstVisible && (objectIndex == items.size())))
                {
                    //Move the selected item up one
                    selectedIndex = prevSelectable(selectedIndex);
                }

                //Keep the selected index off the very end of the list
                selectedIndex = resolveLastIndex(selectedIndex);

                //Update the last visible index
                updateLastVisible(firstVisible);

                //Item was removed
                return true;
            }

            //Item wasn't removed
            return false;
        }
    }

    //Inserts a new item into the buddylist in alphabetical order.
    public final void insertItem(Buddy object, boolean active, boolean expanded)
    {
        //Protect against simultaneous access
        synchronized (items)
        {
            //This member holds the current insert index
            int index = 0;

            //If dealing with a group...
            if (object.category == 0)
            {
                //Find an index to insert the group by name
                while (index < items.size() &&
                        (getItem(index).category != 0 ||
                        getItem(index).name.toLowerCase().compareTo(object.name.toLowerCase()) < 0))
                {
                    //Look for an insert index
                    index++;
                }
            }
            else if (object.category == 1)
            {
                //Loop through the list looking for the contact's group
                while (index < items.size())
                {
                    //If you found the correct group to add it to...
                    if (getItem(index).category == 0 &&
                            getItem(index).width == object.width)
                    {
                        //Update the child count
                        getItem(index).adjustDepth(0, 1);

                        //If category is collapsed...
                        if (!expanded)
                        {
                            //Collapse the category
                            getItem(index).enabled = false;
                        }

                        //If the category has no other children...
                        if (getItem(index).depth == 1)
                        {
                            //Add the item as the first child
                            index++;
                            // The depth was raised just above, so a depth of 1 here means this
                            // contact is the group's only child. It goes directly under the group
                            // row, and the sorting walk below is not needed.
                            break;
                        }

                        //Move to the first child
                        index++;

                        //If the category is collapsed...
                        if (!expanded)
                        {
                            //Mark all the children as disabled
                            markChildren(0, index);
                        }

                        //If the child being inserted isn't a special...
                        if (object.kind != 99)
                        {
                            //Walk past the non-special children until you
                            //find an insert index or the next non-contact
                            while (index <= items.size() - 1 &&
                                    getItem(index).category == 1 &&
                                    getItem(index).kind != 99 &&
                                    getItem(index).title.toLowerCase().compareTo(object.title.toLowerCase()) < 0)
                            {
                                //Walk past the children
                                index++;
                            }

                            //Check to see if this item is already in the list
                            if (index <= items.size() - 1 &&
                                    getItem(index).category == 1 &&
                                    getItem(index).kind != 99 &&
                                    getItem(index).index == object.index)
                            {
                                //Remove this item from the list so it can be moved
                                items.removeElementAt(index);
                            }
                        }
                        else
                        {
                            //Walk past the children until you
                            //find a special or the next non-contact
                            while (index <= items.size() - 1 &&
                                    getItem(index).category == 1 &&
                                    getItem(index).kind != 99)
                            {
                                //Walk past the children
                                ++index;
                            }

                            //Walk past the specials until you
                            //find an insert index or the next non-contact
                            while (index <= items.size() - 1 &&
                                    getItem(index).category == 1 &&
                                    getItem(index).title.toLowerCase().compareTo(object.title.toLowerCase()) < 0)
                            {
                                //Walk past the specials
                                index++;
                            }

                            //Check to see if this item is already in the list
                            if (index <= items.size() - 1 &&
                                    getItem(index).category == 1 &&
                                    getItem(index).index == object.index)
                            {
                                //Remove this item from the list so it can be moved
                                items.removeElementAt(index);
                            }
                        }

                        // The matching group has been handled, so the loop stops with index on the
                        // chosen slot. If no group has this contact's width, the loop instead runs
                        // to items.size() and the contact is appended after every other row.
                        break;
                    }

                    //Move to the next item
                    ++index;
                }
            }

            //Add the new item at the list index
            items.insertElementAt(object, index);

            //If the new item shouldn't take the selection...
            if (!active)
            {
                //If this update occurs ahead of the current selection...
                if (index <= firstVisible)
                {
                    //Move the first visible down
                    firstVisible = nextSelectable(firstVisible);
                }

                //If this update occurs ahead of the current selection...
                if (index <= selectedIndex)
                {
                    //Move the selected item down one
                    selectedIndex = nextSelectable(selectedIndex);
                }

                //Update the buddylist
                updateLastVisible(firstVisible);

                //If the selection fell below the last visible item...
                if (lastVisible < selectedIndex)
                {
                    //Advance the first visible index
                    firstVisible = nextSelectable(firstVisible);
                    //Update the buddylist
                    updateLastVisible(firstVisible);
                }
            }
            else
            {
                //Keep selector on the inserted item
                firstVisible = index;
                // The inserted row becomes both the top row and the selection, so it is drawn
                // first even if it landed far below the old view.
                selectedIndex = index;
                updateLastVisible(firstVisible);
                // Forces paint() to draw downward from the new firstVisible rather than reuse the
                // previous scroll direction.
                repaintPending = true;
            }
        }
    }

    //Select an index
    public final void setSelectedIndex(int index)
    {
        //Protect against simultaneous access
        synchronized (items)
        {
            //Set both indexes to the known active item
            firstVisible = index;
            // The index is taken as given and must be a valid position, because updateLastVisible
            // starts reading items from it. The selected row becomes the top row.
            selectedIndex = index;
            //Update the last visible index
            updateLastVisible(firstVisible);
            //Force repaint
            repaintPending = true;
        }
    }

    //Updates the last visible index
    private boolean updateLastVisible(int consider)
    {
        //Prevent threading issues
        synchronized (items)
        {
            //This member holds the loop temp
            int index = consider;
            // A local copy, so the shared listHeight stays fixed while the remaining space is
            // counted down.
            int inverseListHeight = listHeight;

            // Spends the list height one row at a time from consider. The row that drives the
            // budget to zero or below still counts as visible, so a partly shown row can be
            // lastVisible. With listHeight 96, itemHeight 20 and no groups, the budget goes 96,
            // 76, 56, 36, 16, -4. That is five rows, so lastVisible = consider + 4, and the fifth
            // row shows only 16 of its 20 pixels.
            while (inverseListHeight > 0 && index <= items.size() - 1)
            {
                // A group with enabled set and a nonzero depth takes one row here and its child
                // rows are stepped over. paint() steps over them the same way when drawing
                // downward, so the two agree on which index ends the screen.
                if (getItem(index).category == 0 &&
                        getItem(index).depth > 0 &&
                        getItem(index).enabled)
                {
                    //If the group's last child is the last item...
                    if (index + getItem(index).depth == items.size() - 1)
                    {
                        // When this group's children run exactly to the end of the list, only the
                        // group row is charged and the walk ends, so lastVisible becomes the group
                        // itself. For a group at 5 with depth 3 in a list whose last index is 8,
                        // lastVisible is 5.
                        inverseListHeight -= itemHeight;
                        ++index;
                        break;
                    }

                    // Children are stepped over only if another row still fits after the group.
                    // Otherwise index stays on the group, the charge below drops the budget to
                    // zero or less, and lastVisible lands on the group rather than on its last
                    // child.
                    if (inverseListHeight - itemHeight > 0)
                    {
                        // index now points at the group's last child; the increment below moves
                        // past it to whatever follows the group.
                        index += getItem(index).depth;
                    }
                }

                // Every visited row costs exactly itemHeight, including a group whose children
                // were skipped.
                inverseListHeight -= itemHeight;
                ++index;
            }

            //Set the last visible index
            lastVisible = index - 1;

            //If there is space left below the last item, request a repaint
            if (inverseListHeight > 0)
            {
                // Budget left over means the list ended before the screen filled, so paint() is
                // told to draw downward from firstVisible instead of reusing the last direction.
                repaintPending = true;
                return true;
            }

            // Reached only when the rows filled the screen; lastVisible is then the last row that
            // is at least partly on it.
            return false;
        }
    }

    //Renames the selected group
    public final void renameItem(String title)
    {
        //Protect against simultaneous access
        synchronized (items)
        {
            //Step 1: set the new name
            canvas.selectedGroup.setProperty(55, title);
            //Step 2: find the group
            int groupIndex = indexOf(canvas.selectedGroup);
            //Step 3: save children
            Vector children = new Vector();

            //If this group has children...
            if (canvas.selectedGroup.depth > 0)
            {
                // Children sit at groupIndex + 1 through groupIndex + depth and are saved before
                // anything moves. They are then removed from the last one back to the first, so
                // each removal leaves the lower positions that getItem(x) still reads unchanged.
                // The name was already changed above, but the group is still found because indexOf
                // matches groups by width, not by name.
                for (int x = groupIndex + 1; x <= groupIndex + canvas.selectedGroup.depth; x++)
                {
                    //Save the child
                    children.addElement(getItem(x));
                }

                //Remove the children
                for (int x = groupIndex + canvas.selectedGroup.depth; x > groupIndex; x--)
                {
                    //Remove the child
                    removeItem(getItem(x));
                }
            }

            //Remove the old group
            removeItem(canvas.selectedGroup);
            //Step 4: insert updated selectedGroup
            insertItem(canvas.selectedGroup, true, canvas.selectedGroup.enabled);

            //Step 5: insert saved children
            for (int x = 0; x < children.size(); x++)
            {
                // The group was re-inserted first, so each child finds it again by width. Each
                // child is re-sorted by title, so the saved order does not matter. Passing active
                // as true moves the selection onto each child in turn, and the setSelectedIndex
                // call below puts it back on the group.
                insertItem((Buddy) children.elementAt(x), true, canvas.selectedGroup.enabled);
            }

            //Select the selected group
            setSelectedIndex(indexOf(canvas.selectedGroup));
        }
    }
    
    //Updates the status for a given contact
    public final void updateStatus(int contactWidth, int cookie,
            int networkType, int contactStatus, int descriptionType,
            int description)
    {
        //Protect against simultaneous access
        synchronized (items)
        {
            //Reset active item pointer
            activeItem = null;

            //Loop through the display list looking for the contact
            for (int x = 0; x < items.size(); x++)
            {
                //If it is the contact...
                if (getItem(x).category == 1 &&
                        getItem(x).index == contactWidth)
                {
                    //Set active item
                    activeItem = getItem(x);

                    //If cookie is provided...
                    if (cookie != -1)
                    {
                        //Update the values because data has been passed
                        activeItem.setProperty(58, "" + cookie);
                    }

                    //If networkType is provided...
                    if (networkType != -1)
                    {
                        //Update the values because data has been passed
                        activeItem.setProperty(60, "" + networkType);
                    }

                    //If contactStatus is provided...
                    if (contactStatus != -1)
                    {
                        //Update the values because data has been passed
                        activeItem.setProperty(76, "" + contactStatus);
                    }

                    //If descriptionType is provided...
                    if (descriptionType != -1)
                    {
                        //Update the values because data has been passed
                        activeItem.setProperty(78, "" + descriptionType);
                    }

                    //If description is provided...
                    if (description != -1)
                    {
                        //Update the values because data has been passed
                        activeItem.setProperty(80, "" + description);
                    }

                    //Step 1: pick the status to show
                    byte kindOffset = 99;

                    //Prefer a network with a known status...
                    if (activeItem.hint != null && activeItem.align != 99)
                    {
                        //Use the offset
                        kindOffset = activeItem.align;
                    }
                    else if (activeItem.url != null && activeItem.style != 99)
                    {
                        //Use the offset
                        kindOffset = activeItem.style;
                    }
                    else if (activeItem.text != null && activeItem.weight != 99)
                    {
                        //Use the offset
                        kindOffset = activeItem.weight;
                    }
                    else if (activeItem.extra != null && activeItem.border != 99)
                    {
                        //Use the offset
                        kindOffset = activeItem.border;
                    }
                    else if (activeItem.author != null && activeItem.spacing != 99)
                    {
                        //Use the offset
                        kindOffset = activeItem.spacing;
                    }
                    //...otherwise any network that is present
                    else if (activeItem.hint != null)
                    {
                        //Use the offset
                        kindOffset = activeItem.align;
                    }
                    else if (activeItem.url != null)
                    {
                        //Use the offset
                        kindOffset = activeItem.style;
                    }
                    else if (activeItem.text != null)
                    {
                        //Use the offset
                        kindOffset = activeItem.weight;
                    }
                    else if (activeItem.extra != null)
                    {
                        //Use the offset
                        kindOffset = activeItem.border;
                    }
                    else if (activeItem.author != null)
                    {
                        //Use the offset
                        kindOffset = activeItem.spacing;
                    }

                    //Notify the canvas of the contact's status
                    canvas.scrollContacts(contactWidth, kindOffset);

                    //Save status into contact
                    activeItem.setProperty(69, "" + kindOffset);

                    //Step 2: determine working selected index
                    boolean isActiveItemSelected = false;

                    //If this item was selected...
                    if (x == selectedIndex)
                    {
                        //This item is selected
                        isActiveItemSelected = true;
                    }
                    
                    //If we got an offline status it means they went offline...
                    if (activeItem.caption == null && activeItem.hint == null && 
                        kindOffset == 99 && (activeItem.url != null || 
                        activeItem.text != null || activeItem.author != null ||
                        activeItem.extra != null) && !MessengerCanvas.showOffline)
                    {
                        //Remove the contact from the buddylist
                        removeItem(getItem(x));
                    }
                    else
                    {
                        //Remove item from buddylist always
                        removeItem(getItem(x));
                        //Re-insert contact at correct index
                        insertItem(activeItem, isActiveItemSelected,
                                (activeItem.flags == 1));
                    }

                    //Break out of the loop
                    break;
                }
            }
        }
    }
        
    //Remove all items from the buddylist
    public static void resetItems()
    {
        //Prevent threading issues
        synchronized (items)
        {
            //Remove all the items... GC will unref the objects
            items.removeAllElements();
            //Add the first fixed entry to the list
            items.addElement(new Buddy());
            //If mail url has been set...
            if (MessengerCanvas.mailUrl != null)
            {
                //Add mail
                items.addElement(new Buddy((byte) 0));
            }
        }
    }
    
    //Marks all the children of a category
    private void markChildren(int enable, int index)
    {
        // The do-while marks the row at index before testing anything, so index must be a valid
        // position. The walk stops at the first non-contact row, which is the end of this group's
        // child run, or at the end of the list.
        synchronized (items)
        {
            //Walk the contacts that follow until the next non-contact
            do
            {
                //Mark the child
                getItem(index).setProperty(70, "" + enable);
                //Increment index
                ++index;
            } while (index <= items.size() - 1 &&
                    getItem(index).category == 1);
        }
    }
    
    //Clears the presence of the given network from the contacts and re-sorts them
    public final void refreshByType(int grouping)
    {
        //Protect against simultaneous access
        synchronized (items)
        {
            //This list holds the affected contacts
            Vector alternateItems = new Vector();
            //This member holds the loop temp
            int loop = 0;

            //Collect the contacts present on the network
            for (loop = 0; loop < items.size(); loop++)
            {
                //If this item is a contact...
                if (getItem(loop).category == 1)
                {
                    // grouping picks the field that marks presence on one network: 1 reads url, 2
                    // text, 3 author, 4 extra. Any other value collects nothing, and the rest of
                    // the method then only resets the scroll position. Matches are collected first
                    // because the loop further down removes and re-inserts rows, which would shift
                    // positions under a loop over items itself.
                    if (grouping == 1 &&
                            getItem(loop).url != null)
                    {
                        //Add item to the affected items
                        alternateItems.addElement(getItem(loop));
                    }
                    else if (grouping == 2 &&
                            getItem(loop).text != null)
                    {
                        //Add item to the affected items
                        alternateItems.addElement(getItem(loop));
                    }
                    else if (grouping == 3 &&
                            getItem(loop).author != null)
                    {
                        //Add item to the affected items
                        alternateItems.addElement(getItem(loop));
                    }
                    else if (grouping == 4 &&
                            getItem(loop).extra != null)
                    {
                        //Add item to the affected items
                        alternateItems.addElement(getItem(loop));
                    }
                }
            }

            //This member holds whether the contact should be removed
            boolean hideMe = false;
            //This member holds the property to set
            int type = 0;

            //For each affected item...
            for (loop = 0; loop < alternateItems.size(); loop++)
            {
                //Get the affected item
                Buddy item = (Buddy) alternateItems.elementAt(loop);

                //Force not to hide
                hideMe = false;

                // type keeps its initial 0 only when grouping is outside 1 to 4, and in that case
                // alternateItems is empty and this body never runs.
                if (grouping == 1)
                {
                    // The same property updateStatus writes from networkType.
                    type = 60;

                    //If no other network is present...
                    if (item.author == null &&
                        item.text == null && item.extra == null)
                    {
                        //Hide it
                        hideMe = true;
                    }
                }
                else if (grouping == 2)
                {
                    // The same property updateStatus writes from contactStatus. The test below
                    // hides the contact only when none of the other three network fields is set.
                    type = 76;

                    if (item.author == null &&
                        item.url == null && item.extra == null)
                    {
                        //Hide it
                        hideMe = true;
                    }
                }
                else if (grouping == 3)
                {
                    // The same property updateStatus writes from descriptionType.
                    type = 78;

                    if (item.text == null &&
                        item.url == null && item.extra == null)
                    {
                        //Hide it
                        hideMe = true;
                    }
                }
                else if (grouping == 4)
                {
                    // The same property updateStatus writes from description.
                    type = 80;

                    if (item.text == null &&
                        item.url == null && item.author == null)
                    {
                        //Hide it
                        hideMe = true;
                    }
                }

                //Clear the network's status
                item.setProperty(type, "99");

                //If nothing else keeps this contact in the list...
                if (item.hint == null && item.caption == null && hideMe)
                {
                    //Remove the contact
                    removeItem(item);
                }
                else
                {
                    //Remove this item from the list so it can be moved
                    removeItem(item);
                    //Reset the status to 99
                    item.setProperty(69, "" + 99);

                    // These checks run in sequence and each match overwrites property 69, so when
                    // several apply the last one wins. With hint and text both set and kind 99,
                    // property 69 ends up holding weight. If kind is not 99 when those later
                    // checks are reached, only the hint check can apply.
                    if (item.hint != null)
                    {
                        //Use offset
                        item.setProperty(69, "" + (item.align));
                    }

                    // kind is read as it stands after the setProperty calls just before it.
                    if (item.url != null && item.kind == 99)
                    {
                        //Use offset
                        item.setProperty(69, "" + (item.style));
                    }

                    if (item.text != null && item.kind == 99)
                    {
                        //Use offset
                        item.setProperty(69, "" + (item.weight));
                    }

                    if (item.extra != null && item.kind == 99)
                    {
                        //Use offset
                        item.setProperty(69, "" + (item.border));
                    }

                    if (item.author != null && item.kind == 99)
                    {
                        //Use offset
                        item.setProperty(69, "" + (item.spacing));
                    }

                    //Add item again so it can sort
                    insertItem(item, false,
                            (item.flags == 1));
                }
            }

            //Scroll the bar
            selectedIndex = 0;
            // Re-insertion can move every affected contact, so the view and selection go back to
            // the top instead of tracking old positions.
            firstVisible = 0;
            //Update the last visible index
            updateLastVisible(0);
        }
    }
    
    //Finds the specified contact index by its index field
    public final int findItemIndex(int cookie)
    {
        //Protect against modifications
        synchronized (items)
        {
            //Loop through the list looking for the contact
            for (int loop = 0; loop < items.size(); loop++)
            {
                //If this item is what we are looking for...
                if (getItem(loop).category == 1 &&
                        getItem(loop).index == cookie)
                {
                    // Matches a contact by its index field in any group and returns the first
                    // match.
                    return loop;
                }
            }

            // -1 means no contact matched; the result must be checked before it is passed to
            // getItem.
            return -1;
        }
    }
    
    //Finds the specified group index
    public final int findContactIndex(int width)
    {
        //Protect against modifications
        synchronized (items)
        {
            //Loop through the list looking for the group
            for (int loop = 0; loop < items.size(); loop++)
            {
                //If this item is what we are looking for...
                if (getItem(loop).category == 0 &&
                        getItem(loop).width == width)
                {
                    // Looks only at category 0 rows and matches on width, returning the first
                    // match.
                    return loop;
                }
            }

            // -1 means no group has this width.
            return -1;
        }
    }

    //Return the index of the requested object
    private int indexOf(Buddy object)
    {
        //Prevent threading issues
        synchronized (items)
        {
            //Loop through our contact list's index
            for (int x = 0; x < items.size(); x++)
            {
                //Only look at groups
                if (getItem(x).category == 0)
                {
                    //If finding a contact...
                    if (object.category == 1)
                    {
                        //If this is the group to look for the contact in...
                        if (getItem(x).width == object.width)
                        {
                            //Now walk forward looking for the object
                            x++;
                            //Walk forward and return child index if you find
                            //one with matching index
                            while (x < items.size() &&
                                    getItem(x).category == 1)
                            {
                                // Only contacts in the child run of the group whose width matches
                                // are searched. A contact whose width matches no group yields -1,
                                // and so does any object whose category is neither 0 nor 1.
                                if (getItem(x).index == object.index)
                                {                                    
                                    return x;
                                }

                                // The run ends at the first non-contact row, which is where this
                                // group's children stop.
                                ++x;
                            }
                        }
                    }
                    else if (object.category == 0)
                    {
                        //If you found the object...
                        if (getItem(x).width == object.width)
                        {
                            //Return the index that you found the object at
                            return x;
                        }
                    }
                }
            }

            //Couldn't find the object
            return -1;
        }
    }

    //Returns the selected item index
    public static int getSelectedIndex()
    {
        //Return the current selection
        return selectedIndex;
    }

    //Returns a list of all groups after the first list item
    public final Vector getContacts()
    {
        //Protect against modifications
        synchronized (items)
        {
            //Create the list
            contactList = new Vector();
            //This member holds the loop temp
            int loop = 0;

            //Collect every group
            for (loop = 1; loop < items.size(); loop++)
            {
                //If this is a group...
                if (getItem(loop).category == 0)
                {
                    //Add it to the list
                    contactList.addElement(getItem(loop));
                }
            }

            //Return the active list
            return contactList;
        }
    }

    //Returns the item at the given index
    public static Buddy getItem(int index)
    {
        //Return the item
        return (Buddy) items.elementAt(index);
    }

    //Sets if this category is expanded or not
    public final void setExpanded(boolean enable, int index)
    {
        //Protect against modifications
        synchronized (this)
        {
            //Step 1: set enabled property of the selected group
            Buddy active = getItem(selectedIndex);
            // The flag is set on the selected row, but children are marked from index + 1. index
            // therefore has to be the selected group's position, and index + 1 must exist because
            // markChildren marks that row before any check.
            active.enabled = enable;
            
            //Step 2: mark children as shown or hidden
            markChildren((enable ? 1 : 0), index + 1);

            //Step 3: update UI
            updateLastVisible(firstVisible);
        }
    }

    //Paints the buddylist
    public final void paint(Graphics g)
    {
        //Protect against simultaneous access
        synchronized (items)
        {
            //Save starting x and y coords for the buddy list controls
            listX = padding;
            // Rows are placed at listY + yStart. With contentTop 30 and padding 2, row 0 starts at
            // y 34 and row 2 at 34 + 2 * itemHeight.
            listY = MessengerCanvas.contentTop + padding + 2;
            //This member holds the draw direction (going down 0 or up 1)
            int direction = 0;
            //Draw background
            g.drawRGB(MessengerCanvas.loadEmoticon(42), 0,
                    MessengerCanvas.backgroundWidth, // scanline stride
                    (listWidth - padding - 4) / 2 - (MessengerCanvas.backgroundWidth / 2) + padding,
                    MessengerCanvas.contentTop + (listHeight / 2) - (MessengerCanvas.backgroundHeight / 2) + padding,
                    MessengerCanvas.backgroundWidth, MessengerCanvas.backgroundHeight, true);
            //If repaint flag is set...
            if (repaintPending)
            {
                //Force repaint
                direction = 0;
                //Set repaint flag to false
                repaintPending = false;
            }
            else if (firstVisible == lastVisible)
            {
                //Only one visible item, draw downwards
                direction = 0;
            }
            else if (selectedIndex == lastVisible)
            {
                //This member holds the list height
                int listHeight = Roster.listHeight;
                //This member holds the index for our list loop
                int index = firstVisible;

                //Measure the height of the displayed items
                while (listHeight > 0 && index <= lastVisible)
                {
                    //If this is an expanded group with children...
                    if (getItem(index).category == 0 &&
                            getItem(index).depth > 0 &&
                            getItem(index).enabled)
                    {
                        //Shift the index by the depth
                        index += getItem(index).depth;
                    }

                    //Decrement the list height
                    listHeight -= itemHeight;
                    //Increment the index we are using for the loop
                    index++;
                }

                //Draw upwards only if the visible items fill the list
                direction = (listHeight > 0) ? 0 : 1;
            }
            else if (selectedIndex == firstVisible)
            {
                //If user is on top item draw downwards
                direction = 0;
            }
            else
            {
                //Reuse last direction
                direction = (scrollDirection == 0) ? 0 : 1;
            }

            //Track scroll direction
            scrollDirection = direction;

            //This member holds the Y coordinate of the drawing
            int yStart = (direction == 0) ? 0 : listHeight - padding - 2;
            //This member holds the index for our list
            int index = (direction == 0) ? firstVisible : lastVisible;

            // Direction 0 draws from firstVisible downward starting at y 0. Direction 1 draws from
            // lastVisible upward starting at listHeight - padding - 2, so the selected last row
            // sits fully at the bottom and any cut-off row ends up at the top. With listHeight 96
            // and padding 2, the upward pass starts at 92 and its first row is drawn at listY + 72
            // when itemHeight is 20.
            if (direction == 0)
            {
                //Loop and draw stuff
                while (yStart < listHeight && index <= items.size() - 1)
                {
                    //If we're drawing a group...
                    if (getItem(index).category == 0)
                    {
                        //Boolean that indicates if the group is expanded
                        boolean enabled = getItem(index).enabled;

                        //Draw the group row
                        drawContactRow(listX, listY + yStart, index == selectedIndex, getItem(index).name, enabled, g);

                        //If this group has children and is collapsed or expanded...
                        if (getItem(index).depth > 0 && enabled)
                        {
                            //Skip the children when they are counted in the depth
                            index += getItem(index).depth;
                        }
                    }
                    else if (getItem(index).category == 1)
                    {
                        //Get the item to draw
                        Buddy activeItem = getItem(index);
                        
                        //Pick the network to show
                        defaultNetworkName = "mig33";

                        //If there's no usable mig33 status...
                        if (activeItem.hint == null ||
                                activeItem.align == 99)
                        {
                            // The label comes from the same field order updateStatus uses for the
                            // stored status. First, a network whose status is not 99, checked in
                            // the order url, text, extra, author. Only when hint is null is any
                            // present network used. If hint is set with align 99 and no other
                            // network has a status, the default label stays.
                            if (activeItem.url != null &&
                                    activeItem.style != 99)
                            {
                                // Each label must equal, character for character, a string
                                // drawItemWithIcon compares with equals(). For an unmatched
                                // string, iconIndex is not reset and keeps the value left by the
                                // previous row, because iconIndex is static.
                                defaultNetworkName = "MSN";
                            }
                            else if (activeItem.text != null &&
                                    activeItem.weight != 99)
                            {
                                // Must match the string tested in drawItemWithIcon exactly.
                                defaultNetworkName = "Yahoo!";
                            }
                            else if (activeItem.extra != null &&
                                    activeItem.border != 99)
                            {
                                // Must match the string tested in drawItemWithIcon exactly.
                                defaultNetworkName = "Google Talk";
                            }
                            else if (activeItem.author != null &&
                                    activeItem.spacing != 99)
                            {
                                // Must match the string tested in drawItemWithIcon exactly.
                                defaultNetworkName = "AIM";
                            }
                            //If not on mig33, use any network that is present
                            else if (activeItem.hint == null)
                            {
                                // Fallback used only when no network has a status other than 99;
                                // the first present network wins, in the same order as above.
                                if (activeItem.url != null)
                                {
                                    defaultNetworkName = "MSN";
                                }
                                else if (activeItem.text != null)
                                {
                                    defaultNetworkName = "Yahoo!";
                                }
                                else if (activeItem.extra != null)
                                {
                                    defaultNetworkName = "Google Talk";
                                }
                                else if (activeItem.author != null)
                                {
                                    defaultNetworkName = "AIM";
                                }
                            }
                        }

                        //Draw contact row
                        drawItemWithIcon(listX, listY + yStart, index == selectedIndex,
                                activeItem.title, activeItem.kind, g, defaultNetworkName);
                    }
                    else
                    {
                        //Draw the category row
                        drawSectionHeader(listX, listY + yStart, index == selectedIndex, getItem(index).category, g);
                    }

                    //Advance the loop
                    ++index;
                    //Increment the Y position by item height
                    yStart += itemHeight;
                }

                //If the drawn rows overflow the list...
                if (yStart > listHeight)
                {
                    //Draw the down arrow
                    MessengerCanvas.drawArrowDown(g, listX + listWidth - 6, listY + listHeight - 6);
                }

                //If there are items above the first visible...
                if (firstVisible != 0)
                {
                    //Draw up arrow at the top
                    MessengerCanvas.drawArrowUp(g, listX + listWidth - 6, listY + 2);
                }
            }
            else
            {
                //Draw from the bottom upwards
                while (yStart > 0 && (index >= 0))
                {
                    //If we're drawing a group...
                    if (getItem(index).category == 0)
                    {
                        // Going upward, rows are visited one at a time rather than skipping a
                        // group's depth, so each child is judged by its own flags below.
                        boolean enabled = getItem(index).enabled;
                        //Draw row
                        drawContactRow(listX, listY + yStart - itemHeight, index == selectedIndex, getItem(index).name, enabled, g);
                        //Decrement the Y position by item height
                        yStart -= itemHeight;
                    }
                    else if (getItem(index).category == 1)
                    {       
                        // Only contacts with flags 0 are drawn and move yStart, so hidden contacts
                        // take no space in the upward pass.
                        Buddy activeItem = getItem(index);

                        //Pick the network to show
                        defaultNetworkName = "mig33";

                        //If there's no usable mig33 status...
                        if (activeItem.hint == null ||
                                activeItem.align == 99)
                        {
                            // Same choice as in the downward pass; the two copies have to stay in
                            // step with each other and with updateStatus.
                            if (activeItem.url != null &&
                                    activeItem.style != 99)
                            {
                                // Must match the string tested in drawItemWithIcon exactly.
                                defaultNetworkName = "MSN";
                            }
                            else if (activeItem.text != null &&
                                    activeItem.weight != 99)
                            {
                                defaultNetworkName = "Yahoo!";
                            }
                            else if (activeItem.extra != null &&
                                    activeItem.border != 99)
                            {
                                defaultNetworkName = "Google Talk";
                            }
                            else if (activeItem.author != null &&
                                    activeItem.spacing != 99)
                            {
                                defaultNetworkName = "AIM";
                            }
                            //If not on mig33, use any network that is present
                            else if (activeItem.hint == null)
                            {
                                // Fallback used only when no network has a status other than 99
                                // and hint is null.
                                if (activeItem.url != null)
                                {
                                    defaultNetworkName = "MSN";
                                }
                                else if (activeItem.text != null)
                                {
                                    defaultNetworkName = "Yahoo!";
                                }
                                else if (activeItem.extra != null)
                                {
                                    defaultNetworkName = "Google Talk";
                                }
                                else if (activeItem.author != null)
                                {
                                    defaultNetworkName = "AIM";
                                }
                            }
                        }

                        //Only draw contacts that aren't hidden
                        if (activeItem.flags == 0)
                        {
                            //Draw contact row
                            drawItemWithIcon(listX, listY + yStart - itemHeight, index == selectedIndex,
                                    activeItem.title, activeItem.kind, g, defaultNetworkName);
                            //Decrement the Y position by item height
                            yStart -= itemHeight;
                        }
                    }
                    else
                    {
                        //Draw row
                        drawSectionHeader(listX, listY + yStart - itemHeight, index == selectedIndex, getItem(index).category, g);
                        //Decrement the Y position by item height
                        yStart -= itemHeight;
                    }

                    //Decrement the loop counter
                    --index;
                }

                //If the rows filled the list to the top...
                if (yStart <= 0)
                {
                    //Draw the up arrow
                    MessengerCanvas.drawArrowUp(g, listX + listWidth - 6, listY + 2);
                }

                //Draw the down arrow if you aren't on the last item
                if ((lastVisible + 1) <= items.size() - 1)
                {
                    //If the next item is a group...
                    if (getItem(lastVisible + 1).category == 0)
                    {
                        //Draw the down arrow!
                        MessengerCanvas.drawArrowDown(g, listX + listWidth - 6, listY + listHeight - 6);
                    }
                    else if (getItem(lastVisible).category == 1)
                    {
                        //Draw the down arrow!
                        MessengerCanvas.drawArrowDown(g, listX + listWidth - 6, listY + listHeight - 6);
                    }
                    else if (!getItem(lastVisible).enabled)
                    {
                        //Draw the down arrow
                        MessengerCanvas.drawArrowDown(g, listX + listWidth - 6, listY + listHeight - 6);
                    }
                    else if (getItem(lastVisible).depth + lastVisible != items.size() - 1)
                    {
                        //Draw the down arrow
                        MessengerCanvas.drawArrowDown(g, listX + listWidth - 6, listY + listHeight - 6);
                    }
                }
            }
        }
    }

    //Draws a category label
    private static void drawSectionHeader(int xPos, int yPos, boolean isSelected, int type, Graphics g)
    {
        //Set font for measure text
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, (isSelected ? Font.STYLE_BOLD : Font.STYLE_PLAIN), Font.SIZE_SMALL));
        //Reset label text
        labelText = MessengerCanvas.truncateText((type == 3) ? "Chat Rooms" : "Mail (" + MessengerCanvas.mailCount + ")",
                listWidth - (2 * indent) - labelOffset - 4, g);

        //If this item is selected
        if (isSelected)
        {
            //Set selected color
            g.setColor(242, 245, 251);
            //Draw the selection background
            g.fillRect(xPos + (2 * indent) + labelOffset, yPos + 1, g.getFont().stringWidth(labelText) + 3, itemHeight - 2);
            //Set outline color
            g.setColor(51, 85, 153);
            //Draw the selection rectangle
            g.drawRect(xPos + (2 * indent) + labelOffset, yPos + 1, g.getFont().stringWidth(labelText) + 3, itemHeight - 2);
        }

        //Set text color
        g.setColor(0x00000000);

        //Draw the label
        g.drawString(labelText,
                xPos + (2 * indent) + labelOffset + 2,
                yPos + (itemHeight / 2) - (MessengerCanvas.getFontHeight(g) / 2),
                Graphics.LEFT | Graphics.TOP);

        //Draw chat rooms, new mail or no mail icon
        g.drawRGB(MessengerCanvas.loadEmoticon((type == 3) ? 40 : (MessengerCanvas.mailCount > 0) ?
            38 : 39), 0, 12, xPos + indent, yPos + (itemHeight / 2) - 6, 12, 12, true);
    }

    //Draws a group row
    private static void drawContactRow(int xPos, int yPos, boolean isSelected, String title, boolean isEnabled, Graphics g)
    {
        //Set font for measure text
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, (isSelected ? Font.STYLE_BOLD : Font.STYLE_PLAIN), Font.SIZE_SMALL));
        //Reset label text
        labelText = MessengerCanvas.truncateText(title, listWidth - (2 * indent) - labelOffset -
                    (title != null ? 10 : 4), g);

        //If this item is selected
        if (isSelected)
        {
            //Set selected color
            g.setColor(242, 245, 251);
            //Draw the selection background
            g.fillRect(xPos + (2 * indent) + labelOffset, yPos + 1, g.getFont().stringWidth(labelText) + 3, itemHeight - 2);
            //Set outline color
            g.setColor(51, 85, 153);
            //Draw the selection rectangle
            g.drawRect(xPos + (2 * indent) + labelOffset, yPos + 1, g.getFont().stringWidth(labelText) + 3, itemHeight - 2);
        }

        //Set text color
        g.setColor(51, 85, 153);
        //Draw the label
        g.drawString(labelText,
                xPos + (2 * indent) + labelOffset + 2,
                yPos + (itemHeight / 2) - (MessengerCanvas.getFontHeight(g) / 2),
                Graphics.LEFT | Graphics.TOP);

        //Draw expanded or collapsed icon
        g.drawRGB((isEnabled) ? MessengerCanvas.loadEmoticon(5) : MessengerCanvas.loadEmoticon(4), 0, 12, xPos + indent, yPos + (itemHeight / 2) - 6, 12, 12, true);
    }

    //Draws an item with an icon
    private static void drawItemWithIcon(int x, int y, boolean isSelected, String title,
            int align, Graphics g, String type)
    {
        //Set font for measure text
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, (isSelected ? Font.STYLE_BOLD : Font.STYLE_PLAIN), Font.SIZE_SMALL));
        //Reset label text
        labelText = MessengerCanvas.truncateText(title, listWidth - labelOffset - (3 * iconGap) - 10, g);

        //If this item is selected
        if (isSelected)
        {
            //Set selected color
            g.setColor(242, 245, 251);
            //Draw the selection background
            g.fillRect(x + (3 * iconGap) + labelOffset, y + 1, g.getFont().stringWidth(labelText) + 3, itemHeight - 2);
            //Set outline color
            g.setColor(51, 85, 153);
            //Draw the selection rectangle
            g.drawRect(x + (3 * iconGap) + labelOffset, y + 1, g.getFont().stringWidth(labelText) + 3, itemHeight - 2);
        }

        //Set the base icon index for the network
        if (type.equals("mig33"))
        {
            //mig33
            iconIndex = 8;
        }
        else if (type.equals("MSN"))
        {
            //MSN Messenger
            iconIndex = 12;
        }
        else if (type.equals("Yahoo!"))
        {
            // Each network owns four consecutive icon indices, base through base + 3, and the
            // bases step by 4: 8, 12, 16, 20, 24.
            iconIndex = 20;
        }
        else if (type.equals("AIM"))
        {
            iconIndex = 24;
        }
        else if (type.equals("Google Talk"))
        {
            iconIndex = 16;
        }

        //Offset the icon by status
        if (align == 4)
        {
            // align 4 selects base + 1, 3 selects base + 2 and 99 selects base + 3; any other
            // value leaves the base icon. For example, base 20 with align 3 draws icon 22.
            iconIndex += 1;
        }
        else if (align == 3)
        {
            iconIndex += 2;
        }
        else if (align == 99)
        {
            // Since 99 maps to the last icon of the block, a contact whose stored status is 99
            // always gets base + 3 for whichever network label was chosen.
            iconIndex += 3;
        }

        //Draw icon
        g.drawRGB(MessengerCanvas.loadEmoticon(iconIndex), 0, 12, x + (2 * iconGap), y + (itemHeight / 2) - 6, 12, 12, true);
        //Set text color
        g.setColor(0x00000000);
        //Draw the label
        g.drawString(labelText,
                x + (3 * iconGap) + labelOffset + 2,
                y + (itemHeight / 2) - (MessengerCanvas.getFontHeight(g) / 2),
                Graphics.LEFT | Graphics.TOP);
    }
    
}
