/*
 * Keeps a contact roster as one flat, shared Vector of Element rows and scrolls, edits and paints
 * it inside the canvas content area. Each group is a header row followed directly by its contacts,
 * and special chat-room and mail rows sit in the same list. Inserts keep headers, and each group's
 * contacts, in case-insensitive order. Every edit or scroll step ends in layoutFrom or a page walk
 * that recomputes the window firstVisible..lastVisible and the focused row. A header whose visible
 * flag is set has its depth children skipped by layout and top-down painting, while scrolling and
 * bottom-up painting skip contacts whose mode is 1. Most methods that walk or change the list lock
 * the items Vector, and because most state is static, a new Roster resets the list shared by all
 * instances.
 */
package bmir.chatui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.chatui.com.projectgoth.Roshan.MainCanvas;

//start of Roster class
public final class Roster{

    /**
     * Owning canvas: repainted after scroll moves, and the source of baseRowHeight, activeItem and
     * applyStatus.
     */
    private  MainCanvas canvas;

    /**
     * Height of every row, fixed in the constructor as baseRowHeight + 6 but at least 13 so a
     * 12-pixel icon fits; e.g. baseRowHeight 5 gives 11, which is raised to 13.
     */
    private static int rowHeight;
    private static int padding = 2;
    private static int indent = 3;
    /**
     * List area size inside the padding, read once when the class initialises, so
     * MainCanvas.contentHeight and screenWidth must already be set then and later changes are not
     * seen; e.g. contentHeight 200 gives viewHeight 196.
     */
    private static int viewHeight = MainCanvas.contentHeight - 2 * padding;
    private static int viewWidth = MainCanvas.screenWidth - 2 * padding;
    private static int iconSpacing = 4;
    /**
     * Index of the last row in the current window, set by layoutFrom and the page and jump
     * methods; it is per instance, unlike firstVisible.
     */
    private int lastVisible = 0;
    /**
     * Index of the first row in the window; layoutFrom always measures from it.
     */
    private static int firstVisible = 0;
    /**
     * Draw direction of the previous paint (0 top-down from firstVisible, 1 bottom-up from
     * lastVisible), reused while focus is strictly inside the window.
     */
    private static int scrollMode = 0;
    private static int iconWidth = 12;
    /**
     * When true, the next paint skips its direction choice, draws top-down from firstVisible and
     * clears the flag; setRedrawPending, selectPrevious, insertItem, setSelected and layoutFrom
     * set it.
     */
    private static boolean skipScroll = false;
    /**
     * Flat row list seeded by the constructor and clearItems; a header (source 0) is followed by
     * its contacts (source 1), and source 3 marks the chat-rooms row. Static, so every instance
     * shares one list.
     */
    private static Vector items;
    /**
     * Index of the focused row; paint draws it bold and boxed.
     */
    private static int focusIndex;
    /**
     * Scratch for paint: the network label chosen for the contact being drawn, passed to
     * drawContactRow to pick its icon.
     */
    private String networkName = "mig33";
    /**
     * Contact found by the last updateContactStatus call, or null when none matched.
     */
    private static Element editingItem = null;
    /**
     * Holds the Vector last built by getContacts; each call makes a new one.
     */
    private static Vector contactList = null;
    /**
     * Scratch for the draw helpers: the text after fitText has shortened it to the row width.
     */
    private static String label = null;
    /**
     * Scratch for drawContactRow: palette index of the icon being drawn.
     */
    private static int iconIndex = 0;
    /**
     * Top-left of the list area, set by each paint to the padding and to just below the header.
     */
    private int listX = 0;
    private int listY = 0;

    //start of Roster()
    public Roster( MainCanvas canvas)
    {
        this.canvas = canvas;
        // Replaces the shared list, so rows held for an earlier instance are dropped; focus
        // returns to the top.
        items = new Vector();
        focusIndex = 0;
        rowHeight = this.canvas.baseRowHeight + 6;

        // The floor of iconWidth + 1 keeps the 12-pixel icon, which is drawn at rowHeight / 2 - 6,
        // inside the row.
        if ( rowHeight < iconWidth + 1)
        { rowHeight = iconWidth + 1; };

        // Same seed rows as clearItems: one default Element, plus a second one only while
        // MainCanvas.placeholder is set.
        items.addElement( new Element());

        if ( MainCanvas.placeholder != null)
        { items.addElement( new Element( ( byte) 0)); }
    }//end of Roster()


    //@param draw
    //start of setRedrawPending()//@param draw
    public static void setRedrawPending( boolean draw)
    { skipScroll = draw; }//end of setRedrawPending()//@param draw


    //@return getItemCount
    //start of getItemCount()//@return getItemCount
    public static int getItemCount()
    { return items.size(); }//end of getItemCount()//@return getItemCount


    //start of scrollToEnd()
    public final void scrollToEnd()
    {
        // Puts the last reachable row in focus at the bottom of the window, then walks back one
        // view height to find firstVisible.
        synchronized ( items)
        {
            int position = items.size() - 1;

            // If the final row is a contact with mode 1, back up past the whole run of contacts to
            // the non-contact above them, so focus lands on that row instead of on a hidden
            // contact.
            if ( itemAt( position).source == 1 &&
                itemAt( position).mode == 1)
            {
                do
                { position--; }

                while ( itemAt( position).source == 1);
            }

            lastVisible = position;
            focusIndex = position;

            // Each step spends one rowHeight and moves up one row; a contact with mode 1 first
            // sends position back to the nearest non-contact before it, so hidden contacts take no
            // height. With viewHeight 100 and rowHeight 20 the loop runs at 100, 80, 60, 40, 20
            // and 0, six steps, so with no hidden contacts firstVisible ends five rows above the
            // last.
            for ( int height = viewHeight; height >= 0 && position >= 0;
                height -= rowHeight, position--)
            {
                if ( itemAt( position).source == 1 &&
                    itemAt( position).mode == 1)
                {
                    do
                    { position--; }

                    while ( itemAt( position).source == 1);
                }
            }

            // The loop leaves position one above the first row that fits.
            firstVisible = position + 1;
        }

         ( ( Canvas) canvas).repaint();
    }//end of scrollToEnd()


    //start of pageDown()
    public final void pageDown()
    {
        // The first press moves focus to the bottom row of the window; a second press, with focus
        // already there, starts a new page at that row.
        synchronized ( items)
        {
            if ( focusIndex != lastVisible)
            { focusIndex = lastVisible; }
            else
            {
                // The old bottom row becomes the new top, so one row stays on screen across the
                // page turn.
                firstVisible = lastVisible;
                int height = 0;
                int position = lastVisible;

                // Count rows until a view height is used; a header whose visible flag is set jumps
                // over its depth children so they take no space. With viewHeight 100 and rowHeight
                // 20, five rows are counted.
                while ( height < viewHeight &&
                    position <= items.size() - 1)
                {
                    height += rowHeight;

                    if ( itemAt( position).source == 0 &&
                        itemAt( position).visible)
                    { position += itemAt( position).depth; }

                    position++;
                }

                // Running out of rows before the view is full means the end is on screen, so
                // scrollToEnd aligns the last row with the bottom instead.
                if ( height < viewHeight)
                { scrollToEnd(); }
                else
                {
                    // position is one past the last counted row.
                    lastVisible = position - 1;
                    focusIndex = position - 1;
                }
            }
        }

         ( ( Canvas) canvas).repaint();
    }//end of pageDown()


    //start of scrollToStart()
    public final void scrollToStart()
    {
        // Jumps to the top; layoutFrom derives lastVisible from row 0.
        synchronized ( items)
        {
            firstVisible = 0;
            focusIndex = 0;
            layoutFrom( firstVisible);
        }

         ( ( Canvas) canvas).repaint();
    }//end of scrollToStart()


    //start of pageUp()
    public final void pageUp()
    {
        synchronized ( items)
        {
            // Mirrors pageDown: the first press moves focus to the top row, and the next one pages
            // up with the old top row as the new bottom.
            if ( focusIndex != firstVisible)
            { focusIndex = firstVisible; }
            else
            {
                lastVisible = firstVisible;
                int height = viewHeight;
                int position = firstVisible;

                // Walk upwards spending rowHeight per row, with contacts of mode 1 taking no
                // height. Starting at row 30 with viewHeight 100, rowHeight 20 and no hidden rows,
                // the steps run from 100 down to 0, leaving height -20 and position 24, so row 25
                // becomes the new top.
                while ( height >= 0 && position >= 0)
                {
                    if ( itemAt( position).source == 1 &&
                        itemAt( position).mode == 1)
                    { position--; }
                    else
                    {
                        height -= rowHeight;
                        position--;
                    }
                }

                // Passing row 0 with height to spare means a full page would go past the start, so
                // scrollToStart is used.
                if ( height >= 0)
                { scrollToStart(); }
                else
                {
                    firstVisible = position + 1;
                    focusIndex = position + 1;
                }
            }
        }

         ( ( Canvas) canvas).repaint();
    }//end of pageUp()


    //start of selectNext()
    public final void selectNext()
    {
        // Moves focus one reachable row down. When focus is already at the bottom of the window,
        // the window scrolls by one row; when no reachable row follows, it wraps to the top.
        // Unlike selectPrevious, it requests no repaint.
        synchronized ( items)
        {
            if ( focusIndex >= lastVisible)
            {
                // nextIndex returns its argument unchanged when only hidden contacts or nothing
                // follow, and that is the signal to wrap.
                if ( nextIndex( lastVisible) == lastVisible)
                {
                    scrollToStart();
                    return;
                }

                firstVisible = nextIndex( firstVisible);
            }

            focusIndex = nextIndex( focusIndex);
            layoutFrom( firstVisible);
        }
    }//end of selectNext()


    //start of selectPrevious()
    public final void selectPrevious()
    {
        // Moves focus one reachable row up; from row 0 it wraps to the end.
        synchronized ( items)
        {
            if ( focusIndex > 0)
            {
                // At the top of the window, the window moves up with focus, and skipScroll makes
                // the next paint draw top-down from the new first row.
                if ( focusIndex == firstVisible)
                {
                    focusIndex = previousIndex( firstVisible);
                    firstVisible = focusIndex;
                    skipScroll = true;
                }
                else focusIndex = previousIndex( focusIndex);

                layoutFrom( firstVisible);
            }
            else scrollToEnd();
        }

         ( ( Canvas) canvas).repaint();
    }//end of selectPrevious()


    //start of previousIndex()
    private int previousIndex( int position)
    {
        // Steps back to the row before position, passing over contacts of mode 1 so focus reaches
        // their header instead. Callers keep position above 0, because itemAt(position - 1) is
        // read.
        synchronized ( items)
        {
            // A position past the end just steps back one, as happens after the last row was
            // removed.
            if ( position > items.size() - 1)
            { return position - 1; }
            else if ( itemAt( position - 1).source == 1)
            {
                // Example: for rows header, contact (mode 1), contact (mode 1), header,
                // previousIndex(3) backs position to 1 and returns 0, the first header.
                while ( itemAt( position - 1).source == 1 &&
                    itemAt( position - 1).mode == 1)
                { position--; }
            }
            else if ( itemAt( position).source == 3)
            { return position; }

            // Reached unless position was past the end, or is a source 3 row whose predecessor is
            // not a contact; that second case returns position itself, so focus does not move
            // above that row.
            return position - 1;
        }
    }//end of previousIndex()


    //start of nextIndex()
    private int nextIndex( int position)
    {
        // Returns the next reachable row after position, or position itself when there is none.
        synchronized ( items)
        {
            if ( position + 1 <= items.size() - 1)
            {
                int nextPosition = position;

                // A run of mode 1 contacts after position is skipped; if it reaches the end of the
                // list, nextPosition keeps the original answer. For header, contact (mode 1),
                // contact (mode 1), nextIndex(0) walks to 2, finds nothing beyond, and returns 0.
                if ( itemAt( position + 1).source == 1)
                {
                    while ( position + 1 <= items.size() - 1 &&
                        itemAt( position + 1).source == 1 &&
                        itemAt( position + 1).mode == 1)
                    { position++; }
                }

                if (  position + 1 > items.size() - 1)
                { return nextPosition; }

                return position + 1;
            }

            return position;
        }
    }//end of nextIndex()


    //start of validIndex()
    private int validIndex( int position)
    {
        // Pulls a focus index at or past the last row back through previousIndex; any lower index
        // is returned unchanged.
        synchronized ( items)
        {
            if ( position >= items.size() - 1)
            { return previousIndex( position); }
        }

        return position;
    }//end of validIndex()


    //@param item
    //@return removeItem
    //start of removeItem()//@param item
    public final boolean removeItem( Element item)
    {
        // Returns false and changes nothing when indexOfItem cannot find the element.
        synchronized ( items)
        {
            boolean removed = true;
            int position;;

            if ( ( position = indexOfItem( item)) != -1)
            {
                // A removed contact's header gets adjustDepth(1, 1), the same call insertItem
                // makes when it drops a duplicate from a group; the header is found through
                // indexOfItem with a probe Element made from the contact's size.
                if ( item.source == 1)
                {
                    int parentPosition;
                    Element parentItem = Roster.itemAt( parentPosition =
                        indexOfItem( new Element( "", item.size, false, 0)));
                    parentItem.adjustDepth( 1, 1);
                }

                items.removeElementAt( position);

                // Removing a row above the window, or the window's top row when it was the final
                // one, moves firstVisible back one reachable row so it still names an existing
                // row.
                if ( position < firstVisible ||
                    position == firstVisible &&
                    position == items.size())
                { firstVisible = previousIndex( firstVisible); }

                // Rows removed above focus shift focusIndex back in the same way.
                if ( position < focusIndex ||
                    position == firstVisible &&
                    position == items.size())
                { focusIndex = previousIndex( focusIndex); }

                // validIndex then pulls focus off the end of the list, and layoutFrom refits
                // lastVisible.
                focusIndex = validIndex( focusIndex);
                layoutFrom( firstVisible);
            }
            else removed = false;

            return removed;
        }
    }//end of removeItem()//@param item


    //@param item
    //@param doRedraw
    //@param appendToEnd
    //start of insertItem()//@param item
    public final void insertItem( Element item, boolean doRedraw, boolean appendToEnd)
    {
        // Places item in sorted position. With doRedraw false the view stays on the same rows;
        // with true the window and focus jump to the new row. A contact whose group header is
        // missing ends up appended at the end of the list.
        synchronized ( items)
        {
            int position = 0;

            // Headers sort case-insensitively by text among headers only, and other rows are
            // stepped over; e.g. for special, "alpha", contact, "delta", a new "Beta" passes
            // positions 0 to 2, stops at "delta" and is inserted at index 3.
            if ( item.source == 0)
            {
                while ( position < items.size())
                {
                    if ( itemAt( position).source != 0 ||
                        itemAt( position).text.toLowerCase().compareTo( item.text.toLowerCase())
                         < 0) position++;
                    else break;
                }
            }
            else if ( item.source == 1)
            {
                // A contact goes into the block of the header whose size equals the contact's
                // size; that header's depth is updated with adjustDepth(0, 1) before the slot is
                // chosen.
                while ( position < items.size())
                {
                    if ( itemAt( position).source == 0&&
                        itemAt( position).size == item.size)
                    {
                        itemAt( position).adjustDepth( 0, 1);

                        // With appendToEnd false, the header's visible flag is cleared so its
                        // children will be laid out; with true, the flag is left as it was.
                        if ( appendToEnd == false)
                        { itemAt( position).visible = false; }

                        // A depth of 1 after the update means no other contact is in the block, so
                        // the new row goes directly under the header.
                        if ( itemAt( position).depth == 1)
                        {
                            position++;
                            break;
                        }
                        else
                        {
                            position++;

                            // Without appendToEnd, the block's contacts get attribute 70 written
                            // as 0, the same attribute setGroupExpanded writes as 1 or 0.
                            if ( appendToEnd == false)
                            { setGroupTag( 0, position); }

                            // contacts of kind 99 are kept after the rest of the group
                            if ( item.kind != 99)
                            {
                                // Walk past contacts with smaller lowercase names, stopping at the
                                // first kind 99 contact or the first name that is not smaller.
                                while ( position <= items.size() - 1 && itemAt( position).source == 1)
                                {
                                    if ( itemAt( position).kind != 99)
                                    {
                                        if ( itemAt( position).name.toLowerCase().compareTo( item.name.toLowerCase())
                                             < 0) position++;
                                        else
                                        {
                                            // Only the row at the insertion point is checked for
                                            // the same index; an existing copy of this contact
                                            // there is dropped and its header's depth updated, so
                                            // the contact is not listed twice.
                                            if ( itemAt( position).index == item.index)
                                            {
                                                items.removeElementAt( position);
                                                itemAt( indexOfGroup( item.size)).adjustDepth( 1, 1);
                                            }

                                            break;
                                        }
                                    }
                                    else break;
                                }
                            }
                            else
                            {
                                // A kind 99 contact first skips every other contact, then sorts by
                                // name within the kind 99 run, with the same duplicate check.
                                while ( position <= items.size() - 1 && itemAt( position).source == 1 &&
                                    itemAt( position).kind != 99) position++;

                                while ( position <= items.size() - 1 && itemAt( position).source == 1)
                                {
                                    if ( itemAt( position).name.toLowerCase().compareTo(
                                         item.name.toLowerCase()) < 0) position++;
                                    else
                                    {
                                        if ( itemAt( position).index == item.index)
                                        {
                                            items.removeElementAt( position);
                                            itemAt( indexOfGroup( item.size)).adjustDepth( 1, 1);
                                        }

                                        break;
                                    }
                                }
                            }

                            break;
                        }
                    }
                    else position++;
                }
            }

            items.insertElementAt( item, position);

            // Keeping the view: an insert at or above firstVisible or focusIndex pushes that index
            // forward one reachable row so the same rows stay on screen, and if focus then falls
            // past lastVisible the window scrolls one more row.
            if ( doRedraw == false)
            {
                if ( position <= firstVisible)
                { firstVisible = nextIndex( firstVisible); }

                if ( position <= focusIndex)
                { focusIndex = nextIndex( focusIndex); }

                layoutFrom( firstVisible);

                if ( lastVisible < focusIndex)
                {
                    firstVisible = nextIndex( firstVisible);
                    layoutFrom( firstVisible);
                }
            }
            else
            {
                // Jumping: the new row becomes both the top of the window and the focus, and
                // skipScroll makes the next paint start drawing from it.
                firstVisible = position;
                focusIndex = position;
                layoutFrom( firstVisible);
                skipScroll = true;
            }
        }
    }//end of insertItem()//@param item


    //@param index
    //start of setSelected()//@param index
    public final void setSelected( int index)
    {
        // Puts row index at the top of the window with focus on it; the index is used as given,
        // with no range check.
        synchronized ( items)
        {
            firstVisible = index;
            focusIndex = index;
            layoutFrom( firstVisible);
            skipScroll = true;
        }
    }//end of setSelected()//@param index


    //@param tag
    //@param start
    //start of setGroupTag()//@param tag
    private void setGroupTag( int tag, int start)
    {
        // Writes tag as attribute 70 on the row at start and on each contact directly after it.
        // The do-while writes the start row even when it is not a contact, so start must be a
        // valid index.
        synchronized ( items)
        {
            int position = start;

            do
            {
                itemAt( position).setAttribute( 70,
                    String.valueOf( tag));
                position++;
            }

            while ( position <= items.size() - 1 &&
                itemAt( position).source == 1);
        }
    }//end of setGroupTag()//@param tag


    //@param start
    //@return layoutFrom
    //start of layoutFrom()//@param start
    private boolean layoutFrom( int start)
    {
        // Counts rows from start until the view height is used and sets lastVisible to the last
        // counted row. It returns true, and sets skipScroll, when the list ends before the view is
        // full; e.g. with viewHeight 100, rowHeight 20 and three rows left, lastVisible is start +
        // 2, height ends at 40 and the result is true.
        synchronized ( items)
        {
            int position = start;
            int height = viewHeight;

            while ( height > 0 && position <= items.size() - 1)
            {
                // A header with its visible flag set and with children stands in for its whole
                // block.
                if ( itemAt( position).source == 0 &&
                    itemAt( position).depth > 0 &&
                    itemAt( position).visible)
                {
                    // If its children run to the end of the list, the header is the last row and
                    // counting stops there.
                    if ( position + itemAt( position).depth ==
                        items.size() - 1)
                    {
                        position++;
                        height -= rowHeight;
                        break;
                    }
                    else
                    {
                        // Children are skipped only when another row still fits; otherwise
                        // lastVisible stays on the header and not on a hidden child.
                        if ( height - rowHeight > 0)
                        { position += itemAt( position).depth; }
                    }
                }

                position++;
                height -= rowHeight;
            }

            lastVisible = position - 1;

            if ( height > 0)
            {
                skipScroll = true;
                return true;
            }
            else
            { return false; }
        }
    }//end of layoutFrom()//@param start


    //@param contactName
    //start of updateContactName()//@param contactName
    public final void updateContactName( String contactName)
    {
        // Renames the canvas's active item and re-sorts it by removing and reinserting it, then
        // keeps it selected.
        synchronized ( items)
        {
            int position = 0;
            // Attribute 55 receives the new name before the lookup, so the reinsert sorts by it.
            canvas.activeItem.setAttribute( 55, contactName);
            position = indexOfItem( canvas.activeItem);
            Vector nestedItems = new Vector();

            // For a header with children, the children are saved in order and then removed from
            // the highest index down, so lower indices stay valid as rows disappear; removeItem
            // also updates the header's depth each time, but the loop start is computed once
            // before those updates.
            if ( canvas.activeItem.depth > 0)
            {
                for ( int i = position + 1; i <= position + canvas.activeItem.depth; i++)
                { nestedItems.addElement( itemAt( i)); }

                for ( int i = position + canvas.activeItem.depth; i > position; i--)
                { removeItem( itemAt( i)); }
            }

            // The header is removed after its children and reinserted before them, so insertItem
            // can find it when the children come back.
            removeItem( canvas.activeItem);
            // doRedraw true moves the window and focus to each reinserted row in turn, and
            // setSelected finally puts them back on the renamed item. The item's visible flag is
            // passed as appendToEnd, so a set flag is left alone, while a clear one stays clear
            // and the children get attribute 70 set to 0.
            insertItem( canvas.activeItem, true, canvas.activeItem.visible);

            for ( int i = 0; i < nestedItems.size(); i++)
            { insertItem( ( Element) nestedItems.elementAt( i ), true, canvas.activeItem.visible); }

            setSelected( indexOfItem( canvas.activeItem));
        }
    }//end of updateContactName()//@param contactName


    //@param contact
    //@param contactType
    //@param status
    //@param statusText
    //@param detailText
    //@param linkUrl
    //start of updateContactStatus()//@param contact
    public final void updateContactStatus( int contact, int contactType, int status,
        int statusText, int detailText, int linkUrl)
    {
        // Applies a status update to the first contact whose index equals contact, then either
        // removes it or reinserts it in sorted order. An argument of -1 leaves its attribute
        // untouched.
        synchronized ( items)
        {
            editingItem = null;
            boolean selected = false;

            for ( int i = 0; i < items.size(); i++)
            {
                if ( ( itemAt( i).source == 1) &&
                    ( itemAt( i).index == contact))
                {
                    editingItem = itemAt( i);

                    // Attributes 60, 76, 78 and 80 are the ones regroupByNetwork sets to 99 for
                    // direct views 1 to 4.
                    if ( contactType != -1)
                    { editingItem.setAttribute( 58,
                        String.valueOf( contactType)); }

                    if ( status != -1)
                    { editingItem.setAttribute( 60, String.valueOf( status)); }

                    if ( statusText != -1)
                    { editingItem.setAttribute( 76, String.valueOf( statusText)); }

                    if ( detailText != -1)
                    { editingItem.setAttribute( 78, String.valueOf( detailText)); }

                    if ( linkUrl != -1)
                    { editingItem.setAttribute( 80, String.valueOf( linkUrl)); }

                    // appliedVerb is the byte paired with the first present field among
                    // hint/align, url/style, action/width, prompt/layout and format/height whose
                    // byte is not 99; failing that, it is the byte of the first present field, or
                    // 99 when none is present. E.g. hint null, url set with style 99 and action
                    // set with width 2 gives 2.
                    byte appliedVerb = 99;

                    if ( editingItem.hint != null &&
                        editingItem.align != 99) appliedVerb = editingItem.align;
                    else if ( editingItem.url != null &&
                        editingItem.style != 99) appliedVerb = editingItem.style;
                    else if ( editingItem.action != null &&
                        editingItem.width != 99) appliedVerb = editingItem.width;
                    else if ( editingItem.prompt != null &&
                        editingItem.layout != 99) appliedVerb = editingItem.layout;
                    else if ( editingItem.format != null &&
                        editingItem.height != 99) appliedVerb = editingItem.height;
                    else if ( editingItem.hint != null) appliedVerb = editingItem.align;
                    else if ( editingItem.url != null) appliedVerb = editingItem.style;
                    else if ( editingItem.action != null) appliedVerb = editingItem.width;
                    else if ( editingItem.prompt != null) appliedVerb = editingItem.layout;
                    else if ( editingItem.format != null) appliedVerb = editingItem.height;

                    // The chosen value goes to the canvas and into attribute 69.
                    canvas.applyStatus( contact, appliedVerb);
                    editingItem.setAttribute( 69, String.valueOf( appliedVerb));

                    // Records whether this row had focus, so the reinsert can jump focus back to
                    // it.
                    if ( i == focusIndex)
                    { selected = true; }

                    // A contact with no caption, no hint, value 99 and at least one of url,
                    // action, format or prompt is dropped for good, unless MainCanvas.keepEmpty is
                    // set.
                    if ( editingItem.caption == null && editingItem.hint == null &&
                        appliedVerb == 99 && ( editingItem.url != null ||
                        editingItem.action != null || editingItem.format != null ||
                        editingItem.prompt != null) && MainCanvas.keepEmpty == false)
                    { removeItem( itemAt( i)); }
                    else
                    {
                        // Otherwise the contact is removed and reinserted so its position follows
                        // any change; mode 1 passes appendToEnd true, which leaves the header's
                        // flag as it is.
                        removeItem( itemAt( i));
                        insertItem( editingItem, selected, editingItem.mode == 1);
                    }

                    // Only the first match is handled, and the scan does not continue over the
                    // list it has just changed.
                    break;
                }
            }
        }
    }//end of updateContactStatus()//@param contact


    //start of clearItems()
    public static void clearItems()
    {
        // Resets the list to the constructor's seed rows, leaving the window and focus indices as
        // they were. This needs a constructed Roster, since items is only created there.
        synchronized ( items)
        {
            items.removeAllElements();
            items.addElement( new Element());

            if ( MainCanvas.placeholder != null)
            { items.addElement( new Element( ( byte) 0)); }
        }
    }//end of clearItems()


    //@param directView
    //start of regroupByNetwork()//@param directView
    public final void regroupByNetwork( int directView)
    {
        // For directView 1 to 4 (url, action, format or prompt), clears that field's state on
        // every contact that has it, then drops or re-sorts each one, and finally returns the view
        // to the top. Any other directView matches nothing.
        synchronized ( items)
        {
            // Matches are gathered first because removing and reinserting rows during the scan
            // would shift indices.
            Vector contactsOfNetwork = new Vector();

            for ( int i = 0; i < items.size(); i++)
            {
                if ( itemAt( i).source == 1)
                {
                    if ( directView == 1 && itemAt( i).url != null)
                    { contactsOfNetwork.addElement( itemAt( i)); }
                    else if ( directView == 2 && itemAt( i).action != null)
                    { contactsOfNetwork.addElement( itemAt( i)); }
                    else if ( directView == 3 && itemAt( i).format != null)
                    { contactsOfNetwork.addElement( itemAt( i)); }
                    else if ( directView == 4 && itemAt( i).prompt != null)
                    { contactsOfNetwork.addElement( itemAt( i)); }
                }
            }

            int attribute = 0;
            boolean deleteContact = false;

            for ( int i = 0; i < contactsOfNetwork.size(); i++)
            {
                Element contact = ( Element) contactsOfNetwork.elementAt( i);
                deleteContact = false;

                // Each view sets its attribute (60, 76, 78 or 80) to "99"; deleteContact marks a
                // contact that has none of the other three fields.
                if ( directView == 1)
                {
                    attribute = 60;

                    if ( contact.format == null && contact.action == null &&
                        contact.prompt == null) deleteContact = true;
                }
                else if ( directView == 2)
                {
                    attribute = 76;

                    if ( contact.format == null && contact.url == null &&
                        contact.prompt == null) deleteContact = true;
                }
                else if ( directView == 3)
                {
                    attribute = 78;

                    if ( contact.action == null && contact.url == null &&
                        contact.prompt == null) deleteContact = true;
                }
                else if ( directView == 4)
                {
                    attribute = 80;

                    if ( contact.action == null && contact.url == null &&
                        contact.format == null) deleteContact = true;
                }

                contact.setAttribute( attribute, "99");

                // A contact left with no other network field, no hint and no caption is removed;
                // the rest are reinserted after attribute 69 is recomputed.
                if ( contact.hint == null && contact.caption == null &&
                    deleteContact == true)
                { removeItem( contact); }
                else
                {
                    removeItem( contact);
                    // Attribute 69 starts at "99" and takes align when hint is present. For kind
                    // 99 contacts it is then overwritten by each present field in the order url,
                    // action, prompt, format, so the last present one wins; e.g. a kind 99 contact
                    // with hint and action ends with width.
                    contact.setAttribute( 69, "99");

                    if ( contact.hint != null)
                    { contact.setAttribute( 69,
                        String.valueOf( contact.align));}

                    if ( contact.url != null && contact.kind == 99)
                    { contact.setAttribute( 69,
                        String.valueOf( contact.style)); }

                    if ( contact.action != null && contact.kind == 99)
                    { contact.setAttribute( 69,
                        String.valueOf( contact.width)); }

                    if ( contact.prompt != null && contact.kind == 99)
                    { contact.setAttribute( 69,
                        String.valueOf( contact.layout)); }

                    if ( contact.format != null && contact.kind == 99)
                    { contact.setAttribute( 69,
                        String.valueOf( contact.height)); }

                    // doRedraw false only shifts the indices with each insert; afterwards, focus
                    // and the window are reset to row 0 regardless.
                    insertItem( contact, false, contact.mode == 1);
                }
            }

            focusIndex = 0;
            firstVisible = 0;
            layoutFrom( 0);
        }
    }//end of regroupByNetwork()//@param directView


    //@param contact
    //@return indexOfContact
    //start of indexOfContact()//@param contact
    public final int indexOfContact( int contact)
    {
        // Linear search over all contact rows by index; returns -1 when absent.
        synchronized ( items)
        {
            for ( int i = 0; i < items.size(); i++ )
            {
                if ( itemAt( i).source == 1)
                {
                    if ( itemAt( i).index == contact)
                    { return i; }
                }
            }

            return -1;
        }
    }//end of indexOfContact()//@param contact


    //@param groupId
    //@return indexOfGroup
    //start of indexOfGroup()//@param groupId
    public final int indexOfGroup( int groupId)
    {
        // Returns the first header whose size equals groupId, or -1.
        synchronized ( items)
        {
            for ( int i = 0; i < items.size(); i++)
            {
                if ( itemAt( i).source == 0)
                {
                    if ( itemAt( i).size == groupId)
                    { return i; }
                }
            }

            return -1;
        }
    }//end of indexOfGroup()//@param groupId


    //@param element
    //@return indexOfItem
    //start of indexOfItem()//@param element
    private int indexOfItem( Element element)
    {
        // Locates element by role: a header by size, or a contact only inside the block of the
        // header with its size, matched by index. Elements of other sources are never found and
        // give -1.
        synchronized ( items)
        {
            for ( int i = 0; i < items.size(); i++)
            {
                if ( itemAt( i).source == 0)
                {
                    if ( element.source == 1)
                    {
                        if ( itemAt( i).size == element.size)
                        {
                            i++;

                            // Scans the block's contacts; on no match, the outer loop carries on
                            // after the block.
                            while ( i < items.size() &&
                                itemAt( i).source == 1)
                            {
                                if ( itemAt( i).index == element.index)
                                { return i; }

                                i++;
                            }
                        }
                    }
                    else if ( element.source == 0)
                    {
                        if ( itemAt( i).size == element.size)
                        { return i; }
                    }
                }
            }

            return -1;
        }
    }//end of indexOfItem()//@param element


    //@return getFocusIndex
    //start of getFocusIndex()//@return getFocusIndex
    public static int getFocusIndex()
    { return focusIndex; }//end of getFocusIndex()//@return getFocusIndex


    //@return getContacts
    //start of getContacts()//@return getContacts
    public final Vector getContacts()
    {
        // Collects every header row (source 0) from index 1 on into a fresh Vector, which is also
        // kept in contactList; index 0 is never included.
        synchronized ( items)
        {
            contactList = new Vector();

            for ( int i = 1; i < items.size(); i++)
            {
                if ( itemAt( i).source == 0)
                { contactList.addElement( itemAt( i)); }
            }

            return contactList;
        }
    }//end of getContacts()//@return getContacts


    //@param position
    //@return itemAt
    //start of itemAt()//@param position
    public static Element itemAt( int position)
    { return ( Element) items.elementAt( position); }//end of itemAt()//@param position


    //@param isVisible
    //@param index
    //start of setGroupExpanded()//@param isVisible
    public final void setGroupExpanded( boolean isVisible, int index)
    {
        // The visible flag goes on the focused row while tagging starts at index + 1, so index is
        // expected to equal focusIndex. A true flag tags the block 1, and layoutFrom then skips
        // its children. This locks the Roster instance rather than items.
        synchronized ( this)
        {
            itemAt( focusIndex).visible = isVisible;
            setGroupTag( ( isVisible == true ? 1 : 0), index + 1);
            layoutFrom( firstVisible);
        }
    }//end of setGroupExpanded()//@param isVisible



    //@param g
    //start of paint()//@param g
    public final void paint( Graphics g)
    {
        // Draws the background image centred in the list area and picks a direction. It then draws
        // the rows with drawGroupRow, drawContactRow or drawSpecialRow and adds the more-above and
        // more-below markers.
        synchronized ( items)
        {
            int direction = 0;
            listX = padding;
            listY = MainCanvas.headerHeight + padding + 2;

            // Centred: x is padding + (viewWidth - 6) / 2 - splashWidth / 2, and y is worked out
            // the same way from viewHeight and splashHeight below the header.
            g.drawRGB( MainCanvas.getPaletteImage( 42), 0,
                MainCanvas.splashWidth,
                padding + ( viewWidth - 6) / 2 -
                MainCanvas.splashWidth / 2,
                MainCanvas.headerHeight + padding + viewHeight / 2 -
                MainCanvas.splashHeight / 2, MainCanvas.splashWidth,
                    MainCanvas.splashHeight, true);

            // direction 0 draws downwards from firstVisible, 1 upwards from lastVisible
            if ( skipScroll) skipScroll = false;
            else if ( !( firstVisible == lastVisible))
            {
                // With focus on the bottom row, firstVisible..lastVisible is measured again; if it
                // fits, drawing is top-down, otherwise bottom-up so the focused row is fully
                // shown.
                if ( focusIndex == lastVisible)
                {
                    int height = viewHeight;
                    int position = firstVisible;

                    while ( height > 0 && position <= lastVisible)
                    {
                        if ( itemAt( position).source == 0 &&
                            itemAt( position).depth > 0 &&
                            itemAt( position).visible)
                        { position += itemAt( position).depth; }

                        position++;
                        height -= rowHeight;
                    }

                    direction = ( height > 0 ? 0 : 1);
                }
                else if ( focusIndex != firstVisible)
                { direction = ( scrollMode == 0 ? 0 : 1); }
            }

            // Direction stays 0 after skipScroll, for a one-row window, or with focus on the top
            // row; focus strictly inside the window reuses the previous direction so the list does
            // not jump.
            scrollMode = direction;
            // Top-down starts at offset 0 from firstVisible; bottom-up starts near the bottom from
            // lastVisible and works up.
            int height = ( scrollMode == 0 ? 0 : viewHeight - padding - 2);
            int position = ( scrollMode == 0 ?
                firstVisible : lastVisible);

            if ( scrollMode == 0)
            {
                // Rows are drawn until the next offset reaches viewHeight, and a header with its
                // visible flag set skips its children.
                while ( height < viewHeight &&
                    position <= items.size() - 1)
                {
                    if ( itemAt( position).source == 0) {
                        drawGroupRow( listX, listY + height,
                            ( position == focusIndex),
                                itemAt( position).text,
                                    itemAt( position).visible, g);

                        if ( itemAt( position).depth > 0 &&
                            itemAt( position).visible)
                        { position += itemAt( position).depth; }
                    }
                    else if ( itemAt( position).source == 1)
                    {
                        Element contact = itemAt( position);
                        // The label choice follows updateContactStatus: the first field among
                        // hint, url, action, prompt and format whose paired byte is not 99;
                        // failing that, and only when hint is null, the first present field;
                        // otherwise the default.
                        networkName = "mig33";

                        if ( ( contact.hint != null &&
                            contact.align != 99))
                        { networkName = "mig33"; }
                        else if ( contact.url != null &&
                            contact.style != 99)
                        { networkName = "MSN"; }
                        else if ( contact.action != null &&
                            contact.width != 99)
                        { networkName = "Yahoo!"; }
                        else if ( contact.prompt != null &&
                            contact.layout != 99)
                        { networkName = "Google Talk"; }
                        else if ( contact.format != null &&
                            contact.height != 99)
                        { networkName = "AIM"; }
                        else
                        {
                            if ( contact.hint == null)
                            {
                                if ( contact.url != null)
                                { networkName = "MSN"; }
                                else if ( contact.action != null)
                                { networkName = "Yahoo!"; }
                                else if ( contact.prompt != null)
                                { networkName = "Google Talk";}
                                else if ( contact.format != null)
                                { networkName = "AIM"; }
                            }
                        }

                        drawContactRow( listX, listY + height,
                            ( position == focusIndex), contact.name,
                                contact.kind, g, networkName);
                    }
                    else
                    {
                        drawSpecialRow( listX, listY + height,
                            ( position == focusIndex),
                                itemAt( position).source, g);
                    }

                    position++;
                    height += rowHeight;
                }

                // The marker below appears only when the last drawn row overflowed; e.g. with
                // viewHeight 100 and rowHeight 20 the rows end exactly at 100 with no marker,
                // while rowHeight 30 ends at 120 and gets one.
                if ( height > viewHeight)
                {
                    MainCanvas.drawMoreBelow( g,
                        listX + viewWidth - 6, listY + viewHeight - 6);
                }

                // Any row above the window gets the marker above, whether or not it is reachable.
                if ( firstVisible != 0)
                {
                    MainCanvas.drawMoreAbove( g,
                        listX + viewWidth - 6, listY + 2);
                }
            }
            else
            {
                // Bottom-up draws each row ending at the current offset. E.g. with viewHeight 100,
                // padding 2 and rowHeight 20, drawing starts at 96 and rows go at 76, 56, 36, 16
                // and -4, the last partly above the list, leaving height at -4.
                while ( height > 0 && position >= 0)
                {
                    if ( itemAt( position).source == 0)
                    {
                        drawGroupRow( listX, listY + height - rowHeight,
                            ( position == focusIndex),
                                itemAt( position).text, itemAt( position).visible, g);
                        height -= rowHeight;
                    }
                    else if ( itemAt( position).source == 1)
                    {
                        Element contact = itemAt( position);
                        networkName = "mig33";

                        if ( ( contact.hint != null &&
                            contact.align != 99))
                        { networkName = "mig33"; }
                        else if ( contact.url != null &&
                            contact.style != 99)
                        { networkName = "MSN"; }
                        else if ( contact.action != null &&
                            contact.width != 99)
                        { networkName = "Yahoo!"; }
                        else if ( contact.prompt != null &&
                            contact.layout != 99)
                        { networkName = "Google Talk"; }
                        else if ( contact.format != null &&
                            contact.height != 99)
                        { networkName = "AIM"; }
                        else
                        {
                            if ( contact.hint == null)
                            {
                                if ( contact.url != null)
                                { networkName = "MSN"; }
                                else if ( contact.action != null)
                                { networkName = "Yahoo!"; }
                                else if ( contact.prompt != null)
                                { networkName = "Google Talk";}
                                else if ( contact.format != null)
                                { networkName = "AIM"; }
                            }
                        }

                        // Contacts with a mode other than 0 are neither drawn nor given height,
                        // which hides a block's children when drawing in this direction.
                        if ( contact.mode == 0)
                        {
                            drawContactRow( listX, listY + height - rowHeight,
                            ( position == focusIndex), contact.name,
                                contact.kind, g, networkName);

                            height -= rowHeight;
                        }
                    }
                    else
                    {
                        drawSpecialRow( listX, listY + height - rowHeight,
                            ( position == focusIndex),
                                itemAt( position).source, g);

                        height -= rowHeight;
                    }

                    position--;
                }

                // Rows cut off at the top get the marker above.
                if ( height <= 0)
                {
                    MainCanvas.drawMoreAbove( g,
                        listX + viewWidth - 6, listY + 2);
                }

                // When a row follows lastVisible, the marker below appears unless lastVisible is a
                // non-contact whose visible flag is set and whose depth children run exactly to
                // the end of the list, with the next row not a header.
                if ( lastVisible + 1 <= items.size() - 1)
                {
                    if ( itemAt( lastVisible + 1).source == 0)
                    {
                        MainCanvas.drawMoreBelow( g,
                            listX + viewWidth - 6, listY + viewHeight - 6);
                    }
                    else if ( itemAt( lastVisible).source == 1)
                    {
                        MainCanvas.drawMoreBelow( g,
                            listX + viewWidth - 6, listY + viewHeight - 6);
                    }
                    else if ( !itemAt( lastVisible).visible)
                    {
                        MainCanvas.drawMoreBelow( g,
                            listX + viewWidth - 6, listY + viewHeight - 6);
                    }
                    else if ( itemAt( lastVisible).depth + lastVisible !=
                        items.size() - 1)
                    {
                        MainCanvas.drawMoreBelow( g,
                            listX + viewWidth - 6, listY + viewHeight - 6);
                    }
                }
            }
        }
    }//end of paint()//@param g


    //@param x
    //@param y
    //@param isFocused
    //@param source
    //@param g
    //start of drawSpecialRow()//@param x
    private static void drawSpecialRow( int x, int y, boolean isFocused, int source, Graphics g)
    {
        // Draws the chat-rooms row (source 3) or, for any other source, the mail row with
        // MainCanvas.mailCount in its label; focus gives bold text and a boxed label.
        g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, isFocused == true ?
            Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String specialName = null;

        if ( source == 3)
        { specialName = "Chat Rooms"; }
        else
        { specialName = "Mail (" + MainCanvas.mailCount + ")"; }

        // The label width leaves room for the indents and the icon: with viewWidth 172 it is 172 -
        // 6 - 12 - 4 = 150.
        label = MainCanvas.fitText( specialName,
            viewWidth - 2 * indent - iconWidth - 4, g);

        if ( isFocused)
        {
            g.setColor( 242, 245, 251);
            // The box spans the fitted label plus 3 pixels and is inset one pixel from the row's
            // top and bottom.
            g.fillRect( x + 2 * indent + iconWidth, y + 1,
                g.getFont().stringWidth( label) + 3, rowHeight - 2);
            g.setColor( 51, 85, 153);
            g.drawRect( x + 2 * indent + iconWidth, y + 1,
                g.getFont().stringWidth( label) + 3, rowHeight - 2);
        }

        g.setColor( 0x000000);
        g.drawString( label, x + 2 * indent + iconWidth + 2,
            y + rowHeight / 2 - MainCanvas.getTextLineHeight( g) / 2,
                Graphics.TOP | Graphics.LEFT);
        // The 12-pixel icon is vertically centred: palette 40 for chat rooms, and 38 or 39 for
        // mail depending on whether mailCount is positive.
        g.drawRGB( MainCanvas.getPaletteImage( source == 3 ? 40 :
            ( MainCanvas.mailCount > 0 ? 38 : 39)), 0, 12, x + indent,
                y + rowHeight / 2 - 6, 12, 12, true);
    }//end of drawSpecialRow()//@param x


    //@param x
    //@param y
    //@param isFocused
    //@param groupName
    //@param doCollapse
    //@param g
    //start of drawGroupRow()//@param x
    private static void drawGroupRow( int x, int y, boolean isFocused, String groupName,
        boolean doCollapse, Graphics g)
    {
        // Draws a header: the name in the same blue as the focus outline, preceded by icon 5 when
        // doCollapse (the header's visible flag) is true and icon 4 otherwise.
        g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, isFocused == true ?
            Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Reserves 10 pixels beside the icon when there is a name and 4 when it is null.
        label = MainCanvas.fitText( groupName,
            viewWidth - 2 * indent - iconWidth - ( groupName != null ? 10 : 4), g);

        if ( isFocused)
        {
            g.setColor( 242, 245, 251);
            g.fillRect( x + 2 * indent + iconWidth, y + 1,
                g.getFont().stringWidth( label) + 3, rowHeight - 2);
            g.setColor( 51, 85, 153);
            g.drawRect( x + 2 * indent + iconWidth, y + 1,
                g.getFont().stringWidth( label) + 3, rowHeight - 2);
        }

        g.setColor( 51, 85, 153);
        g.drawString( label, x + 2 * indent + iconWidth + 2,
            y + rowHeight / 2 - MainCanvas.getTextLineHeight( g) / 2,
                Graphics.TOP | Graphics.LEFT);
        g.drawRGB( doCollapse == true ?
            MainCanvas.getPaletteImage( 5) : MainCanvas.getPaletteImage( 4), 0, 12, x + indent,
                y + rowHeight / 2 - 6, 12, 12, true);
    }//end of drawGroupRow()//@param x


    //start of drawContactRow()
    private static void drawContactRow( int x, int y,
        boolean isFocused, String name, int status,
            Graphics g, String network)
    {
        // Draws a contact indented further than headers: with the defaults iconSpacing 4 and
        // iconWidth 12, the icon sits at x + 8 and the name at x + 26.
        g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, isFocused == true ?
            Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        label = MainCanvas.fitText( name, viewWidth - iconWidth -
            3 * iconSpacing - 10, g);

        if ( isFocused)
        {
            g.setColor( 242, 245, 251);
            g.fillRect( x + 3 * iconSpacing + iconWidth,
                y + 1, g.getFont().stringWidth( label) + 3, rowHeight - 2);
            g.setColor( 51, 85, 153);
            g.drawRect( x + 3 * iconSpacing + iconWidth,
                y + 1, g.getFont().stringWidth( label) + 3, rowHeight - 2);
        }

        // Each of the five labels paint passes sets a base palette index of 8, 12, 16, 20 or 24;
        // an unmatched label keeps the previous iconIndex.
        if ( network.equals( "mig33"))
        { iconIndex = 8; }
        else if ( network.equals( "MSN"))
        { iconIndex = 12; }
        else if ( network.equals( "Yahoo!"))
        { iconIndex = 20; }
        else if ( network.equals( "AIM"))
        { iconIndex = 24; }
        else if ( network.equals( "Google Talk"))
        { iconIndex = 16; }

        // status (the contact's kind) picks a variant: 4 adds 1, 3 adds 2, 99 adds 3, and any
        // other value adds nothing; e.g. base 12 with status 3 uses icon 14.
        if ( status == 4)
        { iconIndex++; }
        else if ( status == 3)
        { iconIndex += 2; }
        else if ( status == 99)
        { iconIndex += 3; }

        g.drawRGB( MainCanvas.getPaletteImage( iconIndex), 0, 12,
            x + 2 * iconSpacing, y + rowHeight / 2 - 6, 12, 12, true);
        g.setColor( 0x000000);
        g.drawString( label, x + 3 * iconSpacing + iconWidth + 2,
            y + rowHeight / 2 - MainCanvas.getTextLineHeight( g) / 2,
                Graphics.TOP | Graphics.LEFT);
    }//end of drawContactRow()
}//end of Roster class
