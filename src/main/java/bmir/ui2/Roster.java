/*
 * Keeps the ordered list of header and contact rows for the main screen, and handles scrolling,
 * selection and painting for it. All rows live in one static Vector that most methods lock on. A
 * kind-0 header is followed by its kind-1 children: its depth counts them, and a set visible flag
 * makes the layout skip them. The page is described by topIndex, bottomIndex and selectedIndex,
 * and most edits end by calling computeBottomIndex so that bottomIndex matches how many rows fit
 * in visibleHeight. Renames and status changes remove an item and insert it again so insertItem
 * re-sorts it. paint reads the same indices and lays rows out either down from the top or up from
 * the bottom, and redrawPending forces the top-down layout.
 */
package bmir.ui2;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.ui2.com.projectgoth.Roshan.MainCanvas;

/**
 * Most state is static and shared by every instance, including the item list, topIndex and
 * selectedIndex; only canvas, bottomIndex, networkLabel and the draw origin x, y belong to an
 * instance.
 */
public final class Roster
{

    /**
     * Must run before any static method that touches items, because items is only assigned here;
     * it also creates a fresh list, dropping rows held by an earlier instance.
     */
    public Roster(MainCanvas _canvas)
    {
        bottomIndex = 0;
        canvas = _canvas;
        items = new Vector();
        selectedIndex = 0;
        // Row height follows the font plus 6 pixels of padding but never drops below the 12-pixel
        // icon plus one; for example a 10-pixel line gives 16, while a 5-pixel line gives 11,
        // which is raised to 13.
        rowHeight = canvas.textLineHeight + 6;
        if(rowHeight < iconWidth + 1)
            rowHeight = iconWidth + 1;
        // The list always starts with one default row, plus a second row built from a byte
        // argument when a mail URL is set; getContactItems starts its scan at 1, past this first
        // row.
        items.addElement(new FormField());
        if(MainCanvas.mailUrl != null)
            items.addElement(new FormField((byte)0));
    }

    /**
     * Setting this to true makes the next paint lay rows out from topIndex downward; paint clears
     * it after use.
     */
    public static void setRedrawPending(boolean pending)
    {
        redrawPending = pending;
    }

    public static int size()
    {
        return items.size();
    }

    /**
     * Shows the last page: the selection and bottomIndex move to the last drawn row, then rows are
     * counted backwards by rowHeight until visibleHeight is used up, which gives topIndex.
     */
    public final void pageUp()
    {
        synchronized(items)
        {
            // If the list ends in hidden children (kind 1 with flags 1), step back over the whole
            // kind-1 run to its header, so that bottomIndex rests on a row that is drawn.
            int index = items.size() - 1;
            for(; itemAt(index).kind == 1 && itemAt(index).flags == 1;)
            {
                for(index--; itemAt(index).kind == 1; index--);
            }

            bottomIndex = index;
            selectedIndex = index;
            int yCount;
            // Each pass costs one row, and a hidden child run is passed over for free by stepping
            // back to its header; the loop stops once the height goes negative or the start is
            // reached, and topIndex is the last index counted.
            for(yCount = visibleHeight; yCount >= 0 && index >= 0; index--)
            {
                for(yCount -= rowHeight; itemAt(index).kind == 1 && itemAt(index).flags == 1;)
                {
                    for(index--; itemAt(index).kind == 1; index--);
                }

            }

            topIndex = index + 1;
        }
        ((Canvas)canvas).repaint();
    }

    /**
     * The first press moves the selection to the bottom row; a second press at the bottom turns
     * the page, so the old bottom becomes the new top.
     */
    public final void pageDown()
    {
        synchronized(items)
        {
            if(selectedIndex != bottomIndex)
            {
                selectedIndex = bottomIndex;
            } else
            {
                topIndex = bottomIndex;
                int yc = 0;
                int i = bottomIndex;
                // Counts forward one row per drawn item; a header whose visible flag is set also
                // jumps over its depth children, the same way the top-down paint loop does.
                for(; yc < visibleHeight && i <= items.size() - 1;)
                {
                    if(itemAt(i).kind == 0 && itemAt(i).visible)
                        i += itemAt(i).depth;
                    yc += rowHeight;
                    i++;
                }

                // Less than a full page remains below, so the last full page is shown through
                // pageUp instead.
                if(yc < visibleHeight)
                    pageUp();
                else
                {
                    // i has run one past the last row that fit, so the new bottom and selection
                    // are i - 1.
                    bottomIndex = i - 1;
                    selectedIndex = i - 1;
                }
            }
        }
        ((Canvas)canvas).repaint();
    }

    /**
     * Resets the view and the selection to the first element and recomputes where the first page
     * ends.
     */
    public final void scrollToTop()
    {
        synchronized(items)
        {
            topIndex = 0;
            selectedIndex = 0;
            computeBottomIndex(topIndex);
        }
        ((Canvas)canvas).repaint();
    }

    /**
     * Mirror of pageDown: the first press moves the selection to the top row, and a second press
     * pages backwards so the old top becomes the bottom.
     */
    public final void scrollUp()
    {
        synchronized(items)
        {
            if(selectedIndex != topIndex)
            {
                selectedIndex = topIndex;
            } else
            {
                bottomIndex = topIndex;
                int yc = visibleHeight;
                int i = topIndex;
                // Walks back from the old top and charges rowHeight only for rows that are drawn,
                // so hidden children cost nothing; with visibleHeight 100 and rowHeight 20 it
                // stops after six drawn rows have been charged.
                for(; yc >= 0 && i >= 0; i--)
                    if(itemAt(i).kind != 1 || itemAt(i).flags != 1)
                        yc -= rowHeight;

                // Reaching the start with height still left means less than a page lies above, so
                // the view snaps to the top.
                if(yc >= 0)
                {
                    scrollToTop();
                } else
                {
                    topIndex = i + 1;
                    selectedIndex = i + 1;
                }
            }
        }
        ((Canvas)canvas).repaint();
    }

    /**
     * Moves the selection down one drawn row. When the selection is already at the bottom, the
     * view scrolls by one row; when no drawn row follows bottomIndex, it wraps to the top.
     */
    public final void scrollDown()
    {
        synchronized(items)
        {
            if(selectedIndex >= bottomIndex)
            {
                // nextSelectable returns its argument unchanged when no drawn row follows, which
                // is the signal to wrap; scrollToTop already recomputes the page end, hence the
                // early return.
                if(nextSelectable(bottomIndex) == bottomIndex)
                {
                    scrollToTop();
                    return;
                }
                topIndex = nextSelectable(topIndex);
            }
            selectedIndex = nextSelectable(selectedIndex);
            computeBottomIndex(topIndex);
        }
    }

    /**
     * Moves the selection up one drawn row and scrolls the view with it when it sits on topIndex;
     * from index 0 it wraps to the last page through pageUp.
     */
    public final void selectPrevious()
    {
        synchronized(items)
        {
            if(selectedIndex > 0)
            {
                if(selectedIndex == topIndex)
                {
                    selectedIndex = topIndex = prevSelectable(topIndex);
                    // A one-row scroll changes the top row, so the next paint must lay out
                    // top-down from the new topIndex.
                    redrawPending = true;
                } else
                {
                    selectedIndex = prevSelectable(selectedIndex);
                }
                computeBottomIndex(topIndex);
            } else
            {
                pageUp();
            }
        }
        ((Canvas)canvas).repaint();
    }

    /**
     * Returns the index of the drawn row before i. When i is inside the list it needs i >= 1,
     * since item i - 1 is read.
     */
    private int prevSelectable(int i)
    {
        synchronized(items)
        {
            // An index past the end, as after a removal at the tail, simply steps back one.
            if(i > items.size() - 1)
                return i - 1;
            // When hidden children come before i, back over the run and land on their header or on
            // the last child that isn't hidden. Otherwise an item of kind 3 at i keeps the index
            // unchanged, so the selection doesn't move above it.
            if(itemAt(i - 1).kind == 1)
            {
                while(itemAt(i - 1).kind == 1 && itemAt(i - 1).flags == 1) 
                    i--;
            } else
            if(itemAt(i).kind == 3)
                return i;
            return i - 1;
        }
    }

    /**
     * Returns the next drawn row after i, or i itself when i is last or only hidden children
     * follow. For example, with header, hidden child, hidden child, header at 0 to 3,
     * nextSelectable(0) skips 1 and 2 and returns 3; without the last header it returns 0.
     */
    private int nextSelectable(int i)
    {
        synchronized(items)
        {
            if(i + 1 <= items.size() - 1)
            {
                // j keeps the starting index so it can be returned if skipping hidden children
                // runs off the end.
                int j = i;
                if(itemAt(i + 1).kind == 1)
                {
                    while(i + 1 <= items.size() - 1 && itemAt(i + 1).kind == 1 && itemAt(i + 1).flags == 1) 
                        i++;
                }
                if(i + 1 > items.size() - 1)
                    return j;
                else
                    return i + 1;
            }
            return i;
        }
    }

    /**
     * An index on or past the last element is pulled back one drawn row through prevSelectable;
     * smaller indices pass through unchanged.
     */
    private int clampToSelectable(int i)
    {
        synchronized(items)
        {
            if(i >= items.size() - 1)
                i = prevSelectable(i);
            return i;
        }
    }

    /**
     * Removes the element that findItemIndex matches (a header by width, a child by width plus
     * index) and keeps topIndex, selectedIndex and bottomIndex in step. Returns false and changes
     * nothing when no element matches.
     */
    public final boolean removeItem(FormField field)
    {
        synchronized(items)
        {
            int itemIndex = findItemIndex(field);
            if(itemIndex != -1)
            {
                if(field.kind == 1)
                {
                    // For a child, its header is found through a probe field carrying the child's
                    // width, and adjustDepth(1, 1) updates that header's depth for the child about
                    // to leave.
                    int groupIndex = findItemIndex(new FormField("", field.width, false, 0));
                    itemAt(groupIndex).adjustDepth(1, 1);
                }
                // Removal shifts every later element down by one, so the indices are adjusted only
                // after it.
                items.removeElementAt(itemIndex);
                // topIndex moves back one drawn row when the removed element was above it, or when
                // it was the top row and was also the last element, which leaves topIndex past the
                // end.
                if(itemIndex < topIndex || itemIndex == topIndex && itemIndex == items.size())
                    topIndex = prevSelectable(topIndex);
                if(itemIndex < selectedIndex || itemIndex == topIndex && itemIndex == items.size())
                    selectedIndex = prevSelectable(selectedIndex);
                // Keeps the selection off the last element and off positions past the end before
                // the page end is recomputed.
                selectedIndex = clampToSelectable(selectedIndex);
                computeBottomIndex(topIndex);
                return true;
            }
            return false;
        }
    }

    /**
     * Inserts field at its sorted place: headers by case-insensitive text, children inside their
     * header's run, and any other kind at index 0. With repaint true the view and the selection
     * jump to the new element; with false the current view is kept and any index at or after the
     * insertion point is shifted.
     */
    public final void insertItem(FormField field, boolean repaint, boolean isMail)
    {
        synchronized(items)
        {
            int i = 0;
            if(field.kind == 0)
            {
                // A header goes before the first existing header whose lowercased text is greater
                // or equal, so an equal text goes ahead of the existing one; if there is none, it
                // goes at the end.
                for(; i < items.size(); i++)
                    if(itemAt(i).kind == 0 && itemAt(i).text.toLowerCase().compareTo(field.text.toLowerCase()) >= 0)
                        break;

            } else
            if(field.kind == 1)
            {
                // Scans for the header whose width equals field.width; if there is none, i ends at
                // items.size() and the child is appended.
                do
                {
                    if(i >= items.size())
                        break;
                    if(itemAt(i).kind != 0 || itemAt(i).width != field.width)
                    {
                        i++;
                        continue;
                    }
                    // Updates the header's depth for the new child; when isMail is false, the
                    // header's visible flag is also cleared.
                    itemAt(i).adjustDepth(0, 1);
                    if(!isMail)
                        itemAt(i).visible = false;
                    // A depth of 1 means this is the group's only child, so it goes right after
                    // the header.
                    if(itemAt(i).depth == 1)
                    {
                        i++;
                        break;
                    }
                    i++;
                    // With isMail false, property 70 is set to 0 on every child already in the
                    // group.
                    if(!isMail)
                        updateGroupCount(0, i);
                    // Children are ordered with non-99 types first, each part sorted by lowercased
                    // name. A non-99 child goes before the first non-99 child whose name isn't
                    // smaller; if that child has the same index, it is removed so the new entry
                    // takes its place.
                    if(field.type != 99)
                    {
                        while(i <= items.size() - 1 && itemAt(i).kind == 1 && itemAt(i).type != 99) 
                        {
                            if(itemAt(i).name.toLowerCase().compareTo(field.name.toLowerCase()) < 0)
                            {
                                i++;
                                continue;
                            }
                            if(itemAt(i).index == field.index)
                                items.removeElementAt(i);
                            break;
                        }
                        break;
                    }
                    // A type-99 child skips the whole non-99 part, then sorts among the type-99
                    // children by name, with the same same-index replacement.
                    for(; i <= items.size() - 1 && itemAt(i).kind == 1 && itemAt(i).type != 99; i++);
                    for(; i <= items.size() - 1 && itemAt(i).kind == 1;)
                    {
                        if(itemAt(i).name.toLowerCase().compareTo(field.name.toLowerCase()) < 0)
                        {
                            i++;
                            continue;
                        }
                        if(itemAt(i).index == field.index)
                            items.removeElementAt(i);
                        break;
                    }

                    break;
                } while(true);
            }
            items.insertElementAt(field, i);
            // Keeping the view: an insertion at or before topIndex or selectedIndex pushes that
            // row down one place, so each index follows its row to the next drawn position.
            if(!repaint)
            {
                if(i <= topIndex)
                    topIndex = nextSelectable(topIndex);
                if(i <= selectedIndex)
                    selectedIndex = nextSelectable(selectedIndex);
                computeBottomIndex(topIndex);
                // If the shifted selection now falls below the page, the view scrolls one more row
                // so the selection stays on screen.
                if(bottomIndex < selectedIndex)
                {
                    topIndex = nextSelectable(topIndex);
                    computeBottomIndex(topIndex);
                }
            } else
            {
                // Jumping to the new element makes it both the top row and the selected row, and
                // redrawPending forces a top-down layout from it.
                topIndex = i;
                selectedIndex = i;
                computeBottomIndex(topIndex);
                redrawPending = true;
            }
        }
    }

    /**
     * Puts idx at the top of the view and selects it; computeBottomIndex reads idx as an element,
     * so it must be in range.
     */
    public final void setSelectedIndex(int idx)
    {
        synchronized(items)
        {
            selectedIndex = topIndex = idx;
            computeBottomIndex(topIndex);
            redrawPending = true;
        }
    }

    /**
     * Sets bottomIndex to the last element that fits when rows are laid out from idx. Each drawn
     * row costs rowHeight, and a header whose visible flag is set jumps over its depth children.
     * Returns true, and sets redrawPending, when the rows run out before the height is filled.
     * Example: with visibleHeight 100 and rowHeight 20, five plain rows from idx 0 use the height
     * exactly, so bottomIndex becomes 4 and false is returned.
     */
    private boolean computeBottomIndex(int idx)
    {
        synchronized(items)
        {
            int i = idx;
            int yCount = visibleHeight;
            for(; yCount > 0 && i <= items.size() - 1; i++)
            {
                if(itemAt(i).kind == 0 && itemAt(i).depth > 0 && itemAt(i).visible)
                {
                    // When the skipped children reach the end of the list, the header is the last
                    // row, so bottomIndex stays on the header and the loop stops.
                    if(i + itemAt(i).depth == items.size() - 1)
                    {
                        i++;
                        yCount -= rowHeight;
                        break;
                    }
                    // Children are jumped only while another row would still fit, so a header on
                    // the final row keeps bottomIndex on itself rather than on its last child.
                    if(yCount - rowHeight > 0)
                        i += itemAt(i).depth;
                }
                yCount -= rowHeight;
            }

            bottomIndex = i - 1;
            if(yCount > 0)
            {
                redrawPending = true;
                return true;
            }
            return false;
        }
    }

    /**
     * Renames canvas.selectedGroup through property 55 and moves it, with its children, to its new
     * sorted place, then selects it.
     */
    public final void renameSelected(String text)
    {
        synchronized(items)
        {
            canvas.selectedGroup.setProperty(55, text);
            int idx = findItemIndex(canvas.selectedGroup);
            Vector groupItems = new Vector();
            if(canvas.selectedGroup.depth > 0)
            {
                // The children are copied first, then removed from the last index backwards, so
                // each removal leaves the indices still to be visited unchanged.
                for(int i = idx + 1; i <= idx + canvas.selectedGroup.depth; i++)
                    groupItems.addElement(itemAt(i));

                for(int i = idx + canvas.selectedGroup.depth; i > idx; i--)
                    removeItem(itemAt(i));

            }
            // Removing and reinserting the header lets insertItem place it again in text order;
            // each child then goes back into the group through the same sorted insertion.
            removeItem(canvas.selectedGroup);
            insertItem(canvas.selectedGroup, true, canvas.selectedGroup.visible);
            for(int i = 0; i < groupItems.size(); i++)
                insertItem((FormField)groupItems.elementAt(i), true, canvas.selectedGroup.visible);

            // Each reinsertion moved the view to the inserted row, so the header is put on top and
            // selected last.
            setSelectedIndex(findItemIndex(canvas.selectedGroup));
        }
    }

    /**
     * Applies new values to the child whose index equals i: each argument other than -1 is written
     * to its property code (i1 to 58, i2 to 60, i3 to 76, i4 to 78, i5 to 80). It then derives a
     * combined status, reports it to the canvas, and re-sorts or drops the child. When no child
     * matches, selectedItem stays null and nothing else changes.
     */
    public final void updateSelectedItem(int i, int i1, int i2, int i3, int i4, int i5)
    {
        synchronized(items)
        {
            selectedItem = null;
            int j = 0;
            do
            {
                if(j >= items.size())
                    break;
                if(itemAt(j).kind != 1 || itemAt(j).index != i)
                {
                    j++;
                    continue;
                }
                selectedItem = itemAt(j);
                if(i1 != -1)
                    selectedItem.setProperty(58, (new StringBuffer()).append(i1).toString());
                if(i2 != -1)
                    selectedItem.setProperty(60, (new StringBuffer()).append(i2).toString());
                if(i3 != -1)
                    selectedItem.setProperty(76, (new StringBuffer()).append(i3).toString());
                if(i4 != -1)
                    selectedItem.setProperty(78, (new StringBuffer()).append(i4).toString());
                if(i5 != -1)
                    selectedItem.setProperty(80, (new StringBuffer()).append(i5).toString());
                // b starts at 99 and takes the status of the first pair, in the order
                // caption/align, hintText/style, extra/weight, title/colorCode, link/sizeCode,
                // whose field is set and whose status isn't 99. Failing that, it takes the status
                // of the first set field even if that is 99. paint picks its network label in the
                // same field order.
                byte b = 99;
                if(selectedItem.caption != null && selectedItem.align != 99)
                    b = selectedItem.align;
                else
                if(selectedItem.hintText != null && selectedItem.style != 99)
                    b = selectedItem.style;
                else
                if(selectedItem.extra != null && selectedItem.weight != 99)
                    b = selectedItem.weight;
                else
                if(selectedItem.title != null && selectedItem.colorCode != 99)
                    b = selectedItem.colorCode;
                else
                if(selectedItem.link != null && selectedItem.sizeCode != 99)
                    b = selectedItem.sizeCode;
                else
                if(selectedItem.caption != null)
                    b = selectedItem.align;
                else
                if(selectedItem.hintText != null)
                    b = selectedItem.style;
                else
                if(selectedItem.extra != null)
                    b = selectedItem.weight;
                else
                if(selectedItem.title != null)
                    b = selectedItem.colorCode;
                else
                if(selectedItem.link != null)
                    b = selectedItem.sizeCode;
                canvas.setContactStatus(i, b);
                selectedItem.setProperty(69, (new StringBuffer()).append(b).toString());
                boolean sel = false;
                // A child that was selected is reinserted with repaint true, so the view follows
                // it to its new place.
                if(j == Roster.selectedIndex)
                    sel = true;
                // The child is dropped outright when it has neither value nor caption, its
                // combined status is 99, some other field is set and offline contacts are hidden.
                // Otherwise it is removed and reinserted so insertItem places it again by type and
                // name.
                if(selectedItem.value == null && selectedItem.caption == null && b == 99 && (selectedItem.hintText != null || selectedItem.extra != null || selectedItem.link != null || selectedItem.title != null) && !MainCanvas.showOfflineContacts)
                {
                    removeItem(itemAt(j));
                } else
                {
                    removeItem(itemAt(j));
                    insertItem(selectedItem, sel, selectedItem.flags == 1);
                }
                // Only the first matching child is processed.
                break;
            } while(true);
        }
    }

    /**
     * Restores the same starting rows the constructor creates; topIndex, selectedIndex and
     * bottomIndex keep their old values.
     */
    public static void clearItems()
    {
        synchronized(items)
        {
            items.removeAllElements();
            items.addElement(new FormField());
            if(MainCanvas.mailUrl != null)
                items.addElement(new FormField((byte)0));
        }
    }

    /**
     * Writes n as property 70 on element i and on each kind-1 element that directly follows it.
     * The do-while writes element i before testing anything, so i must be a valid index.
     */
    private void updateGroupCount(int n, int i)
    {
        synchronized(items)
        {
            do
            {
                itemAt(i).setProperty(70, (new StringBuffer()).append(n).toString());
                i++;
            } while(i <= items.size() - 1 && itemAt(i).kind == 1);
        }
    }

    /**
     * Clears one network status from every child that uses it: n of 1, 2, 3 or 4 picks the
     * hintText, extra, link or title field; any other n only resets the view to the top. Matching
     * children are gathered first and then changed, because removing and reinserting during the
     * scan would shift the elements still to be visited.
     */
    public final void refreshNetwork(int n)
    {
        synchronized(items)
        {
            Vector v = new Vector();
            int i;
            for(i = 0; i < items.size(); i++)
                if(itemAt(i).kind == 1)
                    if(n == 1 && itemAt(i).hintText != null)
                        v.addElement(itemAt(i));
                    else
                    if(n == 2 && itemAt(i).extra != null)
                        v.addElement(itemAt(i));
                    else
                    if(n == 3 && itemAt(i).link != null)
                        v.addElement(itemAt(i));
                    else
                    if(n == 4 && itemAt(i).title != null)
                        v.addElement(itemAt(i));

            i = 0;
            int nV = 0;
            for(int j = 0; j < v.size(); j++)
            {
                FormField formfield = (FormField)v.elementAt(j);
                i = 0;
                // nV is the property code holding the chosen field's status, the same code
                // updateSelectedItem writes for it; i becomes 1 when that field is the only one of
                // the four set on the child.
                if(n == 1)
                {
                    nV = 60;
                    if(formfield.link == null && formfield.extra == null && formfield.title == null)
                        i = 1;
                } else
                if(n == 2)
                {
                    nV = 76;
                    if(formfield.link == null && formfield.hintText == null && formfield.title == null)
                        i = 1;
                } else
                if(n == 3)
                {
                    nV = 78;
                    if(formfield.extra == null && formfield.hintText == null && formfield.title == null)
                        i = 1;
                } else
                if(n == 4)
                {
                    nV = 80;
                    if(formfield.extra == null && formfield.hintText == null && formfield.link == null)
                        i = 1;
                }
                formfield.setProperty(nV, "99");
                // A child left with no other network field, no caption and no value is removed and
                // not reinserted.
                if(formfield.caption == null && formfield.value == null && i != 0)
                {
                    removeItem(formfield);
                    continue;
                }
                removeItem(formfield);
                // Property 69 is rebuilt: reset to 99, set from caption's align, then overwritten
                // in turn for each other set field while type is 99, so the last match in the
                // order hintText, extra, title, link wins.
                formfield.setProperty(69, "99");
                if(formfield.caption != null)
                    formfield.setProperty(69, (new StringBuffer()).append(formfield.align).toString());
                if(formfield.hintText != null && formfield.type == 99)
                    formfield.setProperty(69, (new StringBuffer()).append(formfield.style).toString());
                if(formfield.extra != null && formfield.type == 99)
                    formfield.setProperty(69, (new StringBuffer()).append(formfield.weight).toString());
                if(formfield.title != null && formfield.type == 99)
                    formfield.setProperty(69, (new StringBuffer()).append(formfield.colorCode).toString());
                if(formfield.link != null && formfield.type == 99)
                    formfield.setProperty(69, (new StringBuffer()).append(formfield.sizeCode).toString());
                // Reinserted with repaint false so the view doesn't move for each child; the view
                // is reset once after the loop.
                insertItem(formfield, false, formfield.flags == 1);
            }

            selectedIndex = 0;
            topIndex = 0;
            computeBottomIndex(0);
        }
    }

    /**
     * Returns the position of the first child whose index equals id, or -1.
     */
    public final int findIndexById(int id)
    {
        synchronized(items)
        {
            for(int i = 0; i < items.size(); i++)
                if(itemAt(i).kind == 1 && itemAt(i).index == id)
                    return i;

        }
        return -1;
    }

    /**
     * Returns the position of the first header whose width equals i, or -1.
     */
    public final int findContactIndex(int i)
    {
        synchronized(items)
        {
            for(int j = 0; j < items.size(); j++)
                if(itemAt(j).kind == 0 && itemAt(j).width == i)
                    return j;

        }
        return -1;
    }

    /**
     * Matches by value, not identity: a header matches on width, while a child is searched for
     * only in the kind-1 run right after a header with its width, and matches on index. Any other
     * kind, or no match, gives -1.
     */
    private int findItemIndex(FormField field)
    {
        synchronized(items)
        {
            for(int i = 0; i < items.size(); i++)
                if(itemAt(i).kind == 0)
                {
                    if(field.kind == 1)
                    {
                        if(itemAt(i).width == field.width)
                            for(i++; i < items.size() && itemAt(i).kind == 1; i++)
                                if(itemAt(i).index == field.index)
                                    return i;

                    } else
                    if(field.kind == 0 && itemAt(i).width == field.width)
                        return i;
                }

        }
        return -1;
    }

    public static int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Builds a new vector holding every header after element 0, in list order, stores it in
     * contactItems and returns it.
     */
    public final Vector getContactItems()
    {
        synchronized(items)
        {
            contactItems = new Vector();
            for(int i = 1; i < items.size(); i++)
                if(itemAt(i).kind == 0)
                    contactItems.addElement(itemAt(i));

        }
        return contactItems;
    }

    /**
     * Unchecked access: an index outside 0 to size() - 1 throws ArrayIndexOutOfBoundsException
     * from Vector.elementAt.
     */
    public static FormField itemAt(int i)
    {
        return (FormField)items.elementAt(i);
    }

    /**
     * Sets the visible flag of the selected element and writes 1 or 0 in property 70 of the
     * children starting at i + 1, so i is expected to be that element's index; then it recomputes
     * the page end. It locks on this instance rather than on items.
     */
    public final void setItemOpen(boolean flag, int i)
    {
        synchronized(this)
        {
            itemAt(selectedIndex).visible = flag;
            updateGroupCount(flag ? 1 : 0, i + 1);
            computeBottomIndex(topIndex);
        }
    }

    /**
     * Draws the background icon, then the rows either down from topIndex or up from bottomIndex,
     * plus scroll markers at the right edge.
     */
    public final void paint(Graphics g)
    {
        synchronized(items)
        {
            // 0 draws downward from topIndex, 1 draws upward from bottomIndex
            int ndir = 0;
            x = margin;
            y = MainCanvas.headerHeight + margin + 2;
            // Icon 42 is drawn first, centred in the list area, so the rows are painted over it.
            g.drawRGB(MainCanvas.getEmoticonPixels(42), 0, MainCanvas.avatarWidth, margin + (listWidth - 6) / 2 - MainCanvas.avatarWidth / 2, MainCanvas.headerHeight + margin + visibleHeight / 2 - MainCanvas.avatarHeight / 2, MainCanvas.avatarWidth, MainCanvas.avatarHeight, true);
            if(redrawPending)
            {
                redrawPending = false;
                ndir = 0;
            } else
            if(topIndex != bottomIndex)
            {
                // With the selection at the bottom, the rows from topIndex to bottomIndex are
                // measured; if they fill or overflow the height, layout switches to bottom-up so
                // the selected last row is aligned to the lower edge.
                if(selectedIndex == bottomIndex)
                {
                    int yCount = visibleHeight;
                    for(int i = topIndex; yCount > 0 && i <= bottomIndex;)
                    {
                        if(itemAt(i).kind == 0 && itemAt(i).depth > 0 && itemAt(i).visible)
                            i += itemAt(i).depth;
                        i++;
                        yCount -= rowHeight;
                    }

                    ndir = yCount <= 0 ? 1 : 0;
                } else
                if(selectedIndex != topIndex)
                    ndir = lastScrollDirection != 0 ? 1 : 0;
            }
            // Remembered so that a later paint with the selection inside the page keeps this
            // direction; a selection on topIndex, or topIndex equal to bottomIndex, always draws
            // top-down.
            lastScrollDirection = ndir;
            // Top-down starts at offset 0 from topIndex; bottom-up starts just above the lower
            // edge, and each row is drawn ending at the current offset.
            int yCount = ndir == 0 ? 0 : visibleHeight - margin - 2;
            int ndex = ndir == 0 ? topIndex : bottomIndex;
            if(ndir == 0)
            {
                for(; yCount < visibleHeight && ndex <= items.size() - 1; ndex++)
                {
                    // A header whose visible flag is set draws itself and then jumps over its
                    // depth children, which aren't drawn.
                    if(itemAt(ndex).kind == 0)
                    {
                        drawContactRow(x, y + yCount, ndex == selectedIndex, itemAt(ndex).text, itemAt(ndex).visible, g);
                        if(itemAt(ndex).depth > 0 && itemAt(ndex).visible)
                            ndex += itemAt(ndex).depth;
                    } else
                    if(itemAt(ndex).kind == 1)
                    {
                        // The label starts at the default and is replaced only when caption is
                        // missing or its status is 99. It prefers a set field with a non-99 status
                        // and otherwise, while caption is missing, falls back to the first set
                        // field.
                        FormField formfield = itemAt(ndex);
                        networkLabel = "mig33";
                        if(formfield.caption == null || formfield.align == 99)
                            if(formfield.hintText != null && formfield.style != 99)
                                networkLabel = "MSN";
                            else
                            if(formfield.extra != null && formfield.weight != 99)
                                networkLabel = "Yahoo!";
                            else
                            if(formfield.title != null && formfield.colorCode != 99)
                                networkLabel = "Google Talk";
                            else
                            if(formfield.link != null && formfield.sizeCode != 99)
                                networkLabel = "AIM";
                            else
                            if(formfield.caption == null)
                                if(formfield.hintText != null)
                                    networkLabel = "MSN";
                                else
                                if(formfield.extra != null)
                                    networkLabel = "Yahoo!";
                                else
                                if(formfield.title != null)
                                    networkLabel = "Google Talk";
                                else
                                if(formfield.link != null)
                                    networkLabel = "AIM";
                        drawNetworkContactRow(x, y + yCount, ndex == selectedIndex, formfield.name, formfield.type, g, networkLabel);
                    } else
                    {
                        drawGroupHeader(x, y + yCount, ndex == selectedIndex, itemAt(ndex).kind, g);
                    }
                    yCount += rowHeight;
                }

                // A bottom marker shows that the last row overflowed the height, and a top marker
                // shows that rows exist above topIndex.
                if(yCount > visibleHeight)
                    MainCanvas.drawCornerBottomLeft(g, x + listWidth - 6, y + visibleHeight - 6);
                if(topIndex != 0)
                    MainCanvas.drawCornerTopLeft(g, x + listWidth - 6, y + 2);
            } else
            {
                for(; yCount > 0 && ndex >= 0; ndex--)
                {
                    // Going bottom-up, every header costs a row, and hidden children are skipped
                    // one by one through their flags rather than through the header's depth; only
                    // children with flags 0 are drawn and charged.
                    if(itemAt(ndex).kind == 0)
                    {
                        drawContactRow(x, y + yCount - rowHeight, ndex == selectedIndex, itemAt(ndex).text, itemAt(ndex).visible, g);
                        yCount -= rowHeight;
                    } else
                    if(itemAt(ndex).kind == 1)
                    {
                        FormField formfield = itemAt(ndex);
                        networkLabel = "mig33";
                        if(formfield.caption == null || formfield.align == 99)
                            if(formfield.hintText != null && formfield.style != 99)
                                networkLabel = "MSN";
                            else
                            if(formfield.extra != null && formfield.weight != 99)
                                networkLabel = "Yahoo!";
                            else
                            if(formfield.title != null && formfield.colorCode != 99)
                                networkLabel = "Google Talk";
                            else
                            if(formfield.link != null && formfield.sizeCode != 99)
                                networkLabel = "AIM";
                            else
                            if(formfield.caption == null)
                                if(formfield.hintText != null)
                                    networkLabel = "MSN";
                                else
                                if(formfield.extra != null)
                                    networkLabel = "Yahoo!";
                                else
                                if(formfield.title != null)
                                    networkLabel = "Google Talk";
                                else
                                if(formfield.link != null)
                                    networkLabel = "AIM";
                        if(formfield.flags == 0)
                        {
                            drawNetworkContactRow(x, y + yCount - rowHeight, ndex == selectedIndex, formfield.name, formfield.type, g, networkLabel);
                            yCount -= rowHeight;
                        }
                    } else
                    {
                        drawGroupHeader(x, y + yCount - rowHeight, ndex == selectedIndex, itemAt(ndex).kind, g);
                        yCount -= rowHeight;
                    }
                }

                // The top marker appears when the height was used up before the start of the list
                // was reached.
                if(yCount <= 0)
                    MainCanvas.drawCornerTopLeft(g, x + listWidth - 6, y + 2);
                // Given an element after bottomIndex, the bottom marker is drawn when that element
                // is a header; failing that, when bottomIndex holds a child, a header whose
                // visible flag is clear, or a flagged header whose children stop before the end of
                // the list.
                if(bottomIndex + 1 <= items.size() - 1)
                    if(itemAt(bottomIndex + 1).kind == 0)
                        MainCanvas.drawCornerBottomLeft(g, x + listWidth - 6, y + visibleHeight - 6);
                    else
                    if(itemAt(bottomIndex).kind == 1)
                        MainCanvas.drawCornerBottomLeft(g, x + listWidth - 6, y + visibleHeight - 6);
                    else
                    if(!itemAt(bottomIndex).visible)
                        MainCanvas.drawCornerBottomLeft(g, x + listWidth - 6, y + visibleHeight - 6);
                    else
                    if(itemAt(bottomIndex).depth + bottomIndex != items.size() - 1)
                        MainCanvas.drawCornerBottomLeft(g, x + listWidth - 6, y + visibleHeight - 6);
            }
        }
    }

    /**
     * Draws a header that isn't a contact group: the fixed label for kind 3, otherwise a label
     * with MainCanvas.pendingUploads in brackets, with a 12-by-12 icon on the left.
     */
    private static void drawGroupHeader(int xV, int yV, boolean flag, int nT, Graphics g)
    {
        // Proportional small font, bold when selected (face 64, style 1, size 8 in the MIDP Font
        // constants); all three row painters use this choice.
        g.setFont(Font.getFont(64, flag ? 1 : 0, 8));
        // The label is truncated to the width left after the icon column: listWidth minus two
        // gaps, the 12-pixel icon and 4 pixels, so a listWidth of 172 leaves 150.
        labelText = MainCanvas.truncateText(nT == 3 ? "Chat Rooms" : (new StringBuffer()).append("Mail (").append(MainCanvas.pendingUploads).append(")").toString(), listWidth - 2 * gap - iconWidth - 4, g);
        if(flag)
        {
            g.setColor(242, 245, 251);
            // The selection box fits the truncated text plus 3 pixels and is inset one pixel from
            // the top and bottom of the row.
            g.fillRect(xV + 2 * gap + iconWidth, yV + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(xV + 2 * gap + iconWidth, yV + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
        }
        g.setColor(0, 0, 0);
        // Anchor 20 is TOP|LEFT, and the offset centres the text vertically in the row.
        g.drawString(labelText, xV + 2 * gap + iconWidth + 2, yV + rowHeight / 2 - MainCanvas.getTextHeight(g) / 2, 20);
        // Icon 40 marks kind 3; otherwise it is 38 when pendingUploads is positive and 39 when it
        // is zero or less.
        g.drawRGB(MainCanvas.getEmoticonPixels(nT == 3 ? 40 : MainCanvas.pendingUploads > 0 ? 38 : 39), 0, 12, xV + gap, yV + rowHeight / 2 - 6, 12, 12, true);
    }

    /**
     * Draws a header row: its truncated text beside the icon column, a highlight when selected,
     * and icon 5 or 4 chosen by flag1, which paint passes as the header's visible flag.
     */
    private static void drawContactRow(int xV, int yV, boolean flag, String text, boolean flag1, Graphics g)
    {
        g.setFont(Font.getFont(64, flag ? 1 : 0, 8));
        // A non-null text reserves 10 pixels at the right instead of 4.
        labelText = MainCanvas.truncateText(text, listWidth - 2 * gap - iconWidth - (text != null ? 10 : 4), g);
        if(flag)
        {
            g.setColor(242, 245, 251);
            g.fillRect(xV + 2 * gap + iconWidth, yV + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(xV + 2 * gap + iconWidth, yV + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
        }
        g.setColor(51, 85, 153);
        g.drawString(labelText, xV + 2 * gap + iconWidth + 2, yV + rowHeight / 2 - MainCanvas.getTextHeight(g) / 2, 20);
        if(flag1)
            g.drawRGB(MainCanvas.getEmoticonPixels(5), 0, 12, xV + gap, yV + rowHeight / 2 - 6, 12, 12, true);
        else
            g.drawRGB(MainCanvas.getEmoticonPixels(4), 0, 12, xV + gap, yV + rowHeight / 2 - 6, 12, 12, true);
    }

    /**
     * Draws a child row indented by 3 * indentStep (12 pixels) instead of the header's 2 * gap
     * (6), with its icon at 2 * indentStep.
     */
    private static void drawNetworkContactRow(int xV, int yV, boolean flag, String text, int nT, Graphics g, String networkLabel)
    {
        g.setFont(Font.getFont(64, flag ? 1 : 0, 8));
        labelText = MainCanvas.truncateText(text, listWidth - iconWidth - 3 * indentStep - 10, g);
        if(flag)
        {
            g.setColor(242, 245, 251);
            g.fillRect(xV + 3 * indentStep + iconWidth, yV + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(xV + 3 * indentStep + iconWidth, yV + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
        }
        // The label picks a base icon, and nT adds 1 for 4, 2 for 3 and 3 for 99, while other
        // values add nothing; a label mapped to 12 with nT 3 gives icon 14.
        if(networkLabel.equals("mig33"))
            iconIndex = 8;
        else
        if(networkLabel.equals("MSN"))
            iconIndex = 12;
        else
        if(networkLabel.equals("Yahoo!"))
            iconIndex = 20;
        else
        if(networkLabel.equals("AIM"))
            iconIndex = 24;
        else
        if(networkLabel.equals("Google Talk"))
            iconIndex = 16;
        if(nT == 4)
            iconIndex++;
        else
        if(nT == 3)
            iconIndex += 2;
        else
        if(nT == 99)
            iconIndex += 3;
        g.drawRGB(MainCanvas.getEmoticonPixels(iconIndex), 0, 12, xV + 2 * indentStep, yV + rowHeight / 2 - 6, 12, 12, true);
        g.setColor(0, 0, 0);
        g.drawString(labelText, xV + 3 * indentStep + iconWidth + 2, yV + rowHeight / 2 - MainCanvas.getTextHeight(g) / 2, 20);
    }

    private MainCanvas canvas;
    /**
     * Computed by the constructor and shared by every instance.
     */
    private static int rowHeight;
    private static int margin = 2;
    private static int gap = 3;
    /**
     * visibleHeight and listWidth are fixed when the class is initialized, from the MainCanvas
     * values at that moment, so those values must be set before Roster is first used.
     */
    private static int visibleHeight = MainCanvas.contentHeight - 2 * margin;
    private static int listWidth = MainCanvas.screenWidth - 2 * margin;
    private static int indentStep = 4;
    private static int iconWidth = 12;
    /**
     * Set when the next paint must lay out from topIndex downward; paint resets it.
     */
    private static boolean redrawPending = false;
    /**
     * Header and child rows in display order; assigned only by the constructor.
     */
    private static Vector items;
    /**
     * Index of the highlighted element, moved mainly through prevSelectable, nextSelectable and
     * clampToSelectable.
     */
    private static int selectedIndex;
    /**
     * Label chosen for the child being painted; drawNetworkContactRow maps it to a base icon.
     */
    private String networkLabel = "mig33";
    private static FormField selectedItem = null;
    private static Vector contactItems = null;
    private static String labelText = null;
    /**
     * Scratch value reused by drawNetworkContactRow from one call to the next.
     */
    private static int iconIndex = 0;
    private int x = 0;
    private int y = 0;
    /**
     * Last element of the current page; unlike topIndex, each instance has its own.
     */
    private int bottomIndex = 0;
    /**
     * First element of the current page in top-down layout.
     */
    private static int topIndex = 0;
    /**
     * Layout direction of the previous paint, 0 for top-down and 1 for bottom-up.
     */
    private static int lastScrollDirection = 0;
}
