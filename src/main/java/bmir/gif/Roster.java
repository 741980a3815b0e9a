/*
 * Keeps the contact list as one flat vector of rows and draws a scrolled window of it on the chat
 * canvas. Group header rows (kind 0) are followed by their contact rows (kind 1), and addContact
 * keeps both headers and contacts sorted; rows of other kinds are drawn as section headers. The
 * window is held in topIndex, bottomIndex and cursorIndex: navigation methods move them,
 * recomputeBottom derives bottomIndex from topIndex, and paint lays rows out either downward from
 * topIndex or upward from bottomIndex. Most of the state is static, and the list methods lock
 * items, which only exists once the constructor has run. Presence changes and network disconnects
 * remove a contact and insert it again so it lands in its sorted place.
 */
package bmir.gif;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.protocol.com.projectgoth.Roshan.ChatCanvas;

public final class Roster {

  /**
   * Owning canvas: it supplies baselineOffset for the row height and selectedGroup for renaming,
   * and it receives repaint and scrollContacts calls.
   */
  private ChatCanvas canvas;
  /**
   * Height in pixels of each row. The constructor sets it to canvas.baselineOffset + 6, but never
   * below textOffset + 1 (13). All scrolling arithmetic steps by this amount.
   */
  private static int rowHeight;
  /**
   * Inset on each side of the list; listHeight and listWidth subtract it twice.
   */
  private static int padding = 2;
  /**
   * Horizontal spacing for header rows: the icon sits at x + gap and the label box starts at x + 2
   * * gap + textOffset.
   */
  private static int gap = 3;
  /**
   * Evaluated once, when the class is initialised, from ChatCanvas.contentHeight, so later changes
   * to that value are not seen here. Every layout loop measures against it.
   */
  private static int listHeight = ChatCanvas.contentHeight - 2 * padding;
  private static int listWidth = ChatCanvas.screenWidth - (2 * padding);
  /**
   * Spacing for contact rows, which indent further than headers: the icon is at x + 2 * textGap
   * and the label at x + 3 * textGap + textOffset.
   */
  private static int textGap = 4;
  /**
   * Last row of the window, usually derived by recomputeBottom. Past a collapsed group it can
   * point at that group's last hidden child.
   */
  private int bottomIndex = 0;
  /**
   * First row of the window. It is static, unlike bottomIndex, so it is shared by all instances.
   */
  private static int topIndex = 0;
  /**
   * Direction used by the previous paint: 0 is top-down and 1 is bottom-up. paint keeps it while
   * the cursor is strictly inside the window.
   */
  private static int drawDir = 0;
  /**
   * Width reserved for the 12 pixel icon; it also sets the minimum row height.
   */
  private static int textOffset = 12;
  /**
   * Set when the window has been placed from the top (a selection, or recomputeBottom finding
   * spare room). The next paint clears it and draws top-down.
   */
  private static boolean dirty = false;
  /**
   * All rows in display order. The constructor creates it, so it is null before the first Roster
   * exists.
   */
  private static Vector items;
  /**
   * Row drawn highlighted, in bold and with a box.
   */
  private static int cursorIndex;
  /**
   * Network label chosen for each contact row inside paint and passed to drawContactRow to pick
   * the icon set.
   */
  private String currentService = "mig33";
  /**
   * Contact last matched by updatePresence; it is reset to null at the start of each call.
   */
  private static TagData selectedEntry = null;
  /**
   * Replaced by a new vector on each getGroups call, so a caller holding an earlier result keeps
   * an unchanged list.
   */
  private static Vector contacts = null;
  /**
   * Scratch holder for the truncated label of the row being drawn.
   */
  private static String fittedText = null;
  /**
   * Scratch holder for the icon number worked out in drawContactRow.
   */
  private static int iconIndex = 0;
  /**
   * Top-left corner of the list area, recomputed at the start of each paint.
   */
  private int originX = 0;
  private int originY = 0;

  /**
   * Replaces the shared items vector, so creating a second Roster discards the rows of the first.
   * The list starts with one default row and, when ChatCanvas.mailUrl is set, a second row built
   * by TagData((byte) 0); reset() restores the same rows.
   */
  public Roster(ChatCanvas parent) {
    canvas = parent;
    items = new Vector();
    cursorIndex = 0;
    // With baselineOffset 10 a row is 16 pixels high. With baselineOffset 5 it would be 11, so it
    // is raised to 13.
    rowHeight = canvas.baselineOffset + 6;

    if (rowHeight < textOffset + 1) {
      rowHeight = textOffset + 1;
    }

    items.addElement(new TagData());

    if (ChatCanvas.mailUrl != null) {
      items.addElement(new TagData((byte) 0));
    }
  }

  public static void setDirty(boolean dirtyFlag) {
    dirty = dirtyFlag;
  }

  public static int getItemCount() {
    return items.size();
  }

  /**
   * Puts the cursor on the last reachable row, then walks back one rowHeight per row to find
   * topIndex. With listHeight 100 and rowHeight 13 the loop takes eight rows (h ends at -4), so
   * topIndex becomes lastIdx - 7, the same eight rows that recomputeBottom counts.
   */
  public final void scrollToEnd() {
    synchronized (items) {
      int lastIdx = items.size() - 1;
      // When the list ends in a hidden contact block, the cursor would land on an invisible row,
      // so the index backs up over all contact rows of that block to reach its header.
      if ((getEntry(lastIdx).kind == 1 && getEntry(lastIdx).hidden == 1)) {
        while (getEntry(lastIdx).kind == 1) {
          lastIdx--;
        }
      }

      this.bottomIndex = lastIdx;
      this.cursorIndex = lastIdx;

      int h = listHeight;

      while (h >= 0 && lastIdx >= 0) {
        h -= rowHeight;
        // A hidden block met during the backward walk is skipped whole and takes no height, as in
        // the bottom-up paint.
        if (getEntry(lastIdx).kind == 1 && getEntry(lastIdx).hidden
            == 1) {
          while (getEntry(lastIdx).kind == 1) {
            lastIdx--;
          }
        }

        lastIdx--;
      }

      topIndex = lastIdx + 1;
    }

    canvas.repaint();
  }

  /**
   * A first press only moves the cursor to bottomIndex. A second press makes the old bottom row
   * the new top and counts rows forward until the height is filled. With listHeight 100 and
   * rowHeight 13 the loop stops after eight rows with h at 104, so the new bottom is the old
   * bottom + 7. If the rows run out first, scrollToEnd aligns the last page instead.
   */
  public final void pageDown() {
    int h = 0;
    synchronized (items) {
      if (this.cursorIndex != this.bottomIndex) {
        this.cursorIndex = this.bottomIndex;
      } else {
        topIndex = this.bottomIndex;
        int i = this.bottomIndex;
        for (; h < listHeight && i <= items.size() - 1; i++) {
          // A collapsed group header counts as one row, and its children are jumped over.
          if (getEntry(i).kind == 0 && getEntry(i).collapsed) {
            i += getEntry(i).memberCount;
          }

          h += rowHeight;
        }

        if (h >= listHeight) {
          this.bottomIndex = i - 1;
          this.cursorIndex = i - 1;
        } else {
          this.scrollToEnd();
        }
      }
    }

    canvas.repaint();
  }

  public final void scrollToTop() {
    synchronized (items) {
      this.topIndex = 0;
      this.cursorIndex = 0;
      this.recomputeBottom(this.topIndex);
    }

    canvas.repaint();
  }

  /**
   * Mirror of pageDown. A first press moves the cursor to topIndex; the next makes the old top the
   * bottom and walks back, with hidden contacts costing nothing. With listHeight 100 and rowHeight
   * 13, the eighth visible row drives h to -4 and i stops one below it, so that row, i + 1,
   * becomes topIndex. Reaching index -1 with h still non-negative means less than a page lies
   * above, and scrollToTop is used.
   */
  public final void pageUp() {
    int h = 0;
    int i = 0;

    synchronized (items) {
      if (this.cursorIndex != this.topIndex) {
        this.cursorIndex = this.topIndex;
      } else {
        bottomIndex = this.topIndex;
        h = listHeight;
        for (i = topIndex; h >= 0 && i >= 0; i--) {
          if (getEntry(i).kind == 1 && getEntry(i).hidden == 1) {
            continue;
          }
          h -= rowHeight;
        }

        if (h < 0) {
          this.topIndex = i + 1;
          this.cursorIndex = i + 1;
        } else {
          this.scrollToTop();
        }
      }
    }

    canvas.repaint();
  }

  /**
   * With the cursor at or past bottomIndex, the window scrolls down by one entry. When nothing
   * visible follows bottomIndex, the cursor wraps to the top instead. Only that wrap repaints the
   * canvas.
   */
  public final void moveCursorDown() {
    synchronized (items) {
      if (cursorIndex >= bottomIndex) {
        if (findNextEntry(bottomIndex) == bottomIndex) {
          scrollToTop();

          return;
        }

        topIndex = findNextEntry(topIndex);
      }

      cursorIndex = findNextEntry(cursorIndex);
      recomputeBottom(topIndex);
    }
  }

  /**
   * Returns the next row index, skipping hidden contacts (kind 1 with hidden 1). It returns idx
   * itself when idx is the last row or only hidden contacts follow, and moveCursorDown uses that
   * to detect the end.
   */
  private int findNextEntry(int idx) {
    synchronized (items) {
      if (idx + 1 <= items.size() - 1) {
        int oldIdx = idx;

        if (getEntry(idx + 1).kind == 1) {
          while (idx + 1 <= items.size() - 1
              && getEntry(idx + 1).kind == 1
              && getEntry(idx + 1).hidden == 1) {
            idx++;
          }
        }

        if (idx + 1 <= items.size() - 1) {
          return idx + 1;
        }

        return oldIdx;
      } else {
        return idx;
      }
    }
  }

  /**
   * Moving above topIndex scrolls the window up one entry and sets dirty, so the next paint lays
   * rows out from the new top. From row 0 the cursor wraps to the end through scrollToEnd.
   */
  public final void moveCursorUp() {
    synchronized (items) {
      if (cursorIndex > 0) {
        if (cursorIndex == this.topIndex) {
          this.topIndex = this.findPreviousEntry(this.topIndex);
          this.cursorIndex = this.topIndex;
          this.dirty = true;
        } else {
          this.cursorIndex = this.findPreviousEntry(this.cursorIndex);
        }

        this.recomputeBottom(this.topIndex);
      } else {
        this.scrollToEnd();
      }
    }

    canvas.repaint();
  }

  /**
   * An idx past the end returns idx - 1 directly; otherwise idx must be at least 1. Hidden
   * contacts just above are skipped. A kind 3 row whose predecessor is not a contact stays
   * where it is.
   */
  private int findPreviousEntry(int idx) {
    synchronized (items) {
      if (idx > items.size() - 1) {
        return idx - 1;
      }

      if (getEntry(idx - 1).kind == 1) {
        while (getEntry(idx - 1).kind
            == 1
            && getEntry(idx - 1).hidden == 1) { idx--; }
      } else if (getEntry(idx).kind == 3) {
        return idx;
      }

      return idx - 1;
    }
  }

  /**
   * Pulls an index that points past the end back to the last row: a cursor of 5 on a list that
   * shrank to five rows becomes 4. A valid index passes through unchanged.
   */
  private int adjustLastIndex(int idx) {
    synchronized (items) {
      if (idx > items.size() - 1) {
        return findPreviousEntry(idx);
      } else {
        return idx;
      }
    }
  }

  /**
   * Returns false and changes nothing when the entry is not found. Once the row is removed,
   * topIndex and cursorIndex step back one entry when the removed row lay before them, so they
   * stay on the same rows. cursorIndex is then clamped into range and bottomIndex is recomputed.
   */
  public final boolean removeEntry(TagData entry) {
    synchronized (items) {
      int idx = indexOfEntry(entry);
      if (idx != -1) {
        if (entry.kind == 1) {
          // The memberCount rows after a group header must be exactly its contacts, so a contact's
          // header is found by its groupId and its memberCount adjusted before the row goes.
          int gidx = indexOfEntry(new TagData("", entry.groupId, false, 0));

          getEntry(gidx).adjustMemberCount(1, 1);
        }

        items.removeElementAt(idx);
        // When the removed row was both topIndex and the last row, topIndex now points past the
        // end and is pulled back.
        if (idx < topIndex
            || (idx == topIndex
            && idx == items.size())) {
          topIndex = findPreviousEntry(topIndex);
        }

        if (idx < cursorIndex
            || (idx == topIndex
            && idx == items.size())) {
          cursorIndex = findPreviousEntry(cursorIndex);
        }

        // Removing the last row can leave cursorIndex equal to the new size; this brings it back
        // to the last row.
        cursorIndex = adjustLastIndex(cursorIndex);
        recomputeBottom(topIndex);

        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Inserts a row at its sorted place and keeps the window steady. A header goes before the first
   * header whose lowercased groupName is not smaller, so it precedes an existing group of equal
   * name. A contact whose group is absent goes to the end, and any other kind goes to index 0.
   * reorder false also expands the group and unhides its contacts.
   */
  public final void addContact(TagData ce, boolean selected, boolean reorder) {
    synchronized (items) {
      int idx = 0;

      if (ce.kind == 0) {
        while (idx < items.size() && (getEntry(idx).kind != 0
            || getEntry(idx).groupName.toLowerCase().compareTo(ce.groupName.toLowerCase())
            < 0)) { idx++; }
      } else if (ce.kind == 1) {
        // A contact goes into the block right after the group header with the same groupId. Within
        // a block, contacts whose presence is not 99 come first and those with presence 99 follow,
        // each run sorted by displayName ignoring case.
        for (; idx < items.size();
            idx++) {
          if (this.getEntry(idx).kind == 0 && getEntry(idx).groupId
              == ce.groupId) {
            // The memberCount is raised before the position is searched. A memberCount of 1 means
            // this is the group's only contact, and it goes straight after the header.
            getEntry(idx).adjustMemberCount(0, 1);

            if (!reorder) {
              this.getEntry(idx).collapsed = false;
            }

            if (getEntry(idx).memberCount == 1) {
              idx++;

              break;
            }

            idx++;

            if (!reorder) {
              setHidden(0, idx);
            }

            // Example: a block holds Ann and Zed (presence 1), then Bob (99). Inserting Dan with
            // presence 99 passes Ann and Zed, then Bob because "bob" < "dan", and lands at the
            // block end. Inserting Cat with presence 1 passes Ann and stops at Zed.
            if (ce.presence == 99) {
              for (; idx <= this.items.size() - 1
                  && getEntry(idx).kind
                      == 1; idx++) {
                if (getEntry(idx).presence != 99) {
                  continue;
                }

                break;
              }

              // Within the presence-99 run, rows with a smaller lowercased displayName are passed,
              // so an equal name goes before the existing row.
              while (idx <= items.size() - 1
                  && getEntry(idx).kind
                      == 1) {
                if (getEntry(idx).displayName.toLowerCase().compareTo(ce.displayName
                    .toLowerCase())
                    < 0) {
                  idx++;

                  continue;
                } else if (getEntry(idx).contactId == ce.contactId) {
                  // A row with the same contactId at the insertion point is dropped, so inserting a
                  // contact that is already listed replaces it instead of duplicating it.
                  items.removeElementAt(idx);
                }

                break;
              }

              break;
            } else if (ce.presence != 99) {
              while (idx <= items.size() - 1
                  && getEntry(idx).kind == 1
                  && getEntry(idx).presence != 99) {
                if (getEntry(idx).displayName.toLowerCase().compareTo(ce.displayName.toLowerCase())
                    < 0) {
                  idx++;
                } else {
                  // Same replacement rule as for presence 99 rows.
                  if (getEntry(idx).contactId == ce.contactId) {
                    items.removeElementAt(idx);
                  }

                  break;
                }
              }

              break;
            }
          }
        }
      }

      items.insertElementAt(ce, idx);

      // The new row shifts every later row down by one, so topIndex and cursorIndex, when at or
      // after idx, advance one entry to stay on the same rows.
      if (!selected) {
        if (idx <= topIndex) {
          topIndex = findNextEntry(topIndex);
        }

        if (idx <= cursorIndex) {
          cursorIndex = findNextEntry(cursorIndex);
        }

        this.recomputeBottom(this.topIndex);

        // Nothing more is needed while the cursor is on or above bottomIndex; if it fell below,
        // the window scrolls down one more entry.
        if ((this.bottomIndex >= this.cursorIndex)) {
        } else {
          this.topIndex = findNextEntry(this.topIndex);
          this.recomputeBottom(this.topIndex);
        }
      } else {
        // A selected insert puts the new row at the top of the window with the cursor on it.
        this.topIndex = idx;
        this.cursorIndex = idx;
        this.recomputeBottom(this.topIndex);
        this.dirty = true;
      }
    }
  }

  /**
   * Puts row idx at the top of the window with the cursor on it. dirty makes the next paint draw
   * downward from that row.
   */
  public final void selectIndex(int idx) {
    synchronized (items) {
      this.topIndex = idx;
      this.cursorIndex = idx;
      this.recomputeBottom(this.topIndex);
      this.dirty = true;
    }
  }

  /**
   * Sets bottomIndex to the last row that gets any height when laying out from tidx, and a partly
   * visible last row counts. With listHeight 100 and rowHeight 13, eight rows are counted (100 - 8
   * * 13 = -4). Children of a collapsed group take no height. Returns true, and marks the view
   * dirty, when the rows run out before the view is full.
   */
  private boolean recomputeBottom(int tidx) {
    synchronized (items) {
      int idx = tidx;
      int avail = listHeight;

      while (avail > 0 && idx <= items.size() - 1) {
        if (getEntry(idx).kind == 0) {
          if (getEntry(idx).memberCount > 0 && getEntry(idx).collapsed) {
            // When the collapsed group's children run to the end of the list, only the header
            // counts and the walk stops there.
            if (idx + getEntry(idx).memberCount == items.size() - 1) {
              idx++;
              avail -= rowHeight;

              break;
            }

            // If the header is the last row that fits, its children are not jumped, so bottomIndex
            // stops on the header rather than on the group's last hidden child.
            if (avail - rowHeight > 0) {
              idx += getEntry(idx).memberCount;
            }
          }
        }

        idx++;
        avail -= rowHeight;
      }

      this.bottomIndex = idx - 1;

      if (avail > 0) {
        this.dirty = true;

        return true;
      }

      return false;
    }
  }

  /**
   * A rename can change the group's sorted position, so the header and its block are taken out and
   * inserted again through addContact. Property 55 is set to newName first, so the re-insert sorts
   * by the new value.
   */
  public final void renameSelectedGroup(String newName) {
    synchronized (items) {
      this.canvas.selectedGroup.setField(55, newName);

      int gidx = indexOfEntry(this.canvas.selectedGroup);
      Vector tv = new Vector();
      int idx = 0;

      if (this.canvas.selectedGroup.memberCount > 0) {
        // The children are copied while they still sit right after the header. They are then
        // removed from the last back to the first, and the loop start is computed once, so
        // removeEntry changing memberCount does not change how many rows go.
        for (idx = gidx + 1; idx <= gidx + this.canvas.selectedGroup.memberCount; idx++) {
          tv.addElement(getEntry(idx));
        }

        for (idx = gidx + this.canvas.selectedGroup.memberCount; idx > gidx; idx--) {
          removeEntry(getEntry(idx));
        }
      }

      removeEntry(this.canvas.selectedGroup);
      // Passing collapsed as reorder keeps a collapsed group collapsed and its contacts hidden
      // when they come back. The header goes in first so each contact can find it by groupId.
      addContact(this.canvas.selectedGroup, true, this.canvas.selectedGroup.collapsed);

      for (idx = 0; idx < tv.size(); idx++) {
        addContact((TagData) tv.elementAt(idx),
                    true,
                    this.canvas.selectedGroup.collapsed);
      }

      // The header's index is looked up again because the re-inserts moved it.
      selectIndex(indexOfEntry(this.canvas.selectedGroup));
    }
  }

  /**
   * A network argument of -1 leaves that network's stored status alone; any other value is written
   * as a string into property 58, 60, 76, 78 or 80. Only the first contact row with contactId is
   * updated. canvas.scrollContacts receives the combined status before it is stored in property 69
   * and the row is re-sorted.
   */
  public final void updatePresence(int contactId,
      int servicePresence, int msnPresence, int yahooPresence, int aimPresence, int gtalkPresence) {
    synchronized (items) {
      selectedEntry = null;

      for (int idx = 0; idx < items.size(); idx++) {
        if (getEntry(idx).kind == 1 && getEntry(idx).contactId == contactId) {
          boolean isFocused = false;
          selectedEntry = getEntry(idx);

          if (servicePresence != -1) {
            selectedEntry.setField(58, String.valueOf(servicePresence));
          }

          if (msnPresence != -1) {
            selectedEntry.setField(60, String.valueOf(msnPresence));
          }

          if (yahooPresence != -1) {
            selectedEntry.setField(76, String.valueOf(yahooPresence));
          }

          if (aimPresence != -1) {
            selectedEntry.setField(78, String.valueOf(aimPresence));
          }

          if (gtalkPresence != -1) {
            selectedEntry.setField(80, String.valueOf(gtalkPresence));
          }

          byte presence = 99;

          // presence becomes the status of the first field that is set with a status other than
          // 99, checked in the order username, msnUsername, yahooUsername, gtalkUsername,
          // aimUsername. When none qualifies, the fallback branch can only read a 99 status, so the
          // result is 99.
          if (selectedEntry.username == null || selectedEntry.servicePresence == 99) {
            if (selectedEntry.msnUsername == null
                || selectedEntry.msnPresence == 99) {
              if (selectedEntry.yahooUsername == null
                  || selectedEntry.yahooPresence == 99) {
                if (selectedEntry.gtalkUsername == null
                    || selectedEntry.gtalkPresence == 99) {
                  if (selectedEntry.aimUsername == null || selectedEntry.aimPresence
                      == 99) {
                    if (selectedEntry.username != null) {
                      presence = selectedEntry.servicePresence;
                    } else if (selectedEntry.msnUsername != null) {
                      presence = selectedEntry.msnPresence;
                    } else if (selectedEntry.yahooUsername != null) {
                      presence = selectedEntry.yahooPresence;
                    } else if (selectedEntry.gtalkUsername != null) {
                      presence = selectedEntry.gtalkPresence;
                    } else if (selectedEntry.aimUsername != null) {
                      presence = selectedEntry.aimPresence;
                    }
                  } else {
                    presence = selectedEntry.aimPresence;
                  }
                } else {
                  presence = selectedEntry.gtalkPresence;
                }
              } else {
                presence = selectedEntry.yahooPresence;
              }
            } else {
              presence = selectedEntry.msnPresence;
            }
          } else {
            presence = selectedEntry.servicePresence;
          }

          canvas.scrollContacts(contactId, presence);
          selectedEntry.setField(69, String.valueOf(presence));

          if (idx == cursorIndex) {
            isFocused = true;
          }

          // A contact left with no mobileNumber, no username, status 99 and some other network
          // field is dropped unless offline contacts are shown. Otherwise it is removed and
          // reinserted so it is sorted again, and it keeps the cursor if it had it.
          if (selectedEntry.mobileNumber == null && selectedEntry.username == null
              && presence == 99
              && ((selectedEntry.msnUsername != null || selectedEntry.yahooUsername != null
              || selectedEntry.aimUsername != null || selectedEntry.gtalkUsername
              != null)
              && !ChatCanvas.showOffline)) {
            removeEntry(getEntry(idx));
          } else {
            removeEntry(getEntry(idx));
            // Using hidden == 1 as reorder means a contact in a collapsed group is re-added
            // without expanding the group or unhiding its block.
            addContact(selectedEntry, isFocused, selectedEntry.hidden
                == 1);
          }

          break;
        }
      }
    }
  }

  /**
   * Only the rows are rebuilt; topIndex, cursorIndex and bottomIndex are not touched here.
   */
  public static void reset() {
    synchronized (items) {
      items.removeAllElements();
      items.addElement(new TagData());

      if (ChatCanvas.mailUrl != null) {
        items.addElement(new TagData((byte) 0));
      }
    }
  }

  /**
   * Writes hidden (property 70) on the row at idx and on each contact row after it, stopping at the first
   * non-contact. The first write always happens, so idx must be a valid index.
   */
  private void setHidden(int hidden, int idx) {
    synchronized (items) {
      do {
        this.getEntry(idx).setField(70, String.valueOf(hidden));
        idx++;
      } while (idx <= items.size() - 1
          && getEntry(idx).kind == 1);
    }
  }

  /**
   * serviceIndex 1 to 4 picks the msn, yahoo, aim or gtalk username field. Each contact with that
   * username gets that network's status property (60, 76, 78 or 80) set to 99. The matches are
   * collected first, because each one is then removed and possibly re-added, which would shift
   * rows under a loop over items.
   */
  public final void markImDisconnected(int serviceIndex) {
    synchronized (items) {
      Vector tmp = new Vector();

      for (int i = 0; i < items.size(); i++) {
        if (getEntry(i).kind == 1) {
          if (serviceIndex == 1 && getEntry(i).msnUsername != null) {
            tmp.addElement(getEntry(i));
          } else if ((serviceIndex == 2 && getEntry(i).yahooUsername != null)) {
            tmp.addElement(getEntry(i));
          } else if ((serviceIndex == 3 && getEntry(i).aimUsername != null)) {
            tmp.addElement(getEntry(i));
          } else if ((serviceIndex == 4 && getEntry(i).gtalkUsername != null)) {
            tmp.addElement(getEntry(i));
          }
        }
      }

      boolean isFocused = false;
      int propId = 0;

      for (int idx = 0; idx < tmp.size(); idx++) {
        TagData ce = (TagData) tmp.elementAt(idx);
        isFocused = false;

        // isFocused is true when the disconnected network is the contact's only one of the four.
        // If username and mobileNumber are also null, the contact is removed and not re-added.
        if (serviceIndex == 1) {
          propId = 60;

          if (ce.aimUsername == null && ce.yahooUsername == null && ce.gtalkUsername
              == null) {
            isFocused = true;
          }
        } else if (serviceIndex == 2) {
          propId = 76;

          if (ce.aimUsername == null && ce.msnUsername == null && ce.gtalkUsername
              == null) {
            isFocused = true;
          }
        } else if (serviceIndex == 3) {
          propId = 78;

          if (ce.yahooUsername == null && ce.msnUsername == null && ce.gtalkUsername == null) {
            isFocused = true;
          }
        } else if (serviceIndex == 4) {
          propId = 80;

          if (ce.yahooUsername == null && ce.msnUsername == null && ce.aimUsername
              == null) {
            isFocused = true;
          }
        }

        ce.setField(propId, "99");

        if (ce.username == null && ce.mobileNumber == null && isFocused) {
          removeEntry(ce);
        } else {
          removeEntry(ce);
          ce.setField(69, "99");

          // Later checks overwrite earlier ones, so the last matching field in this order sets
          // property 69. Fields other than username count only when presence is 99.
          if (ce.username != null) {
            ce.setField(69, String.valueOf(ce.servicePresence));
          }

          if (ce.msnUsername != null && ce.presence == 99) {
            ce.setField(69, String.valueOf(ce.msnPresence));
          }

          if (ce.yahooUsername != null && ce.presence == 99) {
            ce.setField(69, String.valueOf(ce.yahooPresence));
          }

          if (ce.gtalkUsername != null && ce.presence == 99) {
            ce.setField(69, String.valueOf(ce.gtalkPresence));
          }

          if (ce.aimUsername != null && ce.presence == 99) {
            ce.setField(69, String.valueOf(ce.aimPresence));
          }

          // The contact is re-added unselected. reorder follows hidden, so a contact in a
          // collapsed group stays hidden.
          addContact(ce, false, ce.hidden == 1);
        }
      }

      // The window then returns to the top, since the removals and re-inserts may have moved any
      // row.
      cursorIndex = 0;
      topIndex = 0;
      recomputeBottom(0);
    }
  }

  /**
   * Linear scan returning the first contact row with contactId, or -1. Unlike indexOfEntry, it
   * needs no groupId.
   */
  public final int indexOfContact(int contactId) {
    synchronized (items) {
      for (int idx = 0; idx < items.size(); idx++) {
        if (getEntry(idx).kind == 1 && getEntry(idx).contactId == contactId) {
          return idx;
        }
      }
    }

    return -1;
  }

  /**
   * Linear scan returning the first group header with groupId, or -1.
   */
  public final int indexOfGroup(int groupId) {
    synchronized (items) {
      for (int idx = 0; idx < items.size(); idx++) {
        if (getEntry(idx).kind == 0 && getEntry(idx).groupId == groupId) {
          return idx;
        }
      }
    }

    return -1;
  }

  /**
   * Groups match on groupId. Contacts match on contactId, searched only inside the block of the
   * group with the same groupId. Any other kind, or no match, gives -1.
   */
  private int indexOfEntry(TagData entry) {
    synchronized (items) {
      for (int idx = 0; idx < items.size(); idx++) {
        if (getEntry(idx).kind == 0) {
          if (entry.kind == 1) {
            if (getEntry(idx).groupId == entry.groupId) {
              for (idx++;
                  (idx < items.size() && getEntry(idx)
                      .kind
                      == 1);
                  idx++) {
                if (getEntry(idx).contactId == entry.contactId) {
                  return idx;
                }
              }
            }
          } else {
            if (entry.kind == 0) {
              if (getEntry(idx).groupId == entry.groupId) {
                return idx;
              }
            }
          }
        }
      }
    }

    return -1;
  }

  public static int getSelectedIndex() {
    return cursorIndex;
  }

  /**
   * Collects the kind-0 rows from index 1 on, into a new shared vector on every call.
   */
  public final Vector getGroups() {
    synchronized (items) {
      contacts = new Vector();

      for (int i = 1; i < items.size(); i++) {
        if (getEntry(i).kind == 0) {
          contacts.addElement(getEntry(i));
        }
      }

      return contacts;
    }
  }

  /**
   * No bounds check here: an index outside 0 to size - 1 makes Vector.elementAt throw
   * ArrayIndexOutOfBoundsException.
   */
  public static TagData getEntry(int idx) {
    return (TagData) items.elementAt(idx);
  }

  /**
   * The collapsed flag goes on the row under the cursor, while hiding starts at index + 1, so both
   * act on the same group only when index equals cursorIndex. setHidden then marks the whole
   * contact block, and index + 1 must be an existing row.
   */
  public final void setGroupCollapsed(boolean collapse, int index) {
    synchronized (this) {
      TagData ce = getEntry(cursorIndex);

      ce.collapsed = collapse;

      setHidden(collapse ? 1 : 0, index + 1);
      recomputeBottom(topIndex);
    }
  }

  /**
   * Chooses a layout direction, then draws the rows and scroll arrows. After dirty, or with the
   * cursor on topIndex, rows go down from topIndex. With the cursor on bottomIndex, the rows from
   * top to bottom are measured: eight 13-pixel rows leave 100 - 104 = -4, so they are drawn up
   * from bottomIndex and the cursor row is not cut off; seven rows leave 9 and stay top-down.
   */
  public final void paint(Graphics g) {
    synchronized (items) {
      // 0 lays rows out from topIndex downwards, 1 from bottomIndex upwards
      int direction = 0;
      originX = padding;
      originY = ChatCanvas.contentTop + padding + 2;

      // The image from getEmoticonPixels(42), when present, is drawn centred behind the rows,
      // shifted 3 pixels left of the list centre.
      if (ChatCanvas.getEmoticonPixels(42) != null)
        g.drawRGB(ChatCanvas.getEmoticonPixels(42),
                0,
                ChatCanvas.backgroundWidth,
                originX + ((listWidth - 6) / 2) - (ChatCanvas.backgroundWidth / 2),
                ChatCanvas.contentTop + padding + (listHeight / 2) - (ChatCanvas.backgroundHeight / 2),
                ChatCanvas.backgroundWidth,
                ChatCanvas.backgroundHeight,
                true);

      if (this.dirty) {
        this.dirty = false;
      } else {
        if (topIndex != bottomIndex) {
          if (cursorIndex == bottomIndex) {
            int avail = listHeight;
            int idx;

            for (idx = topIndex; avail > 0 && idx <= bottomIndex; idx++) {
              if (getEntry(idx).kind == 0) {
                if (getEntry(idx).memberCount > 0 && getEntry(idx).collapsed) {
                  idx += getEntry(idx).memberCount;
                }
              }

              avail -= rowHeight;
            }

            if (avail > 0) {
              direction = (0);
            } else {
              direction = (1);
            }
          } else if (cursorIndex != topIndex) {
            // With the cursor strictly inside the window, the direction of the last paint is kept.
            if (drawDir == 0) {
              direction = (0);
            } else {
              direction = (1);
            }
          }
        }
      }

      drawDir = direction;

      // Top-down starts at height 0. Bottom-up starts at listHeight - padding - 2 and places each
      // row so it ends at the current height, putting the bottomIndex row at the lower edge.
      int avail = (drawDir == 0) ? 0 : listHeight - padding - 2;
      int idx = (drawDir == 0) ? topIndex : bottomIndex;

      if (drawDir == 0) {
        // Top-down, the last row may be cut off: with listHeight 100 and rowHeight 13, eight rows
        // are drawn and the last one starts at 91.
        while (avail < listHeight && idx <= items.size() - 1) //Down
        {
          if (getEntry(idx).kind == 0) {
            drawGroupHeader(originX,
                            originY + avail,
                            idx == cursorIndex,
                            getEntry(idx).groupName,
                            getEntry(idx).collapsed,
                            g);

            // A collapsed group's children are jumped in one step; contacts reached in this
            // direction are drawn without checking hidden.
            if (getEntry(idx).memberCount > 0 && getEntry(idx).collapsed) {
              idx += getEntry(idx).memberCount;
            }
          } else if (getEntry(idx).kind == 1) {

            TagData ce = getEntry(idx);
            // This label picks the icon set in drawContactRow. The first field in this order that
            // is non-null with a status other than 99 wins. If none has such a status, the first
            // non-null field decides, unless username is set.
            currentService = "mig33"; // $NON-NLS-1$

            if (ce.username != null && ce.servicePresence != 99) {
            } else if (ce.msnUsername != null && ce.msnPresence != 99) {
              currentService = "MSN"; // $NON-NLS-1$
            } else if ((ce.yahooUsername != null && ce.yahooPresence != 99)) {
              currentService = "Yahoo!"; // $NON-NLS-1$
            } else if ((ce.gtalkUsername != null && ce.gtalkPresence != 99)) {
              currentService = "Google Talk"; // $NON-NLS-1$
            } else if ((ce.aimUsername != null && ce.aimPresence != 99)) {
              currentService = "AIM"; // $NON-NLS-1$
            } else {
              if (ce.username == null) {
                if (ce.msnUsername != null) {
                  currentService = "MSN"; // $NON-NLS-1$
                } else if (ce.yahooUsername != null) {
                  currentService = "Yahoo!"; // $NON-NLS-1$
                } else if (ce.gtalkUsername != null) {
                  currentService = "Google Talk"; // $NON-NLS-1$
                } else if (ce.aimUsername != null) {
                  currentService = "AIM"; // $NON-NLS-1$
                }
              }
            }

            drawContactRow(originX,
                           originY + avail,
                           idx == cursorIndex,
                           ce.displayName,
                           ce.presence,
                           g,
                           currentService);
          } else {
            // Any kind other than 0 and 1 is drawn as a section header.
            drawSectionHeader(originX,
                              originY + avail,
                              idx == cursorIndex,
                              getEntry(idx).kind,
                              g);
          }

          idx++;
          avail += rowHeight;
        }

        // avail goes past listHeight only when the last drawn row overran the bottom edge, as with
        // 104 > 100 after eight 13-pixel rows.
        if (avail > listHeight) {
          ChatCanvas.drawArrowDown(g, originX + listWidth - 6,
                                   originY + listHeight - 6);
        }

        if (topIndex != 0) {
          ChatCanvas.drawArrowUp(g, originX + listWidth - 6, originY + 2);
        }
      } else {
        // Walking upward, a group's children are met before their header; hidden ones take no
        // height.
        while (avail > 0 && idx >= 0) {
          if (getEntry(idx).kind == 0) {
            drawGroupHeader(originX,
                            originY + avail - rowHeight,
                            idx == cursorIndex,
                            getEntry(idx).groupName,
                            getEntry(idx).collapsed,
                            g);
            avail -= rowHeight;
          } else if (getEntry(idx).kind == 1) {
            TagData ce = getEntry(idx);
            currentService = "mig33";

            if (ce.username != null && ce.servicePresence != 99) {
            } else if (ce.msnUsername != null && ce.msnPresence != 99) {
              currentService = "MSN";
            } else if ((ce.yahooUsername != null && ce.yahooPresence != 99)) {
              currentService = "Yahoo!";
            } else if ((ce.gtalkUsername != null && ce.gtalkPresence != 99)) {
              currentService = "Google Talk";
            } else if ((ce.aimUsername != null && ce.aimPresence != 99)) {
              currentService = "AIM";
            } else {
              if (ce.username == null) {
                if (ce.msnUsername != null) {
                  currentService = "MSN";
                } else if (ce.yahooUsername != null) {
                  currentService = "Yahoo!";
                } else if (ce.gtalkUsername != null) {
                  currentService = "Google Talk";
                } else if (ce.aimUsername != null) {
                  currentService = "AIM";
                }
              }
            }

            // Hidden contacts (hidden other than 0) are passed over without using height.
            if (ce.hidden == 0) {
              drawContactRow(originX,
                             originY + avail - rowHeight,
                             idx == cursorIndex,
                             ce.displayName,
                             ce.presence,
                             g,
                             currentService);
              avail -= rowHeight;
            }
          } else {
            drawSectionHeader(originX,
                              originY + avail - rowHeight,
                              idx == cursorIndex,
                              getEntry(idx).kind,
                              g);
            avail -= rowHeight;
          }

          idx--;
        }

        // avail at or below 0 means the rows filled the whole area, so an up arrow is drawn.
        if (avail <= 0) {
          ChatCanvas.drawArrowUp(g, originX + listWidth - 6, originY + 2);
        }

        // A down arrow is shown when rows follow bottomIndex and one of these holds: the next row
        // is a group header, the bottom row is a contact, or the bottom group is not collapsed. A
        // collapsed bottom group also shows it when its children do not reach the end of the list.
        if (bottomIndex + 1 <= items.size() - 1) {
          if (getEntry(bottomIndex + 1).kind == 0) {
            ChatCanvas.drawArrowDown(g, originX + listWidth - 6,
                                     originY + listHeight - 6);
          } else if (getEntry(bottomIndex).kind == 1) {
            ChatCanvas.drawArrowDown(g, originX + listWidth - 6,
                                     originY + listHeight - 6);
          } else {
            if (!getEntry(bottomIndex).collapsed) {
              ChatCanvas.drawArrowDown(g, originX + listWidth - 6,
                                       originY + listHeight - 6);
            } else {
              if (getEntry(bottomIndex).memberCount + bottomIndex != items.size()
                  - 1) {
                ChatCanvas.drawArrowDown(g, originX + listWidth - 6,
                                         originY + listHeight - 6);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Draws the row label in bold when active. The label is cut to listWidth - 2 * gap - textOffset
   * - 4, and the highlight box covers the text width plus 3 pixels. The 12 by 12 icon is centred
   * vertically by starting 6 pixels above the row middle. Icon 40 goes with chat rooms; mail uses
   * icon 38 when unreadMailCount is above 0 and icon 39 otherwise.
   */
  private static void drawSectionHeader(int x, int y, boolean active, int section,
      Graphics g) {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, active ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                           Font.SIZE_SMALL));
    // Kind 3 rows are titled as chat rooms; every other section kind shows the unread mail
    // count.
    fittedText = ChatCanvas.truncateText((section == 3 ? "Chat Rooms" : new StringBuffer("Mail (") // $NON-NLS-1$ // $NON-NLS-2$
        .append(ChatCanvas.unreadMailCount)
        .append(")")
        .toString()),
                                         listWidth - (2 * gap) - textOffset - 4,
                                         g);

    if (active) {
      g.setColor(242, 245, 251);
      g.fillRect(x + (2 * gap) + textOffset, y + 1,
                 g.getFont().stringWidth(fittedText) + 3, rowHeight - 2);
      g.setColor(51, 85, 153);
      g.drawRect(x + (2 * gap) + textOffset, y + 1,
                 g.getFont().stringWidth(fittedText) + 3, rowHeight - 2);
    }

    g.setColor(0, 0, 0);
    g.drawString(fittedText, x + (2 * gap) + textOffset + 2,
                 y + (rowHeight / 2) - (ChatCanvas.lineHeight(g) / 2),
                 Graphics.TOP | Graphics.LEFT);

    g.drawRGB(ChatCanvas.getEmoticonPixels(section == 3 ? 40
                                               : ChatCanvas.unreadMailCount > 0 ? 38 : 39),
              0,
              12,
              x + gap,
              y + (rowHeight / 2) - 6,
              12,
              12,
              true);
  }

  /**
   * Same layout as drawSectionHeader, with the label drawn in blue. 10 pixels are reserved for a
   * non-null label and 4 otherwise. Icon 5 marks a collapsed group and icon 4 an expanded one.
   */
  private static void drawGroupHeader(int x, int y, boolean active,
      String label, boolean collapsed, Graphics g) {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, active ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                           Font.SIZE_SMALL));
    fittedText = ChatCanvas.truncateText(label,
                                         listWidth
                                             - (2 * gap)
                                             - textOffset
                                             - (label != null ? 10 : 4), g);

    if (active) {
      g.setColor(242, 245, 251);
      g.fillRect(x + (2 * gap) + textOffset, y + 1,
                 g.getFont().stringWidth(fittedText) + 3, rowHeight - 2);
      g.setColor(51, 85, 153);
      g.drawRect(x + (2 * gap) + textOffset, y + 1,
                 g.getFont().stringWidth(fittedText) + 3, rowHeight - 2);
    }

    g.setColor(51, 85, 153);
    g.drawString(fittedText, x + (2 * gap) + textOffset + 2,
                 y + (rowHeight / 2) - (ChatCanvas.lineHeight(g) / 2),
                 Graphics.TOP | Graphics.LEFT);

    g.drawRGB(collapsed ? ChatCanvas
                  .getEmoticonPixels(5) : ChatCanvas
                  .getEmoticonPixels(4), 0, 12, x
                  + gap, y
                  + (rowHeight / 2)
                  - 6, 12, 12, true);
  }

  /**
   * Contact rows put the label at x + 3 * textGap + textOffset + 2 and the icon at x + 2 *
   * textGap. The icon number is a base per network label plus a status offset: status 4 adds 1, 3
   * adds 2, 99 adds 3, and any other status adds 0. For example, Yahoo! with status 99 gives 20 +
   * 3 = 23, and mig33 with status 1 gives 8.
   */
  private static void drawContactRow(int x, int y, boolean active, String label,
      int status, Graphics g, String service) {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, active ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                           Font.SIZE_SMALL));

    fittedText = ChatCanvas.truncateText(label, listWidth - textOffset - (3 * textGap)
        - 10, g);

    if (active) {
      g.setColor(242, 245, 251);
      g.fillRect(x + (3 * textGap) + textOffset, y + 1,
                 g.getFont().stringWidth(fittedText) + 3, rowHeight - 2);
      g.setColor(51, 85, 153);
      g.drawRect(x + (3 * textGap) + textOffset, y + 1,
                 g.getFont().stringWidth(fittedText) + 3, rowHeight - 2);
    }

    if (service.equals("mig33")) {
      iconIndex = 8;
    } else if (service.equals("MSN")) {
      iconIndex = 12;
    } else if (service.equals("Yahoo!")) {
      iconIndex = 20;
    } else if (service.equals("AIM")) {
      iconIndex = 24;
    } else if (service.equals("Google Talk")) {
      iconIndex = 16;
    }

    if (status == 4) {
      iconIndex++;
    } else if (status == 3) {
      iconIndex += 2;
    } else if (status == 99) {
      iconIndex += 3;
    }

    g.drawRGB(ChatCanvas.getEmoticonPixels(iconIndex),
              0,
              12,
              x + (2 * textGap),
              y + (rowHeight / 2) - 6,
              12,
              12,
              true);

    g.setColor(0, 0, 0);
    g.drawString(fittedText, x + (3 * textGap) + textOffset + 2,
                 y + (rowHeight / 2) - (ChatCanvas.lineHeight(g) / 2),
                 Graphics.TOP | Graphics.LEFT);
  }
}
