/*
 * Draws a framed, titled panel on the shared canvas, either as a selectable menu of MenuItem
 * entries or as a block of word-wrapped text lines, and keeps a scroll window
 * (firstVisible..lastVisible) plus a selection over those entries. Text types 20, 21, 22, 37 and
 * 40 hold Strings filled by wrapText; type 23 also holds Strings, takes no navigation and animates
 * a row of icons; every other type holds MenuItems, where a null text marks a thin separator.
 * selectNext and selectPrevious move the selection and window, and paint then draws either
 * top-down from firstVisible through paintSimple or, when overflow is 1, bottom-up from
 * lastVisible, recomputing firstVisible from what fit. Edits, navigation and painting lock the
 * items vector, and start runs a thread that repaints once a second until stop.
 */
package bmir.emoticon;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.emoticon.com.projectgoth.Roshan.MainCanvas;

public final class MenuList implements Runnable {
  /**
   * 0 means paint from firstVisible downward; 1 means paint upward from lastVisible so the last
   * entries sit against the bottom edge.
   */
  private int overflow = 0;
  private Vector items;
  private int selIndex = 0;
  /**
   * Inclusive index bounds of the entries currently on screen; both paint methods rewrite one of
   * them from what they actually drew.
   */
  private int firstVisible = 0;
  private int lastVisible = 0;
  public int type;
  public String title;
  private int tag;
  /**
   * Type 23 animation step: in the forward phase this many icons from the left use the first
   * image, and in the reverse phase the icons from this index onward do.
   */
  private int animFrame = 1;
  private boolean animForward = true;
  /**
   * run keeps looping only while this still refers to its own thread, so clearing or replacing it
   * ends the loop.
   */
  private volatile Thread worker = null;
  private MainCanvas canvas;
  public int itemWidth;
  public int viewHeight;
  /**
   * Static, so every instance shares the row and title heights set by the most recently
   * constructed list.
   */
  private static int titleHeight;
  private static int gapHeight = 3;
  private static int lineHeight;
  private static int padding = 4;

  public MenuList(MainCanvas canvas, int type, String title, int tag) {
    this.canvas = canvas;
    this.type = type;
    this.title = title;
    this.tag = tag;
    // Row height is the measuring font's height plus 2 pixels of spacing.
    lineHeight = MainCanvas.measureGraphics.getFont().getHeight() + 2;
    titleHeight = lineHeight;
    // Integer division happens first, so a 240-pixel canvas gives 240 / 8 * 7 = 210.
    itemWidth = MainCanvas.canvasWidth / 8 * 7;
    // For example a content height of 300 gives 300 / 16 * 15 = 270.
    viewHeight = (MainCanvas.contentHeight / 16 * 15);
    items = new Vector();
  }

  public final void reset() {
    synchronized (this) {
      firstVisible = 0;
      lastVisible = 0;
      // With firstVisible and lastVisible both 0, scrollTo(0) moves neither bound and only sets
      // the selection to 0.
      scrollTo(0);
    }
  }

  public final void addItem(int icon, String text, byte kind, String hint, int value) {
    synchronized (items) {
      items.addElement(new MenuItem(icon, text, kind, hint, value, null));
    }
  }

  /**
   * The entry is built with icon -1, kind 1, empty hint and value -1, keeping only text and detail
   * from the arguments; pos must lie in 0..size or Vector throws.
   */
  public final void insertItem(int id, int pos, String text, byte kind, String detail) {
    synchronized (items) {
      items.insertElementAt(new MenuItem(-1, text, (byte) 1, "", -1, detail), pos);
    }
  }

  public final String getItemText(int index) {
    return ((MenuItem)items.elementAt(index)).text;
  }

  public final boolean isItemMarked(int index) {
    // Kind 2 is drawn in light grey by both paint methods.
    if (((MenuItem)items.elementAt(index)).kind == 2) {
      return true;
    }
    else {
      return false;
    }
  }

  public final int getItemValue(int index) {
    return ((MenuItem)items.elementAt(index)).value;
  }

  public final String getItemHint(int index) {
    return ((MenuItem)items.elementAt(index)).hint;
  }

  public final void setItemHint(int index, String hint) {
    ((MenuItem)items.elementAt(index)).hint = hint;
  }

  public final int getSelected() {
    return selIndex;
  }

  public final String getItemDetail(int id) {
    return ((MenuItem)items.elementAt(id)).detail;
  }

  public final int getTag() {
    return tag;
  }

  /**
   * Afterwards the entries are Strings, so the MenuItem accessors would fail with a
   * ClassCastException on this list.
   */
  public final void setText(String text) {
    synchronized (items) {
      items.removeAllElements();
      wrapText(text);
    }
  }

  /**
   * Moving one step past lastVisible slides the window down by one, e.g. 0..4 with scrollTo(5)
   * becomes 1..5; moving above firstVisible starts the window at the index and pulls lastVisible
   * back by one.
   */
  private void scrollTo(int index) {
    synchronized (this) {
      if (index > lastVisible) {
        firstVisible++;
        lastVisible = index;
      }
      else if (index < firstVisible) {
        firstVisible = index;
        lastVisible--;
      }
      selIndex = index;
    }
  }

  public final void replaceItem(int i, int icon, String item, byte kind, String hint, int value, String detail) {
    synchronized (items) {
      // The new entry's detail is null whatever detail is passed.
      items.setElementAt(new MenuItem(icon, item, kind, hint, value, null), i);
    }
  }

  private int getItemIcon(int index) {
    return ((MenuItem)items.elementAt(index)).icon;
  }

  public final int getItemCount() {
    return items.size();
  }

  public final void selectNext() {
    synchronized (items) {
      if (type == 23) {
        return;
      }
      // types 21, 20, 22, 37 and 40 hold wrapped text lines instead of selectable items
      else if (type == 21 || type == 20 ||
               type == 22 || type == 37 ||
               type == 40) {
        if (lastVisible <= items.size() - 1) {
          // Scrolls only when the lines plus the title row exceed the view: with viewHeight 270
          // and lineHeight 14, 20 lines give 270 - 14 * 21 = -24, so it scrolls.
          if (viewHeight - lineHeight * (items.size() + 1) <= 0) {
            if (lastVisible != items.size() - 1) {
              lastVisible++;
              firstVisible++;
            }
            // Makes paint draw bottom-up from lastVisible, so the newly revealed last line lands
            // at the bottom.
            overflow = 1;
          }
        }
      }
      else if (selIndex < items.size() - 1 && selIndex < lastVisible) {
        scrollTo(selIndex + 1);
        // A null text is a separator, so the selection steps once more to land on a real row.
        if (getItemText(selIndex) == null) {
          scrollTo(selIndex + 1);
        }
        if (selIndex <= items.size() - 1) {
          if (selIndex > lastVisible) {
            lastVisible++;
          }
        }
      }
      else if (selIndex < items.size() - 1) {
        if (selIndex == lastVisible) {
          // lastVisible is raised before the call, so scrollTo does not shift firstVisible; the
          // overflow paint later recomputes firstVisible from what fits.
          scrollTo(++lastVisible);
          if (getItemText(selIndex) == null) {
            scrollTo(++lastVisible);
          }
        }
        else {
          // Selection beyond the window wraps back to the top.
          firstVisible = 0;
          scrollTo(0);
        }
      }
      else {
        // From the last entry the selection wraps to the first.
        firstVisible = 0;
        scrollTo(0);
      }
    }
    ((Canvas)canvas).repaint();
  }

  public final void selectPrevious() {
    synchronized (items) {
      if (type == 23) {
      }
      else if (type == 21 || type == 20 ||
               type == 22 || type == 37 ||
               type == 40) {
        if (firstVisible >= 0) {
          if (viewHeight - lineHeight * (items.size() + 1) <= 0) {
            if (firstVisible > 0) {
              lastVisible--;
              firstVisible--;
            }
            // Back to top-down painting from the now lower firstVisible.
            overflow = 0;
          }
        }
      }
      else if (selIndex > 0 && selIndex > firstVisible) {
        scrollTo(selIndex - 1);
        // Skips a separator in the same way as selectNext.
        if (getItemText(selIndex) == null) {
          scrollTo(selIndex - 1);
        }
        if (selIndex >= 0) {
          if (selIndex < firstVisible) {
            firstVisible--;
          }
        }
      }
      else if (selIndex > 0) {
        if (selIndex == firstVisible) {
          // Moving above firstVisible makes scrollTo start the window at the new selection.
          scrollTo(selIndex - 1);
          lastVisible--;
          if (getItemText(selIndex) == null) {
            scrollTo(selIndex - 1);
            lastVisible--;
          }
        }
        else {
          // Wraps to the last entry, leaving paint to decide from the measured height whether to
          // draw bottom-up.
          scrollTo(items.size() - 1);
          lastVisible = items.size() - 1;
        }
      }
      else {
        scrollTo(items.size() - 1);
        lastVisible = items.size() - 1;
      }
    }
  }

  public final void wrapText(String text) {
    synchronized (items) {
      int lines = 0;
      String row = "";
      int pos = 0;
      // Counts words as spaces plus one: for "a b c", indexOf finds spaces at 1 and 3 and then
      // returns -1, whose increment gives 0 and stops the loop at 3. Empty text yields no words
      // and adds no lines.
      if (text.length() > 0) {
        do {
          lines++;
          pos = text.indexOf(" ",pos);
          if (++pos > 0) {
          }
          else {
            break;
          }
        } while (true);
      }
      int begin = 0;
      for (int i = 0; i < lines; i++) {
        String word;
        if (i < lines - 1) {
          // Consecutive spaces produce empty words.
          word = text.substring(begin, text.indexOf(" ", begin));
          begin = text.indexOf(" ", begin) + 1;
        }
        else {
          word = text.substring(begin, text.length());
        }
        // Greedy fill: the word joins the current row only if the joined text stays within
        // itemWidth - 4 pixels.
        if (row.length() > 0 && MainCanvas.measureGraphics.getFont().stringWidth(row + " " + word) <= itemWidth - 4) {
          row = row.concat(" " + word);
        }
        else if (row.length() == 0 && MainCanvas.measureGraphics.getFont().stringWidth(word) <= itemWidth - 4) {
          row = row.concat(word);
        }
        else {
          // A word that does not fit closes the row, even one still empty when the word alone is
          // too wide, and starts the next row.
          items.addElement(row);
          row = word;
        }
        // The final word flushes whatever row is pending.
        if (i + 1 == lines) {
          items.addElement(row);
        }
      }
      firstVisible = 0;
      // Counts the lines that start below the title row: with viewHeight 270 and lineHeight 14 the
      // budget starts at 256 and stays positive for 19 lines, so lastVisible becomes 18 when at
      // least that many exist.
      int viewHeightVar = viewHeight - lineHeight;
      int x = 0;
      while (viewHeightVar > 0 && x < items.size()) {
        viewHeightVar -= lineHeight;
        x++;
      }
      lastVisible = x - 1;
    }
  }

  public final void paint(Graphics g) {
    synchronized (items) {
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.
                             SIZE_SMALL));
      // Centres the panel horizontally and vertically within the content area, below the top bar.
      int x = (MainCanvas.canvasWidth - itemWidth) / 2;
      int y = (MainCanvas.contentHeight - viewHeight) / 2 +
          MainCanvas.barHeight;
      // Text types keep the overflow mode chosen by navigation.
      if (type == 21 || type == 22 ||
          type == 20 || type == 37 ||
          type == 40) {
      }
      else if (type == 23) {
        overflow = 0;
      }
      else if (selIndex == firstVisible) {
        overflow = 0;
        paintSimple(g, x, y);
      }
      else if (selIndex == lastVisible) {
        // With the selection at the bottom, sums row heights (separators count gapHeight) from the
        // last entry upward, stopping once past viewHeight, to tell whether the list overflows the
        // view.
        int i = lineHeight;
        for (int f = items.size() - 1; f >= 0 && i <= viewHeight; f--) {
          if (getItemText(f) == null) {
            i += gapHeight;
          }
          else {
            i += lineHeight;
          }
        }
        if (i > viewHeight) {
          overflow = 1;
        }
        else {
          overflow = 0;
        }
      }
      if (overflow == 0) {
        paintSimple(g, x, y);
      }
      else {
        int fontHeight = MainCanvas.fontHeight(g);
        g.setColor(255, 255, 255);
        g.fillRect(x, y, itemWidth, viewHeight);
        // Bottom-up drawing starts 2 pixels above the frame's bottom edge and subtracts each row's
        // height before drawing it.
        int i = viewHeight - 2;
        int f = lastVisible;
        g.setColor(0, 0, 0);
        if (type == 21 || type == 20 ||
            type == 22 || type == 37 ||
            type == 40) {
          // Text lines may be drawn into the title row; the title bar painted afterwards covers
          // them.
          for (i -= lineHeight; i > 0 && f >= 0;
               i -= lineHeight, f--) {
            g.drawString( (String) items.elementAt(f), x + (itemWidth / 2),
                         y + i + (lineHeight / 2) - (fontHeight / 2),
                         Graphics.HCENTER | Graphics.TOP);
          }
        }
        else if (type == 23) {
        }
        else {
          // Menu rows stop before reaching the title row.
          while (i > lineHeight && f >= 0) {
            if (f == selIndex) {
              // The highlight starts just before the text, shifted right by the 12-pixel icon
              // width when the row draws an icon.
              int flag = padding * 2 - 3;
              if (getItemIcon(f) != -1) {
                if (MainCanvas.getEmoticonPixels(getItemIcon(f)) != null) {
                  flag += 12;
                }
              }
              g.setColor(242, 245, 251);
              g.fillRect(x + flag + 1, y + i + 2 - lineHeight,
                         g.getFont().stringWidth(getItemText(f)) + 3,
                         lineHeight - 3);
              g.setColor(51, 85, 153);
              g.drawRect(x + flag, y + i + 1 - lineHeight,
                         g.getFont().stringWidth(getItemText(f)) + 4,
                         lineHeight - 2);
            }
            g.setColor(0, 0, 0);
            if (getItemIcon(f) != -1 &&
                MainCanvas.getEmoticonPixels(getItemIcon(f)) != null) {
              i -= lineHeight;
              // Icons are 12x12 pixel arrays with scanline 12, drawn with alpha and centred
              // vertically in the row.
              g.drawRGB(MainCanvas.getEmoticonPixels(getItemIcon(f)), 0, 12,
                        x +
                        padding, y + i + ( (lineHeight - 12) / 2), 12, 12, true);
              g.drawString(getItemText(f), x + (padding * 2) + 12,
                           y + i + (lineHeight / 2) - (fontHeight / 2),
                           Graphics.LEFT | Graphics.TOP);
              if (getItemHint(f) != null && getItemHint(f).length() > 0) {
                // A hint is right-aligned 8 pixels inside the panel's right edge.
                g.drawString(getItemHint(f), x + itemWidth - 8,
                             y + i + (lineHeight / 2) - (fontHeight / 2),
                             Graphics.RIGHT | Graphics.TOP);
              }
            }
            else {
              if (getItemText(f) == null) {
                g.setColor(160, 160, 160);
                i -= gapHeight;
                g.drawLine(x + 4, y + i + 1,
                           x + itemWidth - 4, y + i + 1);
              }
              else {
                i -= lineHeight;
                if (isItemMarked(f)) {
                  g.setColor(192, 192, 192);
                }
                g.drawString(getItemText(f), x + (padding * 2),
                             y + i + (lineHeight / 2) - (fontHeight / 2),
                             Graphics.LEFT | Graphics.TOP);
                if (getItemHint(f) != null && getItemHint(f).length() > 0) {
                  g.drawString(getItemHint(f), x + itemWidth - 8,
                               y + i + (lineHeight / 2) - (fontHeight / 2),
                               Graphics.RIGHT | Graphics.TOP);
                }
              }
            }
            f--;
          }
        }
        // The topmost entry drawn becomes the window start, so later navigation and top-down
        // painting continue from what is really shown.
        firstVisible = f + 1;
        // Type 21 gets a reddish title bar; all others a light blue one.
        if (type == 21) {
          g.setColor(255, 128, 128);
        }
        else {
          g.setColor(170, 204, 238);
        }
        g.fillRect(x + 2, y + 2, itemWidth - 3, lineHeight - 2);
        g.setColor(0, 0, 0);
        g.drawString(title, x + itemWidth / 2, y + (lineHeight / 2) -
                     (fontHeight / 2),
                     Graphics.HCENTER | Graphics.TOP);
        if (type != 23) {
          if (firstVisible >= 0) {
            MainCanvas.drawArrowUp(g, x + itemWidth - 8, y + lineHeight + 3);
          }
          // The down arrow shows whenever entries remain below lastVisible.
          if (lastVisible < items.size() - 1) {
            MainCanvas.drawArrowDown(g, x + itemWidth - 8,
                                     y + viewHeight - 7);
          }
        }
        g.setColor(0, 0, 0);
        g.drawRect(x, y, itemWidth - 1, viewHeight - 1);
        // Outlines the title row separately from the whole frame.
        g.drawRect(x, y, itemWidth, lineHeight);
      }
    }
  }

  private void paintSimple(Graphics g, int x, int y) {
    int fontHeight = MainCanvas.fontHeight(g);
    g.setColor(255, 255, 255);
    g.fillRect(x, y, itemWidth, viewHeight);
    if (type == 21) {
      g.setColor(255, 128, 128);
    }
    else {
      g.setColor(170, 204, 238);
    }
    g.fillRect(x + 2, y + 2, itemWidth - 3, titleHeight - 2);
    g.setColor(0, 0, 0);
    g.drawString(title, x + itemWidth / 2, y + (titleHeight / 2) - (fontHeight / 2),
             Graphics.HCENTER | Graphics.TOP);
    // Rows are laid out from just below the title.
    int it = titleHeight;
    int f = firstVisible;
    if (type == 21 || type == 20 ||
        type == 22 || type == 23 ||
        type == 37 ||
        type == 40) {
      // Rows are drawn while their top edge is still inside the view, so the last one may be
      // clipped.
      while (it < viewHeight && f <= items.size() - 1) {
        g.drawString( (String) items.elementAt(f), x + (itemWidth / 2),
                     y + it + (lineHeight / 2) - (fontHeight / 2),
                     Graphics.HCENTER | Graphics.TOP);
        f++;
        it += lineHeight;
      }
      if (type == 23) {
        // animated row of icons along the bottom edge
        int centerPad = (itemWidth - 10) / 16;
        // Centres the slots: 12 slots use 192 pixels, leaving (210 - 192) / 2 = 9 on the left.
        int startX = x + (itemWidth - (centerPad << 4)) / 2;
        int rowY = y + viewHeight - 20;
        for (int c = 0; c < centerPad; c++) {
          if (animForward && c < animFrame ||
              ! animForward && c >= animFrame) {
            g.drawRGB(MainCanvas.getEmoticonPixels(6),
                      0, 12, startX + 16 * c, rowY, 12, 12, true);
          }
          else {
            g.drawRGB(MainCanvas.getEmoticonPixels(7), 0, 12, startX + 16 * c, rowY, 12, 12, true);
          }
        }
        // Advances one step per paint; after centerPad steps the direction flips and counting
        // restarts at 1, so the once-a-second repaint from run drives the animation.
        animFrame++;
        if (animFrame > centerPad) {
          animForward = !animForward;
          animFrame = 1;
        }
      }
    }
    else {
      while (it < viewHeight && f <= items.size() - 1) {
        if (f == selIndex) {
          int flag = padding * 2 - 3;
          if (getItemIcon(f) != -1) {
            if (MainCanvas.getEmoticonPixels(getItemIcon(f)) != null) {
              flag += 12;
            }
          }
          g.setColor(242, 245, 251);
          g.fillRect(x + flag + 1, y + it + 2,
                     g.getFont().stringWidth(getItemText(f)) + 3, lineHeight - 3);
          g.setColor(51, 85, 153);
          g.drawRect(x + flag, y + it + 1,
                     g.getFont().stringWidth(getItemText(f)) + 4, lineHeight - 2);
        }
        g.setColor(0, 0, 0);
        // Icon rows are those whose icon index yields pixel data; other rows get text only.
        if (MainCanvas.getEmoticonPixels(getItemIcon(f)) != null) {
          g.drawRGB(MainCanvas.getEmoticonPixels(getItemIcon(f)), 0, 12,
                    x + padding,
                    y + it + ( (lineHeight - 12) / 2), 12, 12, true);
          if (isItemMarked(f)) {
            g.setColor(192, 192, 192);
          }
          g.drawString(getItemText(f), x + (padding * 2) + 12,
                       y + it + (lineHeight / 2) - (fontHeight / 2),
                       Graphics.LEFT | Graphics.TOP);
          if (getItemHint(f) != null && getItemHint(f).length() > 0) {
            g.drawString(getItemHint(f), x + itemWidth - 8,
                         y + it + (lineHeight / 2) - (fontHeight / 2),
                         Graphics.RIGHT | Graphics.TOP);
          }
          it += lineHeight;
        }
        else {
          if (getItemText(f) == null) {
            g.setColor(160, 160, 160);
            g.drawLine(x + 4, y + it + 1,
                       x + itemWidth - 4, y + it + 1);
            // Separators use only gapHeight of vertical space.
            it += gapHeight;
          }
          else {
            if (isItemMarked(f)) {
              g.setColor(192, 192, 192);
            }
            g.drawString(getItemText(f), x + (padding * 2),
                         y + it + (lineHeight / 2) - (fontHeight / 2),
                         Graphics.LEFT | Graphics.TOP);
            if (getItemHint(f) != null && getItemHint(f).length() > 0) {
              g.drawString(getItemHint(f), x + itemWidth - 8,
                           y + it + (lineHeight / 2) - (fontHeight / 2),
                           Graphics.RIGHT | Graphics.TOP);
            }
            it += lineHeight;
          }
        }
        f++;
      }
      // Records the last entry drawn; text types keep the lastVisible set by wrapText and
      // navigation.
      lastVisible = f - 1;
    }
    if (type != 23) {
      if (firstVisible > 0) {
        MainCanvas.drawArrowUp(g, x + itemWidth - 8, y + lineHeight + 3);
      }
      // The down arrow needs content running past the view and a window spanning more than one
      // entry.
      if (it > viewHeight && lastVisible <= items.size() - 1 && lastVisible != firstVisible) {
        MainCanvas.drawArrowDown(g, x + itemWidth - 11,
                                 y + viewHeight - 7);
      }
    }
    g.setColor(0, 0, 0);
    g.drawRect(x, y, itemWidth - 1, viewHeight - 1);
    g.drawRect(x, y, itemWidth, lineHeight);
  }

  public final synchronized void start() {
    // Each call starts a new thread and replaces worker, so an earlier thread ends at its next
    // check.
    worker = new Thread(this);
    worker.start();
  }

  public final synchronized void stop() {
    // The running thread notices this after its current sleep, so it ends within about a second.
    worker = null;
  }

  public final void run() {
    Thread thisThread = Thread.currentThread();
    try {
      while (thisThread == worker) {
          ((Canvas)canvas).repaint();
        // Any exception, including an interrupt during sleep, ends the loop silently.
        Thread.sleep(1000);
      }
    }
    catch (Exception e) {
    }
  }

}
