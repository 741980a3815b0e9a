/*
 * Paints a centred pop-up list over an HTML page, one row per Choice key and linesPerPage rows
 * high. cursor is the highlighted row, and selectedIndex is the chosen one, marked with an icon.
 * firstVisible..lastVisible is the shown window, which the two fit helpers keep linesPerPage long
 * or shorter for short lists. next and previous move the cursor, slide the window and wrap at the
 * ends, and resetCursor brings the chosen item back into view.
 */
package bmir.chat;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import bmir.chat.com.projectgoth.Roshan.MessengerCanvas;

final class ScrollList2 {
  String title;
  Vector items;
  int selectedIndex = 0;
  int cursor = 0;
  int width;
  private int firstVisible = 0;
  private int lastVisible = 0;

  ScrollList2(String name, int shape, int flags, int origin, int width, Vector options) {
    this.title = name;
    this.selectedIndex = 0;
    this.items = null;
    this.width = width;
  }

  /**
   * Despite its name, w is the pop-up height: rowHeight times linesPerPage. The box is centred on
   * the screen.
   */
  public final void paint(Graphics g) {
    int lines = HtmlPageView.linesPerPage;
    int w = HtmlPageView.rowHeight * lines;
    int x = HtmlPageView.screenWidth / 2 - width / 2;
    int topY = HtmlPageView.screenHeight / 2 - w / 2;
    int y = topY;

    g.setColor(255, 255, 255);
    g.fillRect(x, y, width, w);

    for (int i = firstVisible; i <= lastVisible; i++) {
      if (i == cursor) {
        g.setColor(226, 226, 226);
        g.fillRect(x, y, width, HtmlPageView.rowHeight);
      }

      g.setColor(0, 0, 0);
      // Keys are truncated to leave room for the 4-pixel inset and a rowHeight-wide icon column.
      g.drawString(MessengerCanvas.truncateText(((Choice) items.elementAt(i)).key, width - 4 - HtmlPageView.rowHeight, g), x + 4 + 12, y, Graphics.TOP | Graphics.LEFT);
      if (i == selectedIndex) {
        g.drawRGB(MessengerCanvas.loadEmoticon(1), 0, 12, x + HtmlPageView.rowHeight / 2 - 6, y + (HtmlPageView.rowHeight - 12) / 2, 12, 12, true);
      }
      y += HtmlPageView.rowHeight;
    }
    
    g.setColor(0, 0, 0);
    g.drawRect(x, topY, width, w);
  }

  /**
   * Moving past the window slides it down by one row. At the last item it wraps: with 10 items, 4
   * lines and window 6..9, cursor 9 becomes 0 and the window becomes 0..3.
   */
  public final void next() {
    if (cursor == lastVisible) {
      if (lastVisible == items.size() - 1) {
        firstVisible = cursor = 0;
        fitLastToFirst();
      } else {
        cursor++;
        lastVisible++;
        fitFirstToLast();
      }
    } else {
      cursor++;
    }
  }

  /**
   * Moving past the window slides it up by one row. At item 0 with window 0..3 and 10 items, the
   * cursor becomes 9 and the window 6..9.
   */
  public final void previous() {
    if (cursor == firstVisible) {
      if (firstVisible == 0) {
        lastVisible = cursor = items.size() - 1;
        fitFirstToLast();
      } else {
        cursor--;
        firstVisible--;
        fitLastToFirst();
      }
    } else {
      cursor--;
    }
  }

  /**
   * A selection on the first page gets the window 0..linesPerPage-1. Otherwise the window ends at
   * the selection: selectedIndex 6 with 4 lines gives 3..6.
   */
  public final void resetCursor() {
    cursor = selectedIndex;
    if (cursor < HtmlPageView.linesPerPage) {
      firstVisible = 0;
      fitLastToFirst();
    } else {
      lastVisible = cursor;
      fitFirstToLast();
    }
  }

  /**
   * firstVisible = max(0, lastVisible - linesPerPage + 1).
   */
  private void fitFirstToLast() {
    if (lastVisible - (HtmlPageView.linesPerPage - 1) <= 0) {
      firstVisible = 0;
    } else {
      firstVisible = lastVisible - (HtmlPageView.linesPerPage - 1);
    }
  }

  /**
   * lastVisible = min(size - 1, firstVisible + linesPerPage - 1).
   */
  private void fitLastToFirst() {
    if (firstVisible + (HtmlPageView.linesPerPage - 1) >= items.size() - 1) {
      lastVisible = items.size() - 1;
    } else {
      lastVisible = firstVisible + (HtmlPageView.linesPerPage - 1);
    }
  }
}
