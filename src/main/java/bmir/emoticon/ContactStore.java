/*
 * Keeps the roster as one flat Vector of rows, in which group rows (mode 0) are each followed by
 * their contact rows (mode 1), and handles scrolling, selection, sorted insertion and drawing of
 * that list on MainCanvas. The visible window is held in firstVisible, lastVisible and
 * selectedIndex; the navigation methods move these and call layoutFrom, which recomputes
 * lastVisible from firstVisible by spending rowHeight per row out of listHeight. insertItem and
 * removeItem keep each group's depth in step with its children and shift the window so it stays on
 * the same rows, while setItemDetails, renameGroup and refreshServiceItems work by removing rows
 * and inserting them again. Most list operations lock on the shared static items Vector, and paint
 * reads the same state to draw rows either downward from firstVisible or upward from lastVisible.
 */
package bmir.emoticon;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.emoticon.com.projectgoth.Roshan.MainCanvas;

/**
 * Most state is static, so the list, the window and the sizes are shared by every instance and by
 * the static accessors, and constructing a new instance replaces the list.
 */
public final class ContactStore {

    // Item modes: 0 = group row, 1 = contact row inside a group, other modes are header rows.
    private static Vector items;
    private MainCanvas canvas;
    /**
     * Label that paint picks for each contact row and passes to drawAccountRow, which chooses the
     * service's base icon from it.
     */
    private String serviceName = "mig33";
    /**
     * Row that setItemDetails is updating; it is reset to null at the start of each call.
     */
    private static Element updatedItem = null;
    /**
     * Pixel geometry, computed once when the class initializes, so later changes to
     * MainCanvas.contentHeight or canvasWidth are not picked up; with margin 2 and a content
     * height of 200, listHeight is 196. firstVisible is the index of the top row, scrollState is
     * paint's last drawing direction, and iconIndex is scratch for drawAccountRow.
     */
    private static int rowHeight, margin = 2, padding = 3, listHeight = MainCanvas.contentHeight - 2 * margin, listWidth = MainCanvas.canvasWidth - 2 * margin, indent = 4,
            firstVisible = 0, scrollState = 0, textOffset = 12, iconIndex = 0;
    /**
     * lastVisible is the index of the bottom row in the window, set by layoutFrom and the paging
     * methods; leftX and topY are the drawing origin, recomputed by each paint.
     */
    private int lastVisible = 0, leftX = 0, topY = 0;
    private static Vector contacts = null;
    /**
     * Scratch holding the truncated label, shared by the three draw helpers.
     */
    private static String labelText = null;
    /**
     * Set when the window is rebuilt from the top; paint clears it and then draws downward from
     * firstVisible, whatever its previous direction was.
     */
    private static boolean repaintPending = false;
    /**
     * Index into items of the highlighted row; it is static so getSelectedIndex can read it
     * without an instance.
     */
    private static int selectedIndex;

    /**
     * Starts the list with a fresh Element, plus a second one built from byte 0 when a mail
     * account exists, and resets the selection; because items is static, any list from an earlier
     * instance is discarded.
     */
    public ContactStore(MainCanvas canvas) {
        this.canvas = canvas;
        items = new Vector();
        selectedIndex = 0;
        rowHeight = canvas.fontBaseline + 6;
        // Rows are kept at least textOffset + 1 = 13 pixels tall so the 12-pixel icons drawn at y
        // + rowHeight / 2 - 6 fit; a font baseline of 5 would give 11, which is raised to 13.
        if (rowHeight < textOffset + 1) rowHeight = textOffset + 1;
        items.addElement(new Element());

        if (MainCanvas.mailAccount != null) items.addElement(new Element((byte) 0));
    }

    public static void setRepaintPending(boolean r) {
        repaintPending = r;
    }

    public static int getItemCount() {
        return items.size();
    }

    /**
     * Selects the last selectable row and makes it the bottom of the window, then walks upward
     * spending rowHeight per row to find the top. A trailing contact row with wrap 1 makes the
     * walk step back past the contiguous contact rows, so such a row is not left selected.
     * Example: with listHeight 100 and rowHeight 16, the loop runs while l is 100, 84, ..., 4,
     * which is seven passes, so with no skipped rows firstVisible ends six rows above lastVisible.
     */
    public final void scrollToEnd() {
        synchronized (items) {
            int l, iv = items.size() - 1;
            if (getItem(iv).mode == 1 && getItem(iv).wrap == 1) {
                do iv--;
                while (getItem(iv).mode == 1);
            }
            lastVisible = iv;
            selectedIndex = iv;
            // A wrap-1 contact row moves iv back to the first non-contact row above it, and the
            // loop step then moves past that row as well, so the whole block costs one rowHeight.
            for (l = listHeight; l >= 0 && iv >= 0; l -= rowHeight, iv--)
                if (getItem(iv).mode == 1 && getItem(iv).wrap == 1) {
                    do iv--;
                    while (getItem(iv).mode == 1);
                }
            firstVisible = iv + 1;
        }
        this.canvas.repaint();
    }

    /**
     * A first press moves the selection to the bottom row of the window; a second press makes that
     * row the new top and walks down one page. An open group with children counts as one row
     * together with the depth rows that follow it. If the rows run out before listHeight is
     * filled, it falls back to scrollToEnd; otherwise the new bottom row is also selected.
     */
    public final void pageDown() {
        int iv, l;
        synchronized (items) {
            if (selectedIndex != lastVisible) selectedIndex = lastVisible;
            else {
                firstVisible = lastVisible;
                for (l = 0, iv = lastVisible; l < listHeight && iv <= items.size() - 1; l += rowHeight, iv++)
                    if (getItem(iv).mode == 0 && getItem(iv).open) iv += getItem(iv).depth;
                // l is below listHeight only when iv passed the last index before the page filled,
                // meaning that less than a page of rows remained.
                if (l < listHeight) scrollToEnd();
                else
                {
                    lastVisible = iv - 1;
                    selectedIndex = iv - 1;
                }
            }
        }
        this.canvas.repaint();
    }

    /**
     * Resets the window and the selection to row 0 and lets layoutFrom compute lastVisible.
     */
    public final void scrollToTop() {
        synchronized (items) {
            firstVisible = 0;
            selectedIndex = 0;
            layoutFrom(firstVisible);
        }
        this.canvas.repaint();
    }

    /**
     * Works like pageDown in reverse: a first press selects the top row, and a second press makes
     * it the bottom and counts rows upward, with contact rows of wrap 1 costing no height. If
     * index -1 is reached while height is left (l still at or above 0), the list is shorter than a
     * page above, and scrollToTop is used instead.
     */
    public final void pageUp() {
        int iv, l;
        synchronized (items) {
            if (selectedIndex != firstVisible) selectedIndex = firstVisible;
            else {
                lastVisible = firstVisible;
                l = listHeight;
                iv = firstVisible;
                while (l >= 0 && iv >= 0) {
                    if (getItem(iv).mode != 1 || getItem(iv).wrap != 1)
                        l -= rowHeight;
                    iv--;
                }
                if (l >= 0) scrollToTop();
                else {
                    firstVisible = iv + 1;
                    selectedIndex = iv + 1;
                }
            }
        }
        this.canvas.repaint();
    }

    /**
     * Moves the selection down one selectable row. When the selection is at the bottom of the
     * window, the top scrolls down one selectable row, and when nothing selectable follows
     * lastVisible the selection wraps to the top of the list. layoutFrom then recomputes
     * lastVisible for the new top.
     */
    public final void selectNext() {
        synchronized (items) {
            if (selectedIndex >= lastVisible) {
                // nextSelectable returns its argument unchanged when no later row can be selected,
                // and that is how the end of the list is detected here.
                if (nextSelectable(lastVisible) == lastVisible) {
                    scrollToTop();
                    return;
                }
                firstVisible = nextSelectable(firstVisible);
            }
            selectedIndex = nextSelectable(selectedIndex);
            layoutFrom(firstVisible);
        }
    }

    /**
     * Moves the selection up one selectable row, and at row 0 wraps to the end through
     * scrollToEnd. When the selection is already the top row, the window scrolls up with it, and
     * repaintPending makes paint draw downward from the new top.
     */
    public final void selectPrevious() {
        synchronized (items) {
            if (selectedIndex > 0) {
                if (selectedIndex == firstVisible) {
                    firstVisible = prevSelectable(firstVisible);
                    selectedIndex = firstVisible;
                    repaintPending = true;
                } else selectedIndex = prevSelectable(selectedIndex);
                layoutFrom(firstVisible);
            } else scrollToEnd();
        }
        this.canvas.repaint();
    }

    /**
     * Returns the selectable row before i, and just steps back one when i is past the end. If the
     * row above i is a contact, it first steps over the contiguous contact rows with wrap 1 and
     * then one more; a row of mode 3 with a non-contact row above it is returned unchanged. Row i
     * - 1 is read, so i must be at least 1. Example: with row 2 a group and rows 3 and 4 wrap-1
     * contacts, prevSelectable(5) moves i to 4 and then 3, stops because row 2 is not a contact,
     * and returns 2.
     */
    private int prevSelectable(int i) {
        synchronized (items) {
            if (i > items.size() - 1) {
                i--;
                return i;
            } else {
                if (getItem(i - 1).mode == 1) {
                    while (getItem(i - 1).mode == 1 && getItem(i - 1).wrap == 1)
                        i--;
                } else {
                    if (getItem(i).mode == 3) return i;
                }
                i--;
            }
            return i;
        }
    }

    /**
     * Returns the next selectable row after i, stepping over contact rows with wrap 1. If i is the
     * last row, or only such rows follow it, i itself is returned, so callers compare the result
     * with the argument. Example: with row 2 a group, rows 3 and 4 wrap-1 contacts and row 5 a
     * group, nextSelectable(2) returns 5; if rows 3 and 4 were the last rows, it would return 2.
     */
    private int nextSelectable(int i) {
        int iv;
        synchronized (items) {
            if (i + 1 <= items.size() - 1) {
                iv = i;
                if (getItem(i + 1).mode == 1) {
                    while (i + 1 <= items.size() - 1 && getItem(i + 1).mode == 1
                            && getItem(i + 1).wrap == 1)
                        i++;
                }
                if (i + 1 > items.size() - 1) return iv;
                return ++i;
            } else return i;
        }
    }

    /**
     * Moves an index that is on or past the last row back one selectable step; removeItem uses it
     * so the selection does not point beyond the shortened list.
     */
    private int fixLastIndex(int i) {
        synchronized (items) {
            if (i >= items.size() - 1) {
                i = prevSelectable(i);
            }
            return i;
        }
    }

    /**
     * Finds the row with indexOf: a contact is matched by group size and contact index, a group by
     * size, and a row of any other mode is not found, so false is returned. For a contact,
     * adjustDepth(1, 1) is applied to the row that indexOf finds for a probe Element built from
     * the contact's size; this pairs with the adjustDepth(0, 1) in insertItem. Window and
     * selection are pulled back when the removed row lay above them or was the last row, and
     * layoutFrom then rebuilds lastVisible.
     */
    public final boolean removeItem(Element element) {
        int i;
        synchronized (items) {
            i = indexOf(element);
            if (i != -1) {
                if (element.mode == 1)
                    getItem(indexOf(new Element("", element.size, false, 0))).adjustDepth(1, 1);
                items.removeElementAt(i);
                // After the removal, i == items.size() means the row taken out was the last one.
                if (i < firstVisible || i == firstVisible && (i == items.size())) {
                    firstVisible = prevSelectable(firstVisible);
                }
                if (i < selectedIndex || i == firstVisible && (i == items.size())) {
                    selectedIndex = prevSelectable(selectedIndex);
                }
                selectedIndex = fixLastIndex(selectedIndex);
                layoutFrom(firstVisible);
                return true;
            } else return false;
        }
    }

    /**
     * A group (mode 0) goes before the first group whose name sorts at or after its own, compared
     * case-insensitively, which places it after the previous group's contacts. A contact (mode 1)
     * goes under the group with the same size: contacts whose kind is not 99 come first in title
     * order, followed by kind-99 contacts in title order. A row of any other mode goes to index 0,
     * and a contact with no matching group is appended. With select, the new row becomes both the
     * top and the selection; otherwise the window shifts so it stays on the same rows.
     */
    public final void insertItem(Element element, boolean select, boolean autoOpen) {
        int i = 0;
        synchronized (items) {
            if (element.mode == 0) {
                while (i < items.size() && (getItem(i).mode != 0 ||
                        getItem(i).content.toLowerCase().compareTo(element.content.toLowerCase()) < 0))
                    i++;
            } else if (element.mode == 1)
                for (; i < items.size(); i++) {
                    if (getItem(i).mode == 0 && getItem(i).size == element.size) {
                        // adjustDepth has already counted the new contact when the check below
                        // runs, so depth 1 means the group had no children and the contact goes
                        // directly below the group row.
                        getItem(i).adjustDepth(0, 1);
                        // Without autoOpen, the group's open flag is cleared here, and further
                        // down markChildren writes 0 to attribute 70 of its existing children.
                        if (!autoOpen) getItem(i).open = false;
                        if (getItem(i).depth == 1) {
                            i++;
                            break;
                        }
                        i++;
                        if (!autoOpen) markChildren(0, i);
                        // Kind-99 contacts form a tail block after the group's other contacts; the
                        // first loop only walks the leading non-99 block, so a non-99 contact
                        // stops at the start of the tail at the latest.
                        if (element.kind != 99) {
                            while (i <= items.size() - 1 && getItem(i).mode == 1 && getItem(i).kind != 99) {
                                if (getItem(i).title.toLowerCase().compareTo(element.title.toLowerCase()) < 0)
                                    i++;
                                else {
                                    // A row at the insertion point with the same contact index is
                                    // removed first, so the contact does not appear twice at that
                                    // spot.
                                    if (getItem(i).index == element.index) items.removeElementAt(i);
                                    break;
                                }
                            }
                        } else {
                            while (i <= items.size() - 1 && getItem(i).mode == 1 && getItem(i).kind != 99)
                                i++;
                            while (i <= items.size() - 1 && getItem(i).mode == 1) {
                                if (getItem(i).title.toLowerCase().compareTo(element.title.toLowerCase()) < 0)
                                    i++;
                                else {
                                    if (getItem(i).index == element.index) items.removeElementAt(i);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            items.insertElementAt(element, i);
            // Example: with firstVisible 5 and selectedIndex 7, an insertion at index 3 moves both
            // forward one selectable step, to 6 and 8 when those rows are selectable, so the same
            // rows stay on screen; if the selection then lies below lastVisible, the top moves
            // down one more step.
            if (!select) {
                if (i <= firstVisible) firstVisible = nextSelectable(firstVisible);
                if (i <= selectedIndex) selectedIndex = nextSelectable(selectedIndex);
                layoutFrom(firstVisible);
                if (lastVisible < selectedIndex) {
                    firstVisible = nextSelectable(firstVisible);
                    layoutFrom(firstVisible);
                }
            } else {
                firstVisible = i;
                selectedIndex = i;
                layoutFrom(firstVisible);
                repaintPending = true;
            }
        }
    }

    /**
     * Puts the given index at the top of the window and selects it; repaintPending makes paint
     * draw downward from it.
     */
    public final void setSelection(int index) {
        synchronized (this.items) {
            firstVisible = index;
            selectedIndex = index;
            layoutFrom(firstVisible);
            repaintPending = true;
        }
    }

    /**
     * Walks down from row i, spending rowHeight per row until listHeight is used up, and sets
     * lastVisible to the last row reached. Returns true, and sets repaintPending, when height is
     * left over, meaning the list ends before the window is full. Example: with listHeight 100,
     * rowHeight 16 and ten plain rows starting at 0, h goes 100, 84, ..., 4, so rows 0 to 6 are
     * counted, lastVisible becomes 6 and h ends at -12, giving false.
     */
    private boolean layoutFrom(int i) {
        int h;
        synchronized (items) {
            for (h = listHeight; h > 0 && i <= items.size() - 1; i++, h -= rowHeight) {
                if (getItem(i).mode == 0 && getItem(i).depth > 0 && getItem(i).open) {
                    // When a group's children reach the last row, the walk stops here with
                    // lastVisible on the group row itself, because i was advanced by one before
                    // the break.
                    if (i + getItem(i).depth == items.size() - 1) {
                        i++;
                        h -= rowHeight;
                        break;
                    }
                    // Children are stepped over only if another row still fits; otherwise the walk
                    // ends with lastVisible on the group row.
                    if (h - rowHeight > 0) i += getItem(i).depth;
                }
            }
            lastVisible = i - 1;
            if (h > 0) {
                repaintPending = true;
                return true;
            } else return false;
        }
    }

    /**
     * Sets attribute 55 of the canvas's selected group to the new name and moves the group to its
     * sorted place. Its depth child rows are copied out and removed from the highest index down,
     * so earlier indexes stay valid while rows are taken out. The group is then removed and
     * inserted again, the children are inserted again under it, and the selection lands on the
     * group.
     */
    public final void renameGroup(final String newName) {
        synchronized (this.items) {
            final Vector vector;
            this.canvas.selectedGroup.setAttribute(55, newName);
            final int groupIndex = this.indexOf(this.canvas.selectedGroup);
            vector = new Vector();
            if (this.canvas.selectedGroup.depth > 0) {
                for (int i = groupIndex + 1; i <= groupIndex + this.canvas.selectedGroup.depth; ++i) {
                    vector.addElement(this.getItem(i));
                }
                for (int i = groupIndex + this.canvas.selectedGroup.depth; i > groupIndex; --i) {
                    this.removeItem(this.getItem(i));
                }
            }
            this.removeItem(this.canvas.selectedGroup);
            this.insertItem(this.canvas.selectedGroup, true, this.canvas.selectedGroup.open);
            // insertItem restores the group's depth as each child goes back in and uses the
            // group's open flag as autoOpen.
            for (int i = 0; i < vector.size(); ++i) {
                this.insertItem((Element) vector.elementAt(i), true, this.canvas.selectedGroup.open);
            }
            this.setSelection(this.indexOf(this.canvas.selectedGroup));
        }
    }

    /**
     * Updates the statuses of the contact row whose index is contactId; a value of -1 leaves that
     * service's status unchanged. The kind comes from the first service field that is set and
     * whose paired value is not 99, in the order name/align, caption/weight, link/spacing,
     * target/border and source/padding. Failing that, it comes from the first field that is set at
     * all, and it is 99 when no field is set. The kind goes to canvas.scrollContacts and into
     * attribute 69, and the row is then removed and inserted again so it moves to its sorted
     * place, keeping its selection. Only the first matching row is updated.
     */
    public final void setItemDetails(int contactId, int mig33Status, int msnStatus, int yahooStatus, int aimStatus, int gtalkStatus) {
        synchronized (this.items) {
            ContactStore.updatedItem = null;
            int i = 0;
            while (i < this.items.size()) {
                if (this.getItem(i).mode != 1 || this.getItem(i).index != contactId) {
                    ++i;
                } else {
                    boolean wasSelected = false;
                    ContactStore.updatedItem = this.getItem(i);
                    if (mig33Status != -1) {
                        ContactStore.updatedItem.setAttribute(58, new StringBuffer().append(mig33Status).toString());
                    }
                    if (msnStatus != -1) {
                        ContactStore.updatedItem.setAttribute(60, new StringBuffer().append(msnStatus).toString());
                    }
                    if (yahooStatus != -1) {
                        ContactStore.updatedItem.setAttribute(76, new StringBuffer().append(yahooStatus).toString());
                    }
                    if (aimStatus != -1) {
                        ContactStore.updatedItem.setAttribute(78, new StringBuffer().append(aimStatus).toString());
                    }
                    if (gtalkStatus != -1) {
                        ContactStore.updatedItem.setAttribute(80, new StringBuffer().append(gtalkStatus).toString());
                    }
                    byte kind = 99;
                    if (ContactStore.updatedItem.name != null && ContactStore.updatedItem.align != 99) {
                        kind = (byte) ContactStore.updatedItem.align;
                    } else if (ContactStore.updatedItem.caption != null && ContactStore.updatedItem.weight != 99) {
                        kind = (byte) ContactStore.updatedItem.weight;
                    } else if (ContactStore.updatedItem.link != null && ContactStore.updatedItem.spacing != 99) {
                        kind = (byte) ContactStore.updatedItem.spacing;
                    } else if (ContactStore.updatedItem.target != null && ContactStore.updatedItem.border != 99) {
                        kind = (byte) ContactStore.updatedItem.border;
                    } else if (ContactStore.updatedItem.source != null && ContactStore.updatedItem.padding != 99) {
                        kind = (byte) ContactStore.updatedItem.padding;
                    } else if (ContactStore.updatedItem.name != null) {
                        kind = (byte) ContactStore.updatedItem.align;
                    } else if (ContactStore.updatedItem.caption != null) {
                        kind = (byte) ContactStore.updatedItem.weight;
                    } else if (ContactStore.updatedItem.link != null) {
                        kind = (byte) ContactStore.updatedItem.spacing;
                    } else if (ContactStore.updatedItem.target != null) {
                        kind = (byte) ContactStore.updatedItem.border;
                    } else if (ContactStore.updatedItem.source != null) {
                        kind = (byte) ContactStore.updatedItem.padding;
                    }
                    this.canvas.scrollContacts(contactId, kind);
                    ContactStore.updatedItem.setAttribute(69, new StringBuffer().append((int) kind).toString());
                    if (i == this.selectedIndex) {
                        wasSelected = true;
                    }
                    // The row is dropped rather than inserted again when it has neither text nor
                    // name, its kind is 99, at least one of caption, link, source or target is
                    // set, and MainCanvas.keepEmpty is off.
                    if (ContactStore.updatedItem.text == null && ContactStore.updatedItem.name == null && kind == 99 &&
                            (ContactStore.updatedItem.caption != null || ContactStore.updatedItem.link != null || ContactStore.updatedItem.source != null || ContactStore.updatedItem.target != null) &&
                            !MainCanvas.keepEmpty) {
                        this.removeItem(this.getItem(i));
                    } else {
                        this.removeItem(this.getItem(i));
                        // A wrap-1 row goes back in with autoOpen, which leaves its group's open
                        // flag and its children's attribute 70 unchanged; any other row goes back
                        // with autoOpen false, which closes the group.
                        if (ContactStore.updatedItem.wrap == 1) {
                            this.insertItem(ContactStore.updatedItem, wasSelected, true);
                        } else {
                            this.insertItem(ContactStore.updatedItem, wasSelected, false);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the list with the same one or two starting rows the constructor adds; firstVisible,
     * lastVisible and selectedIndex keep their values.
     */
    public static void clear() {
        synchronized (items) {
            items.removeAllElements();
            items.addElement(new Element());
            if (MainCanvas.mailAccount != null) items.addElement(new Element((byte) 0));
        }
    }

    /**
     * Writes value to attribute 70 of row startIndex and of each contact row directly after it,
     * stopping at the first non-contact row or at the end of the list. The do-while always writes
     * to startIndex, even when it is not a contact, so startIndex must be a valid index or
     * Vector.elementAt throws ArrayIndexOutOfBoundsException.
     */
    private void markChildren(int value, int startIndex) {
        synchronized (items) {
            do {
                getItem(startIndex).setAttribute(70, new StringBuffer().append(value).toString());
                startIndex++;
            }
            while (startIndex <= (items.size() - 1) && getItem(startIndex).mode == 1);
        }
    }

    /**
     * Sets one service's status to "99" on each contact that has that service: service 1 uses
     * caption and attribute 60, 2 uses link and 76, 3 uses source and 78, and 4 uses target and
     * 80, the same attributes setItemDetails writes. Each such contact is removed; unless it has
     * no name, no text and no other service, it is inserted again with attribute 69 recomputed.
     * The window then returns to the top.
     */
    public final void refreshServiceItems(int service) {
        synchronized (this.items) {
            // Matching rows are collected first, because every removal and insertion below shifts
            // the indexes in items.
            final Vector vector = new Vector();
            for (int i = 0; i < this.items.size(); ++i) {
                if (this.getItem(i).mode == 1) {
                    if (service == 1 && this.getItem(i).caption != null) {
                        vector.addElement(this.getItem(i));
                    } else if (service == 2 && this.getItem(i).link != null) {
                        vector.addElement(this.getItem(i));
                    } else if (service == 3 && this.getItem(i).source != null) {
                        vector.addElement(this.getItem(i));
                    } else if (service == 4 && this.getItem(i).target != null) {
                        vector.addElement(this.getItem(i));
                    }
                }
            }
            int noOtherService;
            int attribute = 0;
            for (int j = 0; j < vector.size(); ++j) {
                final Element element = (Element) vector.elementAt(j);
                noOtherService = 0;
                if (service == 1) {
                    attribute = 60;
                    if (element.source == null && element.link == null && element.target == null) {
                        noOtherService = 1;
                    }
                } else if (service == 2) {
                    attribute = 76;
                    if (element.source == null && element.caption == null && element.target == null) {
                        noOtherService = 1;
                    }
                } else if (service == 3) {
                    attribute = 78;
                    if (element.link == null && element.caption == null && element.target == null) {
                        noOtherService = 1;
                    }
                } else if (service == 4) {
                    attribute = 80;
                    if (element.link == null && element.caption == null && element.source == null) {
                        noOtherService = 1;
                    }
                }
                element.setAttribute(attribute, "99");
                if (element.name == null && element.text == null && noOtherService != 0) {
                    this.removeItem(element);
                } else {
                    this.removeItem(element);
                    // Attribute 69 starts at "99" and takes align when name is set; each later
                    // service overrides it only while element.kind is 99.
                    element.setAttribute(69, "99");
                    if (element.name != null) {
                        element.setAttribute(69, new StringBuffer().append(element.align).toString());
                    }
                    if (element.caption != null && element.kind == 99) {
                        element.setAttribute(69, new StringBuffer().append(element.weight).toString());
                    }
                    if (element.link != null && element.kind == 99) {
                        element.setAttribute(69, new StringBuffer().append(element.spacing).toString());
                    }
                    if (element.target != null && element.kind == 99) {
                        element.setAttribute(69, new StringBuffer().append(element.border).toString());
                    }
                    if (element.source != null && element.kind == 99) {
                        element.setAttribute(69, new StringBuffer().append(element.padding).toString());
                    }
                    if (element.wrap == 1) {
                        this.insertItem(element, false, true);
                    } else {
                        this.insertItem(element, false, false);
                    }
                }
            }
            // The window and the selection go back to the top, since the reinsertions may have
            // moved any row.
            selectedIndex = 0;
            firstVisible = 0;
            this.layoutFrom(0);
        }
    }

    /**
     * Returns the index of the first contact row (mode 1) whose index equals contactid, or -1 when
     * there is none.
     */
    public final int findAccountIndex(int contactid) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++)
                if (getItem(i).mode == 1 && getItem(i).index == contactid) return i;
            return -1;
        }
    }

    /**
     * Returns the index of the first group row (mode 0) whose size equals accid, or -1 when there
     * is none.
     */
    public final int findContactIndex(int accid) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++)
                if (getItem(i).mode == 0 && getItem(i).size == accid)
                    return i;
            return -1;
        }
    }

    /**
     * Locates a row by key rather than by identity: a group by size, and a contact by index among
     * the contact rows directly under the group of the same size. An element of any other mode, or
     * a contact not found under its group, gives -1.
     */
    private int indexOf(Element element) {
        int i;
        synchronized (items) {
            for (i = 0; i < items.size(); i++) {
                if (getItem(i).mode == 0) {
                    if (element.mode == 1) {
                        if (getItem(i).size == element.size) {
                            ++i;
                            while (i < items.size() && getItem(i).mode == 1) {
                                if (getItem(i).index == element.index) return i;
                                i++;
                            }
                        }
                    } else if (element.mode == 0) {
                        if (getItem(i).size == element.size) return i;
                    }
                }
            }
            return -1;
        }
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Returns the group rows in list order, starting the scan at index 1 so row 0 is not included;
     * the new Vector also replaces the static contacts field.
     */
    public final Vector getContacts() {
        synchronized (items) {
            contacts = new Vector();
            for (int i = 1; i < items.size(); i++)
                if (getItem(i).mode == 0) contacts.addElement(getItem(i));
            return contacts;
        }
    }

    /**
     * An index outside 0 to size - 1 makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
     */
    public static Element getItem(int index) {
        return (Element) items.elementAt(index);
    }

    /**
     * Sets the open flag of the selected row, not of the row at index, and then writes 1 or 0 to
     * attribute 70 of the rows from index + 1, so callers pass the selected group's index. The
     * lock taken here is this instance, not items.
     */
    public final void setItemExpanded(boolean expanded, int index) {
        synchronized (this) {
            getItem(selectedIndex).open = expanded;
            markChildren((expanded ? 1 : 0), index + 1);
            layoutFrom(firstVisible);
        }
    }

    /**
     * Draws icon 42 centred in the list area, then draws the rows in a direction recorded in
     * scrollState: downward from firstVisible (0) or upward from lastVisible (1). repaintPending
     * forces downward. When the selection is the bottom row and the rows from firstVisible fill
     * the list, drawing goes upward so the selected row sits against the bottom edge. A selection
     * inside the window keeps the previous direction, and in every other case drawing goes
     * downward.
     */
    public final void paint(Graphics g) {
        int l, offset, iv, uncover;
        synchronized (items) {
            uncover = 0;
            leftX = margin;
            topY = MainCanvas.barHeight + margin + 2;
            g.drawRGB(MainCanvas.getEmoticonPixels(42), 0, MainCanvas.iconWidth,
                    (margin + ((listWidth - 6) / 2 - MainCanvas.iconWidth / 2)),
                    (MainCanvas.barHeight + margin + (listHeight / 2 - MainCanvas.iconHeight / 2)),
                    MainCanvas.iconWidth, MainCanvas.iconHeight, true);
            if (repaintPending) {
                repaintPending = false;
                uncover = 0;
            } else if (firstVisible != lastVisible)
                if (selectedIndex == lastVisible) {
                    l = listHeight;
                    for (iv = firstVisible; l > 0 && iv <= lastVisible; iv++, l -= rowHeight)
                        if (getItem(iv).mode == 0 &&
                                getItem(iv).depth > 0 && getItem(iv).open)
                            iv += getItem(iv).depth;
                    // l > 0 means the rows from firstVisible end before the list is full, so
                    // drawing downward already shows the bottom row.
                    uncover = (l > 0 ? 0 : 1);
                } else if (selectedIndex != firstVisible) uncover = (scrollState == 0 ? 0 : 1);
            scrollState = uncover;
            // Upward drawing starts listHeight - margin - 2 below topY and draws each row one
            // rowHeight above the current offset; a listHeight of 196 gives a start of 192.
            offset = (uncover == 0 ? 0 : listHeight - margin - 2);
            iv = (uncover == 0 ? firstVisible : lastVisible);
            if (uncover == 0) {
                for (; offset < listHeight && iv <= items.size() - 1; iv++, offset += rowHeight)
                    if (getItem(iv).mode == 0) {
                        drawContactRow(leftX, topY + offset, iv == selectedIndex, getItem(iv).content, getItem(iv).open, g);
                        // In this direction, an open group with children is drawn as a single row
                        // and its depth contact rows are skipped.
                        if (getItem(iv).depth > 0 && getItem(iv).open) iv += getItem(iv).depth;
                    } else if (getItem(iv).mode == 1) {
                        Element element = (Element) getItem(iv);
                        serviceName = "mig33";
                        // The label follows the same order as the kind in setItemDetails: the
                        // first of MSN, Yahoo!, Google Talk and AIM whose field is set with a
                        // non-99 paired value. When name is empty, it falls back to the first of
                        // those whose field is set at all, and otherwise it is mig33.
                        if (element.name == null || element.align == 99) {
                            if (element.caption != null && element.weight != 99) {
                                serviceName = "MSN";
                            } else if (element.link != null && element.spacing != 99) {
                                serviceName = "Yahoo!";
                            } else if (element.target != null && element.border != 99) {
                                serviceName = "Google Talk";
                            } else if (element.source != null && element.padding != 99) {
                                serviceName = "AIM";
                            } else if (element.name == null) {
                                if (element.caption != null) {
                                    serviceName = "MSN";
                                } else if (element.link != null) {
                                    serviceName = "Yahoo!";
                                } else if (element.target != null) {
                                    serviceName = "Google Talk";
                                } else if (element.source != null) {
                                    serviceName = "AIM";
                                }
                            }
                        }
                        drawAccountRow(leftX, topY + offset, iv == selectedIndex, element.title, element.kind, g, serviceName);
                    } else drawHeader(leftX, topY + offset, iv == selectedIndex, getItem(iv).mode, g);
                // The down arrow appears only when the last drawn row overhangs listHeight; rows
                // that fill it exactly show no arrow.
                if (offset > listHeight) MainCanvas.drawArrowDown(g, leftX + listWidth - 6, topY + listHeight - 6);
                if (firstVisible != 0) MainCanvas.drawArrowUp(g, leftX + listWidth - 6, topY + 2);
            } else {
                for (; offset > 0 && iv >= 0; iv--)
                    if (getItem(iv).mode == 0) {
                        drawContactRow(leftX, topY + offset - rowHeight, iv == selectedIndex, getItem(iv).content, getItem(iv).open, g);
                        offset -= rowHeight;
                    } else if (getItem(iv).mode == 1) {
                        Element element = (Element) getItem(iv);
                        serviceName = "mig33";
                        if (element.name == null || element.align == 99) {
                            if (element.caption != null && element.weight != 99) {
                                serviceName = "MSN";
                            } else if (element.link != null && element.spacing != 99) {
                                serviceName = "Yahoo!";
                            } else if (element.target != null && element.border != 99) {
                                serviceName = "Google Talk";
                            } else if (element.source != null && element.padding != 99) {
                                serviceName = "AIM";
                            } else if (element.name == null) {
                                if (element.caption != null) {
                                    serviceName = "MSN";
                                } else if (element.link != null) {
                                    serviceName = "Yahoo!";
                                } else if (element.target != null) {
                                    serviceName = "Google Talk";
                                } else if (element.source != null) {
                                    serviceName = "AIM";
                                }
                            }
                        }
                        // In this direction, contact rows whose wrap is not 0 take no space and
                        // are not drawn, and group rows do not skip their children.
                        if (element.wrap == 0) {
                            drawAccountRow(leftX, topY + offset - rowHeight, iv == selectedIndex,
                                    element.title, element.kind, g, serviceName);
                            offset -= rowHeight;
                        }
                    } else {
                        drawHeader(leftX, topY + offset - rowHeight, iv == selectedIndex, getItem(iv).mode, g);
                        offset -= rowHeight;
                    }
                if (offset <= 0) MainCanvas.drawArrowUp(g, leftX + listWidth - 6, topY + 2);
                // The down arrow is shown when rows follow lastVisible, except when the next row
                // is not a group and lastVisible is an open non-contact row whose depth children
                // reach the end of the list.
                if ((lastVisible + 1) <= items.size() - 1) {
                    if (getItem(lastVisible + 1).mode == 0) {
                        MainCanvas.drawArrowDown(g, leftX + listWidth - 6, topY + listHeight - 6);
                    } else if (getItem(lastVisible).mode == 1) {
                        MainCanvas.drawArrowDown(g, leftX + listWidth - 6, topY + listHeight - 6);
                    } else if (!getItem(lastVisible).open) {
                        MainCanvas.drawArrowDown(g, leftX + listWidth - 6, topY + listHeight - 6);
                    } else if (getItem(lastVisible).depth + lastVisible != items.size() - 1) {
                        MainCanvas.drawArrowDown(g, leftX + listWidth - 6, topY + listHeight - 6);
                    }
                }
            }
        }
    }

    /**
     * Draws "Chat Rooms" for type 3 and the mail count for any other type, in bold when selected
     * and with a light box sized to the truncated text. The text starts at lM + 2 * padding +
     * textOffset + 2, which is 22 with a margin of 2, and the icon is chosen by type and by
     * whether mailCount is positive.
     */
    private static void drawHeader(int lM, int y, boolean selected, int type, Graphics g) {
        if (selected) g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        else g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The truncation width leaves room for padding, the icon column and 4 more pixels; a
        // listWidth of 172 gives 172 - 6 - 12 - 4 = 150.
        labelText = MainCanvas.truncateText(type == 3 ? "Chat Rooms" : "Mail (" + MainCanvas.mailCount + ")", listWidth - 2 * padding - textOffset - 4, g);
        if (selected) {
            g.setColor(242, 245, 251);
            g.fillRect(lM + 2 * padding + textOffset, y + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(lM + 2 * padding + textOffset, y + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
        }
        g.setColor(0, 0, 0);
        // The top of the text is placed half a font height above the row's middle, which centres
        // it vertically.
        g.drawString(labelText, lM + 2 * padding + textOffset + 2, y + rowHeight / 2 - MainCanvas.fontHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
        g.drawRGB(
                MainCanvas.getEmoticonPixels(type == 3 ? 40 :
                        MainCanvas.mailCount > 0 ? 38 : 39),
                0, 12, lM + padding, y + rowHeight / 2 - 6, 12, 12, true
        );
    }

    /**
     * Uses the same layout as drawHeader but a blue text colour; the open flag chooses between
     * icons 5 and 4, and 10 pixels are reserved after non-null text instead of 4.
     */
    private static void drawContactRow(int lM, int y, boolean selected, String contentText, boolean open, Graphics g) {
        if (selected) g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        else g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        labelText = MainCanvas.truncateText(contentText, listWidth - 2 * padding - textOffset -
                (contentText != null ? 10 : 4), g);
        if (selected) {
            g.setColor(242, 245, 251);
            g.fillRect(lM + 2 * padding + textOffset, y + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(lM + 2 * padding + textOffset, y + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
        }
        g.setColor(51, 85, 153);
        g.drawString(labelText, lM + 2 * padding + textOffset + 2, y + rowHeight / 2 - MainCanvas.fontHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
        g.drawRGB(open ? MainCanvas.getEmoticonPixels(5) :
                MainCanvas.getEmoticonPixels(4), 0, 12, lM + padding, y + rowHeight / 2 - 6, 12, 12, true);
    }

    /**
     * Contact rows are indented further: the icon sits at lM + 2 * indent and the text at lM + 3 *
     * indent + textOffset + 2, which is 10 and 28 with a margin of 2. The icon is the service's
     * base plus an offset for kind.
     */
    private static void drawAccountRow(int lM, int y, boolean selected, String accountText, int kind, Graphics g, String serviceName) {
        if (selected) g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        else g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The truncation width is listWidth - 12 - 12 - 10, so a listWidth of 172 leaves 138
        // pixels.
        labelText = MainCanvas.truncateText(accountText, listWidth - textOffset - 3 * indent - 10, g);
        if (selected) {
            g.setColor(242, 245, 251);
            g.fillRect(lM + 3 * indent + textOffset, y + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
            g.setColor(51, 85, 153);
            g.drawRect(lM + 3 * indent + textOffset, y + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
        }
        // Base icon of each service; presence variants follow it.
        if (serviceName.equals("mig33")) {
            iconIndex = 8;
        } else if (serviceName.equals("MSN")) {
            iconIndex = 12;
        } else if (serviceName.equals("Yahoo!")) {
            iconIndex = 20;
        } else if (serviceName.equals("AIM")) {
            iconIndex = 24;
        } else if (serviceName.equals("Google Talk")) {
            iconIndex = 16;
        }

        // Example: Yahoo! with kind 99 draws icon 20 + 3 = 23. If serviceName matched none of the
        // five names, iconIndex still holds its value from the previous call before this offset is
        // added.
        switch (kind) {
            case 4:
                iconIndex++;
                break;
            case 3:
                iconIndex += 2;
                break;
            case 99:
                iconIndex += 3;
                break;
            default:
                break;
        }

        g.drawRGB(MainCanvas.getEmoticonPixels(iconIndex), 0, 12, lM + 2 * indent, y + rowHeight / 2 - 6, 12, 12, true);
        g.setColor(0, 0, 0);
        g.drawString(labelText, lM + 3 * indent + textOffset + 2, y + rowHeight / 2 - MainCanvas.fontHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
    }
}
