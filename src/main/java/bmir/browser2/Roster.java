/*
 * Keeps a flat, ordered list of Tag entries and draws it as a scrolling list with a selection.
 * Group entries (kind 0) are followed by their contacts (kind 1); insertItem sorts the contacts by
 * name, and entries of other kinds are drawn as single header rows. topIndex, bottomIndex and
 * cursor describe the visible window. Navigation, insert and removal methods adjust these indices,
 * mostly by recomputing bottomIndex through computeBottom, and paint reads them to choose between
 * drawing down from topIndex and drawing up from bottomIndex. Contacts whose fill is 1 and the
 * contacts of flagged groups are passed over as hidden rows, and methods that walk or change the
 * list synchronize on the items vector.
 */
package bmir.browser2;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.browser2.com.projectgoth.Roshan.ChatCanvas;

/**
 * The list, the cursor and topIndex are static, so every instance and the static methods share
 * them, and each construction replaces the shared vector.
 */
public final class Roster {
  private ChatCanvas canvas;
  /**
   * Height of every row in pixels, set by the constructor; all scrolling arithmetic counts rows in
   * steps of this value.
   */
  private static int rowHeight;
  private static int margin = 2;
  private static int iconGap = 3;
  /**
   * listHeight and listWidth are computed once when the class initializes, so
   * ChatCanvas.contentHeight and screenWidth must already hold their values by then.
   */
  private static int listHeight = ChatCanvas.contentHeight - margin * 2;
  private static int listWidth = ChatCanvas.screenWidth - margin * 2;
  private static int smallGap = 4;
  /**
   * Index of the last entry inside the view, kept by computeBottom, scrollToBottom and pageDown.
   */
  private int bottomIndex = 0;
  private static int topIndex = 0;
  /**
   * Direction used by the last paint: 0 draws down from topIndex, 1 draws up from bottomIndex.
   */
  private static int lastDirection = 0;
  private static int iconWidth = 12;

  /**
   * When true, the next paint draws top-down from topIndex whatever the cursor position is, and
   * then clears the flag.
   */
  private static boolean needsRedraw = false;
  /**
   * insertItem keeps each group's contacts directly after the group, so positions also carry the
   * group structure.
   */
  private static Vector items;
  private static int cursor;
  private String networkLabel = "mig33";

  /**
   * Scratch reference to the contact that updateItemStatus is changing.
   */
  private static Tag selectedItem = null;
  private static Vector contacts = null;
  /**
   * Scratch holder for the last truncated label drawn.
   */
  private static String labelText = null;

  /**
   * Icon slot chosen by drawNetworkContact; the value is kept between calls.
   */
  private static int iconIndex = 0;
  private int originX = 0;
  private int originY = 0;

  public Roster(ChatCanvas canvas) {
    this.canvas = canvas;
    items = new Vector();
    cursor = 0;

    // Rows get 6 pixels more than the font metric but never less than iconWidth + 1, so the
    // 12-pixel icons fit; a metric of 5 gives 11, which is raised to 13.
    rowHeight = canvas.fontMetric + 6;
    if (rowHeight < iconWidth + 1)
      rowHeight = iconWidth + 1;

    // Fixed entries at the start of the list
    items.addElement(new Tag());
    // The second fixed entry is added only when mailUrl is set; reset adds the same pair.
    if (ChatCanvas.mailUrl != null)
      items.addElement(new Tag((byte)0));
  }

  public static void setDirty(boolean state) {
    needsRedraw = state;
  }

  /**
   * Returns the total number of items in the roster
   */
  public static int size() {
    return items.size();
  }

  /**
   * Scrolls the viewport to the bottom of the list
   */
  public final void scrollToBottom() {
    // If the last entry is a hidden contact (kind 1, fill 1), the index steps back over the whole
    // contact run so the bottom lands on a visible entry.
    synchronized (items) {
      int idx = items.size() - 1;
      if (itemAt(idx).kind == 1 && itemAt(idx).fill == 1)
        do
          idx--;
        while (itemAt(idx).kind == 1);

      bottomIndex = idx;
      cursor = idx;

      // Walks upward one row at a time, and the loop runs once more after the height reaches
      // exactly 0; with listHeight 100 and rowHeight 13 it runs 8 times, so topIndex ends 7 above
      // the bottom.
      int consumed = listHeight;
      while (consumed >= 0 && idx >= 0) {
        // A hidden contact run is stepped over to the group before it, and that group then takes
        // this row.
        if (itemAt(idx).kind == 1 && itemAt(idx).fill == 1) {
          do
            idx--;
          while (itemAt(idx).kind == 1);
        }
        consumed -= rowHeight;
        idx--;
      }

      topIndex = idx + 1;
    }
    canvas.repaint();
  }

  /**
   * Moves the view one page down.
   */
  public final void pageDown() {
    synchronized (items) {
      // The first press only moves the cursor to the bottom visible entry; the page turns on the
      // next press.
      if (cursor != bottomIndex)
        cursor = bottomIndex;
      else {
        // The old bottom entry becomes the new top, and rows are counted forward from it; a
        // flagged group's contacts are jumped over so they take no height.
        topIndex = bottomIndex;
        int consumed = 0;
        int idx = bottomIndex;

        while (consumed < listHeight && idx <= items.size() - 1) {
          if (itemAt(idx).kind == 0 && itemAt(idx).flagged)
            idx += itemAt(idx).depth;
          consumed += rowHeight;
          idx++;
        }

        // Running out of entries before the view is full means this is the last page, so the view
        // is aligned to the end of the list instead.
        if (consumed < listHeight)
          scrollToBottom();
        else {
          bottomIndex = idx - 1;
          cursor = idx - 1;
        }
      }
    }
    canvas.repaint();
  }

  public final void scrollToTop() {
    synchronized (items) {
      topIndex = 0;
      cursor = 0;
      computeBottom(topIndex);
    }
    canvas.repaint();
  }

  public final void pageUp() {
    synchronized (items) {
      // As in pageDown, the first press only moves the cursor to the top visible entry.
      if (cursor != topIndex)
        cursor = topIndex;
      else {
        bottomIndex = topIndex;

        int consumed = listHeight;
        int idx = topIndex;
        // Counts rows upward from the old top, and hidden contacts (kind 1, fill 1) use no height;
        // reaching index -1 with height to spare means the first page is already in view, so
        // scrollToTop takes over.
        while (consumed >= 0 && idx >= 0) {
          if (itemAt(idx).kind == 1 && itemAt(idx).fill == 1) {
          } else
            consumed -= rowHeight;
          idx--;
        }

        if (consumed >= 0)
          scrollToTop();
        else {
          topIndex = idx + 1;
          cursor = idx + 1;
        }
      }
    }
    canvas.repaint();
  }

  /**
   * Moves the cursor down to the next tag.
   */
  public final void moveDown() {
    synchronized (items) {
      // At the bottom edge, moving down scrolls the view by one entry, or wraps to the top when
      // findNext cannot advance past bottomIndex.
      if (cursor >= bottomIndex) {
        if (findNext(bottomIndex) == bottomIndex) {
          scrollToTop();
          return;
        }
        topIndex = findNext(topIndex);
      }
      cursor = findNext(cursor);
      computeBottom(topIndex);
    }
  }

  /**
   * Moves the cursor up to the previous tag.
   */
  public final void moveUp() {
    synchronized (items) {
      // From entry 0 the cursor wraps to the end through scrollToBottom.
      if (cursor > 0) {
        // Moving up from the top row scrolls the view along with the cursor, and needsRedraw makes
        // paint draw from the new top.
        if (cursor == topIndex) {
          cursor = topIndex = findPrevious(topIndex);
          needsRedraw = true;
        } else
          cursor = findPrevious(cursor);
        computeBottom(topIndex);
      } else
        scrollToBottom();
    }
    canvas.repaint();
  }

  /**
   * Returns the index of the entry before the given one, skipping
   * hidden contacts.
   */
  private int findPrevious(int index) {
    synchronized (items) {
      // An index past the end simply steps back by one.
      if (index > items.size() - 1)
        return index - 1;
      else if (itemAt(index - 1).kind == 1) {
        // Steps back over hidden contacts so the result is the nearest earlier entry that is not
        // hidden; from a contact at 7 with hidden contacts at 5 and 6, the result is 4.
        while (itemAt(index - 1).kind == 1 && itemAt(index - 1).fill == 1)
          index--;
      } else if (itemAt(index).kind == 3)
        return index;

      return index - 1;
    }
  }

  /**
   * Returns the index of the entry after the given one, skipping
   * hidden contacts.
   */
  private int findNext(int index) {
    synchronized (items) {
      // The last entry has no successor, so the index comes back unchanged.
      if (index + 1 > items.size() - 1)
        return index;
      int prevIndex = index;

      if (itemAt(index + 1).kind == 1) {
        // Skips forward over hidden contacts; if they run to the end of the list, the starting
        // index is returned and the caller sees no move.
        while (index + 1 <= items.size() - 1 && itemAt(index + 1).kind == 1 && itemAt(index + 1).fill == 1)
          index++;
      }

      if (index + 1 <= items.size() - 1)
        return index + 1;
      else
        return prevIndex;
    }
  }

  private int ensureSelectable(int index) {
    synchronized (items) {
      // An index at or past the last slot is pulled back with findPrevious; smaller indices are
      // returned as they are.
      if (index >= items.size() - 1)
        return (findPrevious(index));
      else
        return index;
    }
  }

  public final boolean removeItem(Tag contact) {
    synchronized (items) {
      // Returns false and changes nothing when the entry is not in the list.
      int idx = indexOf(contact);
      if (idx == -1)
        return false;

      if (contact.kind == 1) {
        // A contact's group is found through a probe Tag that carries the contact's level, because
        // indexOf compares level and index values, not references; the group then gets
        // adjustDepth(1, 1), where insertItem uses adjustDepth(0, 1).
        int parentIdx = indexOf(new Tag("", contact.level, false, 0));
        itemAt(parentIdx).adjustDepth(1, 1);
      }

      items.removeElementAt(idx);

      // topIndex and cursor step back when the removed entry sat before them, so they stay on the
      // same entries; the second clause covers removing the final entry.
      if (idx < topIndex || idx == topIndex && idx == items.size())
        topIndex = findPrevious(topIndex);
      if (idx < cursor || idx == topIndex && idx == items.size())
        cursor = findPrevious(cursor);

      cursor = ensureSelectable(cursor);

      // bottomIndex is rebuilt from the top, which may have moved.
      computeBottom(topIndex);
      return true;
    }
  }

  /**
   * Inserts an item in the appropriate place of the contact list taking
   * into account whether the group is expanded or not.
   */
  public final void insertItem(Tag contact, boolean moveToTop, boolean isExpanded) {
    synchronized (items) {
      int idx = 0;
      Tag parent;

      // A group goes before the first group whose text is not smaller, compared
      // case-insensitively, and the entries between groups are passed over; 'beta' inserted
      // between groups 'alpha' and 'gamma' lands just before 'gamma', after alpha's contacts.
      if (contact.kind == 0)
        while (idx < items.size() && (itemAt(idx).kind != 0 || itemAt(idx).text.toLowerCase().compareTo(contact.text.toLowerCase()) < 0))
          idx++;
      else if (contact.kind == 1)
        for (idx = 0; idx < items.size(); idx++) {
          // A contact goes under the group whose level equals its own. The group's depth is
          // updated first, so a depth of 1 means this is its only contact and it goes right after
          // the group. If no group matches, the loop ends with idx at the list size and the
          // contact is appended.
          if (itemAt(idx).kind == 0 && itemAt(idx).level == contact.level) {
            itemAt(idx).adjustDepth(0, 1);

            // Clearing flagged when the contact is not expanded makes computeBottom and paint walk
            // the group's contacts row by row instead of jumping past them.
            if (isExpanded == false)
              itemAt(idx).flagged = false;
            if (itemAt(idx).depth == 1) {
              idx++;
              break;
            } else
              idx++;

            // The group's existing contacts get attribute 70 set to 0 through tagItems.
            if (isExpanded == false)
              tagItems(0, idx);

            // Contacts whose shape is not 99 form the first block under a group, and shape-99
            // contacts follow; each block is sorted by name, case-insensitively. An entry with the
            // same contact index at the insertion point is removed, so the contact is not listed
            // twice.
            if (contact.shape != 99) {
              while (idx <= items.size()-1 && itemAt(idx).kind == 1 && itemAt(idx).shape != 99) {
                if (itemAt(idx).name.toLowerCase().compareTo(contact.name.toLowerCase()) < 0)
                  idx++;
                else {
                  parent = itemAt(idx);
                  if (parent.index == contact.index) {
                    items.removeElementAt(idx);
                  }
                  break;
                }
              }
            }
            else {
              while (idx <= items.size()-1 && itemAt(idx).kind == 1 && itemAt(idx).shape != 99) {
                idx++;
              }

              while (idx <= items.size()-1 && itemAt(idx).kind == 1) {
                if (itemAt(idx).name.toLowerCase().compareTo(contact.name.toLowerCase()) < 0)
                  idx++;
                else {
                  parent = itemAt(idx);
                  if (parent.index==contact.index) {
                    items.removeElementAt(idx);
                  }
                  break;
                }
              }
            }
            break;
          }
        }

      // An entry of any other kind keeps idx 0 and goes to the very front.
      items.insertElementAt(contact, idx);

      // Without moveToTop the view keeps the same entries: topIndex and cursor move forward past
      // an insertion at or before them, and if the cursor then falls below bottomIndex the view
      // scrolls by one more entry.
      if (moveToTop == false) {
        if (idx <= topIndex)
          topIndex = findNext(topIndex);
        if (idx <= cursor)
          cursor = findNext(cursor);
        computeBottom(topIndex);
        if (bottomIndex < cursor) {
          topIndex = findNext(topIndex);
          computeBottom(topIndex);
        }
      } else {
        // With moveToTop the new entry becomes both the first visible row and the selection.
        topIndex = idx;
        cursor = idx;
        computeBottom(topIndex);
        needsRedraw = true;
      }
    }
  }

  /**
   * Makes the entry at index both the top row and the selection, and forces a top-down paint.
   */
  public final void setSelected(int index) {
    synchronized (items) {
      topIndex = index;
      cursor = index;
      computeBottom(topIndex);
      needsRedraw = true;
    }
  }

  /**
   * Computes the next "bottommost" item that will be visible
   * upon scrolling.
   */
  private boolean computeBottom(int topmost) {
    synchronized (items) {
      // Fills listHeight with rows starting at topmost. A flagged group with contacts takes one
      // row and its contacts none, but the jump is taken only while another row still fits.
      int idx = topmost;
      int consumed = listHeight;

      while (consumed > 0 && idx <= items.size() - 1) {
        if (itemAt(idx).kind == 0 && itemAt(idx).depth > 0 && itemAt(idx).flagged) {
          // When a flagged group's contacts run to the end of the list, the group is the last row
          // and the walk stops, leaving bottomIndex on the group.
          if (idx + itemAt(idx).depth == items.size() - 1) {
            idx++;
            consumed -= rowHeight;
            break;
          } else if (consumed - rowHeight > 0)
            idx += itemAt(idx).depth;
        }

        idx++;
        consumed -= rowHeight;
      }

      // With listHeight 100, rowHeight 13 and 5 plain entries from 0, idx ends at 5 with 35 pixels
      // left, so bottomIndex is 4 and the method returns true; a true result means the list ends
      // before the view is full, and it sets needsRedraw.
      bottomIndex = idx - 1;

      if (consumed > 0) {
        needsRedraw = true;
        return true;
      } else
        return false;
    }
  }

  /**
   * Sets attribute 55 of the selected group and re-inserts the group
   * together with its contacts.
   */
  public final void updateEntry(String text) {
    synchronized (items) {
      // Attribute 55 is changed on canvas.selectedGroup, then the group and its contacts are taken
      // out and put back so insertItem places them by their current values.
      canvas.selectedGroup.setAttribute(55, text);

      int index = indexOf(canvas.selectedGroup);
      Vector childs = new Vector();

      if (canvas.selectedGroup.depth > 0) {
        // The contacts are copied in order first, then removed from the last one backward so the
        // positions still to be removed do not shift.
        for (int childIdx = index + 1; childIdx <= index + canvas.selectedGroup.depth; childIdx++)
          childs.addElement(itemAt(childIdx));
        for (int childIdx = index + canvas.selectedGroup.depth; childIdx > index; childIdx--)
          removeItem(itemAt(childIdx));
      }

      removeItem(canvas.selectedGroup);
      // The group goes back with moveToTop and its own flagged value as the expanded argument, and
      // each contact follows in its old order.
      insertItem(canvas.selectedGroup, true, canvas.selectedGroup.flagged);
      for (int childIdx = 0; childIdx < childs.size(); childIdx++)
        insertItem((Tag)childs.elementAt(childIdx), true, canvas.selectedGroup.flagged);
      // The method ends with the group as both the top row and the selection.
      setSelected(indexOf(canvas.selectedGroup));
    }
  }

  /**
   * Updates the status values of a particular contact and re-inserts it
   * at its sorted position.
   */
  public final void updateItemStatus(int contactIdx, int icon, int text, int name, int url1, int url2) {
    synchronized (items) {
      selectedItem = null;
      boolean moveToTop = false;
      // Only the first contact whose index matches contactIdx is changed; an argument of -1 leaves
      // its attribute alone, and any other value is stored as a decimal string under 58, 60, 76,
      // 78 or 80.
      for (int idx = 0; idx < items.size(); idx++) {
        if (itemAt(idx).kind == 1 && itemAt(idx).index == contactIdx) {
          moveToTop = false;
          selectedItem = itemAt(idx);
          if (icon != -1)
            selectedItem.setAttribute(58, "" + icon);
          if (text != -1)
            selectedItem.setAttribute(60, "" + text);
          if (name != -1)
            selectedItem.setAttribute(76, "" + name);
          if (url1 != -1)
            selectedItem.setAttribute(78, "" + url1);
          if (url2 != -1)
            selectedItem.setAttribute(80, "" + url2);

          // iconVal takes the byte paired with the first non-null field, in the order description,
          // url, unit, suffix, prefix, whose paired byte is not 99. Failing that, it takes the
          // first non-null field's byte even if that is 99, and with all fields null it stays 99.
          // For example, url and unit set with weight 99 and style 2 give 2.
          byte iconVal = 99;
          if (selectedItem.description != null && selectedItem.align != 99)
            iconVal = selectedItem.align;
          else if (selectedItem.url != null && selectedItem.weight != 99)
            iconVal = selectedItem.weight;
          else if (selectedItem.unit != null && selectedItem.style != 99)
            iconVal = selectedItem.style;
          else if (selectedItem.suffix != null && selectedItem.spacing != 99)
            iconVal = selectedItem.spacing;
          else if (selectedItem.prefix != null && selectedItem.margin != 99)
            iconVal = selectedItem.margin;
          else if (selectedItem.description != null)
            iconVal = selectedItem.align;
          else if (selectedItem.url != null)
            iconVal = selectedItem.weight;
          else if (selectedItem.unit != null)
            iconVal = selectedItem.style;
          else if (selectedItem.suffix != null)
            iconVal = selectedItem.spacing;
          else if (selectedItem.prefix != null)
            iconVal = selectedItem.margin;

          // The chosen value is passed to the canvas and stored as attribute 69.
          canvas.scrollContactList(contactIdx, iconVal);
          selectedItem.setAttribute(69, "" + iconVal);
          // A contact under the cursor is re-inserted with moveToTop so it stays selected at its
          // new position.
          if (idx == cursor)
            moveToTop = true;
          // With no hint, no description, iconVal 99, at least one of the other fields set and
          // showOfflineContacts off, the contact is dropped. Otherwise it is removed and
          // re-inserted at its sorted place, with fill == 1 as the expanded argument.
          if ((selectedItem.hint == null) && (selectedItem.description == null) && (iconVal == 99) &&
                  (selectedItem.url != null || selectedItem.unit != null || selectedItem.prefix != null  || selectedItem.suffix!= null) && !ChatCanvas.showOfflineContacts) {
            removeItem(itemAt(idx));
          } else {
            removeItem(itemAt(idx));
            insertItem(selectedItem, moveToTop, selectedItem.fill == 1);
          }
          break;
        }
      }
    }
  }

  public static void reset() {
    // Only the entries change; cursor, topIndex and bottomIndex keep their values.
    synchronized (items) {
      // Clear the list and re-add the fixed entries
      items.removeAllElements();
      items.addElement(new Tag());
      if (ChatCanvas.mailUrl != null)
        items.addElement(new Tag((byte)0));
    }
  }

  /**
   * Sets attribute 70 to flag on the entry at idx and on each following contact up to the next
   * non-contact or the end of the list; the first entry is always tagged because the test runs
   * after it.
   */
  private void tagItems(int flag, int idx) {
    synchronized (items) {
      do {
        itemAt(idx).setAttribute(70, "" + flag);
        idx++;
      }
      while (idx <= items.size() - 1 && itemAt(idx).kind == 1);
    }
  }


  public final void refreshByType(int type) {
    synchronized (items) {
      // Matching contacts are gathered first because the second pass removes and re-inserts them,
      // which shifts positions in items; types 1 to 4 select url, unit, prefix and suffix in that
      // order.
      Vector contactRefs = new Vector();

      // Collect the contacts that have an alias of the given type
      for (int idx = 0; idx < items.size(); idx++) {
        if (itemAt(idx).kind == 1) {
          if (type == 1 && itemAt(idx).url != null)
            contactRefs.addElement(itemAt(idx));
          else if (type == 2 && itemAt(idx).unit != null)
            contactRefs.addElement(itemAt(idx));
          else if (type == 3 && itemAt(idx).prefix != null)
            contactRefs.addElement(itemAt(idx));
          else if (type == 4 && itemAt(idx).suffix != null)
            contactRefs.addElement(itemAt(idx));
        }
      }

      boolean noOtherAliases = false;
      int aliasType = 0;

      for (int idx = 0; idx < contactRefs.size(); idx++) {
        Tag contact = (Tag)contactRefs.elementAt(idx);
        noOtherAliases = false;

        // Each type clears its own attribute (60, 76, 78 or 80) by setting it to 99, and checks
        // whether the contact still has any of the other three fields.
        if (type == 1) {
          aliasType = 60;
          noOtherAliases = contact.prefix == null && contact.unit == null && contact.suffix == null;
        } else if (type == 2) {
          aliasType = 76;
          noOtherAliases = contact.prefix == null && contact.url == null && contact.suffix == null;
        } else if (type == 3) {
          aliasType = 78;
          noOtherAliases = contact.unit == null && contact.url == null && contact.suffix == null;
        } else if (type == 4) {
          aliasType = 80;
          noOtherAliases = contact.unit == null && contact.url == null && contact.prefix == null;
        }

        contact.setAttribute(aliasType, "99");

        // A contact that still has a description, a hint or another field is re-inserted with
        // attribute 69 recomputed. The value starts at 99, a description sets align, and later
        // checks, which apply only while shape is 99, override in the order url, unit, suffix,
        // prefix. A contact with nothing left is removed.
        if (contact.description != null || contact.hint != null || !noOtherAliases) {
          removeItem(contact);
          contact.setAttribute(69, "99");
          if (contact.description != null)
            contact.setAttribute(69, "" + contact.align);
          if (contact.url != null && contact.shape == 99)
            contact.setAttribute(69, "" + contact.weight);
          if (contact.unit != null && contact.shape == 99)
            contact.setAttribute(69, "" + contact.style);
          if (contact.suffix != null && contact.shape == 99)
            contact.setAttribute(69, "" + contact.spacing);
          if (contact.prefix != null && contact.shape == 99)
            contact.setAttribute(69, "" + contact.margin);

          insertItem(contact, false, contact.fill == 1);
        } else
          removeItem(contact);
      }

      // The view returns to the top because entries have moved.
      cursor = 0;
      topIndex = 0;
      computeBottom(0);
    }
  }

  /**
   * Searches for tag currently used for the specified contact id and returns
   * its index.  Returns -1 if tag is not found.
   */
  public final int findChatIndex(int contactId) {
    synchronized (items) {
      // Returns the position of the first contact (kind 1) whose index equals contactId.
      for (int idx = 0; idx < items.size(); idx++) {
        if (itemAt(idx).kind == 1 && itemAt(idx).index == contactId)
          return idx;
      }
      return -1;
    }
  }

  public final int findContactIndex(int index) {
    synchronized (items) {
      for (int idx = 0; idx < items.size(); idx++) {
        // Matches a group (kind 0) by its level.
        if (itemAt(idx).kind == 0 && itemAt(idx).level == index) {
          return idx;
        }
      }
      return -1;
    }
  }

  private int indexOf(Tag contact) {
    synchronized (items) {
      // For a contact, finds a group with the same level and scans the contacts after it for a
      // matching index; for a group, a matching level is enough. Tags of any other kind always
      // give -1.
      for (int idx = 0; idx < items.size(); idx++) {
        if (itemAt(idx).kind == 0)
          if (contact.kind == 1) {
            if (itemAt(idx).level == contact.level) {
              idx++;
              while (idx < items.size() && itemAt(idx).kind == 1) {
                if (itemAt(idx).index == contact.index)
                  return idx;
                idx++;
              }
            }
          } else if (contact.kind == 0 && itemAt(idx).level == contact.level)
            return idx;
      }
      return -1;
    }
  }

  public static int getCursor() {
    return cursor;
  }

  public final Vector getContacts() {
    synchronized (items) {
      // A new vector of every group entry is built on each call and also kept in the static
      // contacts field; the scan starts at 1, so entry 0 is never included.
      contacts = new Vector();
      int idx = 1;
      while (idx <= items.size() - 1) {
        if (itemAt(idx).kind == 0)
          contacts.addElement(itemAt(idx));
        idx++;
      }
      return contacts;
    }
  }

  public static Tag itemAt(int index) {
    // There is no bounds check, so an index outside 0 to size - 1 makes Vector.elementAt throw.
    return (Tag)items.elementAt(index);
  }

  /**
   * Sets flagged on the entry under the cursor, tags the contacts after index with attribute 70
   * set to 1 or 0, and recomputes bottomIndex.
   */
  public final void setItemExpanded(boolean flag, int index) {
    synchronized (this) {
      itemAt(cursor).flagged = flag;
      tagItems(flag ? 1 : 0, index+1);
      computeBottom(topIndex);
    }
  }

  /**
   * Draws the background image centred in the list area, then the rows either downward from
   * topIndex or upward from bottomIndex, and then the scroll arrows.
   */
  public final void paint(Graphics g) {
    synchronized (items) {
      int direction = 0;
      originX = margin;
      originY = ChatCanvas.titleBarHeight + margin + 2;

      // Background image
      g.drawRGB(ChatCanvas.getEmoticonPixels(42), 0, ChatCanvas.backgroundWidth, (listWidth - 6) / 2 - ChatCanvas.backgroundWidth / 2 + margin, listHeight / 2 - ChatCanvas.backgroundHeight / 2 + margin + ChatCanvas.titleBarHeight, ChatCanvas.backgroundWidth, ChatCanvas.backgroundHeight, true);

      // List has been updated
      if (needsRedraw) {
        needsRedraw = false;
        direction = 0;
      } else if (topIndex != bottomIndex) {
        // Cursor is at bottom edge of list
        if (cursor == bottomIndex) {
          // With the cursor on the bottom row, the rows from topIndex to bottomIndex are counted
          // the way computeBottom counts them; if they fill the view, the list is drawn bottom-up
          // so the selected last row sits at the bottom edge.
          int consumed = listHeight;
          int idx = topIndex;
          while (consumed > 0 && idx <= bottomIndex) {
            if (itemAt(idx).kind == 0 && itemAt(idx).depth > 0 && itemAt(idx).flagged)
              idx += itemAt(idx).depth;

            idx++;
            consumed -= rowHeight;
          }
          if (consumed > 0)
            direction = 0;
          else
            direction = 1;
        } else if (cursor != topIndex)
          direction = lastDirection == 0 ? 0 : 1;
      }
      // A cursor between the two edges keeps the last direction, and a cursor on topIndex leaves
      // the direction top-down.
      lastDirection = direction;

      // Top-down drawing starts at offset 0; bottom-up drawing starts margin + 2 above listHeight
      // and subtracts a row before each draw.
      int accumHeight = direction == 0 ? 0 : listHeight - margin - 2;
      int idx = direction == 0 ? topIndex : bottomIndex;

      boolean selected;

      if (direction == 0) {
        // When drawing top-down, a flagged group's contacts are jumped over, and each drawn entry
        // advances one row.
        while (accumHeight < listHeight && idx <= items.size() - 1) {
          Tag tag;
          if (itemAt(idx).kind == 0) {
            selected = idx == cursor;
            drawContact(originX, originY + accumHeight, selected, itemAt(idx).text, itemAt(idx).flagged, g);
            if (itemAt(idx).depth > 0 && itemAt(idx).flagged)
              idx += itemAt(idx).depth;
          } else if (itemAt(idx).kind == 1) {
            selected = (idx == cursor);
            tag = (Tag)itemAt(idx);
            networkLabel = "mig33";
            // The empty branch keeps the default label when description is set and align is not
            // 99. Otherwise the label comes from the first field whose paired byte is not 99, and
            // failing that from the first non-null field, in the same order updateItemStatus uses
            // for iconVal.
            if (tag.description != null && tag.align != 99);
            else if (tag.url != null && tag.weight != 99)
              networkLabel = "MSN";
            else if (tag.unit != null && tag.style != 99)
              networkLabel = "Yahoo!";
            else if (tag.suffix != null && tag.spacing != 99)
              networkLabel = "Google Talk";
            else if (tag.prefix != null && tag.margin != 99)
              networkLabel = "AIM";
            else if (tag.description == null) {
              if (tag.url != null) networkLabel = "MSN";
              else if (tag.unit != null) networkLabel = "Yahoo!";
              else if (tag.suffix != null) networkLabel = "Google Talk";
              else if (tag.prefix != null) networkLabel = "AIM";
            }
            drawNetworkContact(originX, originY + accumHeight, selected, tag.name, tag.shape, g, networkLabel);
          } else {
            selected = idx == cursor;
            drawGroupHeader(originX, originY + accumHeight, selected, itemAt(idx).kind, g);
          }

          accumHeight += rowHeight;
          idx++;
        }

        // Indicate that there are more elements below
        if (accumHeight > listHeight)
          ChatCanvas.drawArrowDown(g, originX + listWidth - 6, originY + listHeight - 6);

        // Indicate that there are more elements above
        if (topIndex != 0)
          ChatCanvas.drawArrowUp(g, originX + listWidth - 6, originY + 2);
      } else {
        // When drawing bottom-up, contacts whose fill is not 0 are skipped without using height,
        // and groups do not jump over their contacts.
        while (accumHeight > 0 && idx >= 0) {
          Tag tag;
          if (itemAt(idx).kind == 0) {
            selected = idx == cursor;
            drawContact(originX, originY + accumHeight - rowHeight, selected, itemAt(idx).text, itemAt(idx).flagged, g);
            accumHeight -= rowHeight;
          } else if (itemAt(idx).kind == 1) {
            selected = (idx == cursor);
            tag = (Tag)itemAt(idx);
            networkLabel = "mig33";
            if (tag.description != null && tag.align != 99);
            else if (tag.url != null && tag.weight != 99)
              networkLabel = "MSN";
            else if (tag.unit != null && tag.style != 99)
              networkLabel = "Yahoo!";
            else if (tag.suffix != null && tag.spacing != 99)
              networkLabel = "Google Talk";
            else if (tag.prefix != null && tag.margin != 99)
              networkLabel = "AIM";
            else if (tag.description == null) {
              if (tag.url != null) networkLabel = "MSN";
              else if (tag.unit != null) networkLabel = "Yahoo!";
              else if (tag.suffix != null) networkLabel = "Google Talk";
              else if (tag.prefix != null) networkLabel = "AIM";
            }
            if (tag.fill == 0) {
              drawNetworkContact(originX, originY + accumHeight - rowHeight, selected, tag.name, tag.shape, g, networkLabel);
              accumHeight -= rowHeight;
            }
          } else {
            selected = idx == cursor;
            drawGroupHeader(originX, originY + accumHeight - rowHeight, selected, itemAt(idx).kind, g);
            accumHeight -= rowHeight;
          }

          idx--;
        }
        if (accumHeight <= 0)
          ChatCanvas.drawArrowUp(g, originX + listWidth - 6, originY + 2);

        // The down arrow is drawn whenever entries follow bottomIndex, except when the next entry
        // is not a group and the bottom is a flagged non-contact entry whose depth reaches exactly
        // to the end of the list.
        if (bottomIndex + 1 <= items.size() - 1)
          if (itemAt(bottomIndex + 1).kind == 0)
            ChatCanvas.drawArrowDown(g, originX + listWidth - 6, originY + listHeight - 6);
          else if (itemAt(bottomIndex).kind == 1)
            ChatCanvas.drawArrowDown(g, originX + listWidth - 6, originY + listHeight - 6);
          else if (!itemAt(bottomIndex).flagged)
            ChatCanvas.drawArrowDown(g, originX + listWidth - 6, originY + listHeight - 6);
          else if (itemAt(bottomIndex).depth + bottomIndex == items.size() - 1);
          else
            ChatCanvas.drawArrowDown(g, originX + listWidth - 6, originY + listHeight - 6);
      }
    }
  }

  /**
   * Renders the "Chat Rooms" or "Mail" entry of the list.
   */
  private static void drawGroupHeader(int x, int y, boolean selected, int kind, Graphics g) {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
    // Kind 3 shows a fixed label, and any other kind shows the pendingIndex count in parentheses;
    // the text is cut to the width left after the icon and the gaps.
    labelText = ChatCanvas.truncateText((kind == 3) ? "Chat Rooms" : "Mail (" + ChatCanvas.pendingIndex + ")", listWidth - 2 * iconGap - iconWidth - 4, g);

    // The highlight box starts after the icon at x + 18 and is 3 pixels wider than the text.
    if (selected) {
      g.setColor(0xf2f5fb);
      g.fillRect(x + 2 * iconGap + iconWidth, y + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
      g.setColor(0x335599);
      g.drawRect(x + 2 * iconGap + iconWidth, y + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
    }

    g.setColor(0x00);
    g.drawString(labelText, x + 2 * iconGap + iconWidth + 2, y + rowHeight / 2 - ChatCanvas.textLineHeight(g)/2, Graphics.LEFT | Graphics.TOP);

    // The 12x12 icon is centred vertically; kind 3 uses slot 40, and other kinds use 38 while
    // pendingIndex is above 0 and 39 otherwise.
    g.drawRGB(ChatCanvas.getEmoticonPixels(kind == 3 ? 40 : ChatCanvas.pendingIndex > 0 ? 38 : 39), 0, 12, x + iconGap, y + rowHeight / 2 - 6, 12, 12, true);
  }

  /**
   * Renders a group entry with its expanded or collapsed icon.
   */
  private static void drawContact(int x, int y, boolean selected, String name, boolean flagged, Graphics g) {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
    // Group rows draw their text in the highlight colour, with icon slot 5 when flagged and 4
    // otherwise; a non-null name reserves 6 more pixels than a null one.
    labelText = ChatCanvas.truncateText(name, listWidth - (2 * iconGap) - iconWidth - (name != null ? 10 : 4), g);

    if (selected) {
      g.setColor(0xf2f5fb);
      g.fillRect(x + 2 * iconGap + iconWidth, y + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
      g.setColor(0x335599);
      g.drawRect(x + 2 * iconGap + iconWidth, y + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
    }

    g.setColor(0x335599);
    g.drawString(labelText, x + 2 * iconGap + iconWidth + 2, y + rowHeight / 2 - ChatCanvas.textLineHeight(g)/2, Graphics.LEFT | Graphics.TOP);

    g.drawRGB(flagged ? ChatCanvas.getEmoticonPixels(5) : ChatCanvas.getEmoticonPixels(4), 0, 12, x + iconGap, y + rowHeight / 2 - 6, 12, 12, true);
  }

  private static void drawNetworkContact(int x, int y, boolean selected, String name, int shape, Graphics g, String network) {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
    // Contact rows are indented, with the icon at x + 8 and the text at x + 26, against x + 3 and
    // x + 20 for group rows.
    labelText = ChatCanvas.truncateText(name, listWidth - iconWidth - 3 * smallGap - 10, g);

    if (selected) {
      g.setColor(0xf2f5fb);
      g.fillRect(x + 3 * smallGap + iconWidth, y + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
      g.setColor(0x335599);
      g.drawRect(x + 3 * smallGap + iconWidth, y + 1, g.getFont().stringWidth(labelText) + 3, rowHeight - 2);
    }

    // Each network label maps to a base icon slot; paint passes only these five labels, so one
    // branch always sets the base.
    if (network.equals("mig33"))
      iconIndex = 8;
    else if (network.equals("MSN"))
      iconIndex = 12;
    else if (network.equals("Yahoo!"))
      iconIndex = 20;
    else if (network.equals("AIM"))
      iconIndex = 24;
    else if (network.equals("Google Talk"))
      iconIndex = 16;

    // Shape offsets the slot by 1 for shape 4, by 2 for shape 3 and by 3 for shape 99, and other
    // shapes keep the base; base 12 with shape 3 gives slot 14.
    if (shape == 4)
      iconIndex += 1;
    else if (shape == 3)
      iconIndex += 2;
    else if (shape == 99)
      iconIndex += 3;

    g.drawRGB(ChatCanvas.getEmoticonPixels(iconIndex), 0, 12, x + 2 * smallGap, y + rowHeight / 2 - 6, 12, 12, true);

    g.setColor(0x00);
    g.drawString(labelText, x + 3 * smallGap + iconWidth + 2, y + rowHeight / 2 - ChatCanvas.textLineHeight(g)/2, Graphics.LEFT | Graphics.TOP);
  }
}
