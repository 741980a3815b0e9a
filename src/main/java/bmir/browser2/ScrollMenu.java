/*
 * Draws a centred popup box on the chat canvas that shows either a list of selectable entries or
 * word-wrapped read-only text. A visible window moves over the list through scrollDown and
 * scrollUp. All entries sit in one Vector: Notice objects for menus, plain String lines for the
 * text modes. topIndex, bottomIndex and selected describe which part is on screen. paint either
 * draws downward from topIndex through paintFrame, which then fixes bottomIndex, or upward from
 * bottomIndex, which then fixes topIndex, depending on the needsScroll flag. start runs a thread
 * that repaints once a second until stop is called, which drives the progress animation of mode
 * 23.
 */
package bmir.browser2;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.browser2.com.projectgoth.Roshan.ChatCanvas;

final public class ScrollMenu implements Runnable {
  final private static int ARROW_RIGHT_MARGIN = 8;
  final private static int ARROW_BOTTOM_MARGIN = 7;
  
  final private static int ANIM_TICK = 1;
  final private static int ANIM_WINDOW_MARGIN = 10;
  final private static int ANIM_MARGIN = 16;
  final private static int ANIM_SIZE = 12;
  
  /**
   * Grey level used for all three colour channels when drawing the label of a checked entry.
   */
  final private static int CHECKED = 0xC0;

  /**
   * 0 makes paint draw top-down from topIndex via paintFrame; 1 makes it draw bottom-up from
   * bottomIndex, so the last rows sit flush with the bottom edge.
   */
  private int needsScroll = 0;

  private Vector items;
  /**
   * topIndex and bottomIndex bound the visible rows, and selected is the highlighted entry in menu
   * modes; each paint recomputes one end of the window from the other.
   */
  private int selected = 0, topIndex = 0, bottomIndex = 0;
  // Modes 20, 21, 22, 37 and 40 list plain text lines; mode 23 also shows a progress animation.
  public int mode, width, height;
  public String title;
  private int code, animFrame = ANIM_TICK;
  private boolean animForward = true;
  private volatile Thread thread = null;
  private ChatCanvas canvas;

  /**
   * These are static, so every menu shares them, and each new instance overwrites titleHeight and
   * rowHeight with the measuring font's height plus 2.
   */
  private static int titleHeight, separatorHeight = 3;
  private static int rowHeight;
  private static int padding = 4;

  public ScrollMenu(ChatCanvas canvas, int mode, String title, int code) {
    this.canvas = canvas;
    this.mode = mode;
    this.title = title;
    this.code = code;
    titleHeight = rowHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 2;
    // Integer division runs first: a 240-pixel screen gives 240/8*7 = 210, and a content height of
    // 300 gives 300/16*15 = 285.
    width = ChatCanvas.screenWidth / 8 * 7;
    height = ChatCanvas.contentHeight / 16 * 15;

    items = new Vector();
  }

  final public void reset() {
    synchronized (this) {
      topIndex = 0;
      bottomIndex = 0;
      // With both ends at 0, pos 0 is neither past bottomIndex nor above topIndex, so this only
      // sets selected to 0.
      scrollTo(0);
    }
  }

  final public void addItem(int id, String label, byte enabled, String value, int iconID) {
    synchronized (items) {
      // Menu entries are Notice objects while the text modes store String lines; paint and the
      // getters cast without checking, so one instance must hold only one kind.
      items.addElement(new Notice(id, label, enabled, value, iconID, null));
    }
  }



  final public void insertItem(int id, int pos, String label, byte enabled, String value) {
    synchronized (items) {
      // Only label and value reach the stored entry, and value goes into the last constructor
      // argument, which addItem passes as null.
      items.insertElementAt(new Notice(-1, label, (byte) 1, "", -1, value), pos);
    }
  }

  final public String getLabel(int pos) {
    return ((Notice) items.elementAt(pos)).text;
  }

  final public boolean isChecked(int pos) {
    // An entry counts as checked when its type is 2; paint then draws its label in the CHECKED
    // grey.
    if (((Notice) items.elementAt(pos)).type == 2)
      return true;
    else
      return false;
  }

  final public int getIconIndex(int pos) {
    return ((Notice) items.elementAt(pos)).count;
  }

  final public String getSubText(int pos) {
    return ((Notice) items.elementAt(pos)).detail;
  }

  final public void setSubText(int pos, String detail) {
    ((Notice) items.elementAt(pos)).detail = detail;
  }

  final public int getSelected() {
    return selected;
  }

  final public String getValue(int pos) {
    return ((Notice) items.elementAt(pos)).extra;
  }

  final public int getCode() {
    return code;
  }

  final public void setText(String text) {
    synchronized (items) {
      // The list is emptied first because wrapText on its own appends lines to whatever is already
      // stored.
      items.removeAllElements();
      wrapText(text);
    }
  }

  /**
   * Moves the selection to pos and shifts the window one step toward it. Going past bottomIndex
   * moves topIndex down one and makes pos the new bottom. Going above topIndex makes pos the new
   * top and pulls bottomIndex up one.
   */
  private void scrollTo(int pos) {
    synchronized (this) {
      if (pos > bottomIndex) {
        topIndex++;
        bottomIndex = pos;
      } else if(pos < topIndex) {
        topIndex = pos;
        bottomIndex--;
      }
      selected = pos;
    }
  }

  final public void setItem(int pos, int id, String label, byte enabled, String value, int iconID, String extra) {
    synchronized (items) {
      items.setElementAt(new Notice(id, label, enabled, value, iconID, null), pos);
    }
  }

  private int getIconRef(int pos) {
    return ((Notice) items.elementAt(pos)).code;
  }

  final public int getCount() {
    return items.size();
  }

  final public void scrollDown() {
    // Lock order is items first, then this through scrollTo; scrollUp takes them in the same
    // order.
    synchronized (items) {
      // Mode 23 is the progress screen and has nothing to scroll.
      if (mode == 23)
        return;

      if (mode == 21 || mode == 20 
        || mode == 22 || mode == 37  || mode == 40) {
        // Text scrolls only when all lines plus the title row overflow the box. With height 285
        // and rowHeight 14, 20 lines need 14*21 = 294, which allows scrolling, while 19 lines need
        // 280, which does not. needsScroll=1 then makes paint anchor the view at bottomIndex.
        if(bottomIndex <= items.size() - 1 && height-rowHeight*(items.size()+1) <= 0) {
          if (bottomIndex != (items.size() - 1)) {
            bottomIndex++;
            topIndex++;
          }

          needsScroll = 1;
        }
      } else {
        // Inside the window the selection steps down by one; a null label marks a separator row,
        // which is skipped by stepping once more.
        if ((selected < (items.size() - 1)) && (selected < bottomIndex)) {
          scrollTo(selected + 1);
          if(getLabel(selected) == null) scrollTo(selected + 1);

          if (selected <= (items.size() - 1) && selected > bottomIndex)
            bottomIndex++;
        }  else if ((selected < (items.size() - 1)) && (selected == bottomIndex)) {
            // bottomIndex grows first, so scrollTo sees pos equal to bottomIndex and leaves
            // topIndex alone; paint later derives topIndex from the new bottom.
            scrollTo(++bottomIndex);
            if (getLabel(selected) == null) scrollTo(++bottomIndex);
        } else {
          // From the last entry the selection wraps to the first, and the window returns to the
          // top.
          topIndex = 0;
          scrollTo(0);
        }
      }
    }
    ((Canvas) canvas).repaint();
  }

  final public void scrollUp() {
    synchronized (items) {
      if (mode == 23) {
        return;
      }

      if (mode == 21 || mode == 20
          || mode == 22 || mode == 37 || mode == 40) {
          // Mirrors scrollDown for text: the window slides up one line while topIndex is above 0,
          // and needsScroll=0 makes paint draw down from topIndex again.
          if(topIndex >= 0 && height-rowHeight*(items.size()+1) <= 0) {
            if(topIndex > 0) {
              bottomIndex--;
              topIndex--;
            }

            needsScroll = 0;
          }
      } else {
        if ((selected > 0) && (selected > topIndex)) {
          scrollTo(selected - 1);
          if(getLabel(selected) == null) scrollTo(selected - 1);

          if (selected >= 0 && selected < topIndex)
              topIndex--;
        } else if ((selected > 0) && (selected == topIndex)) {
          // Above the window top, scrollTo makes the new entry the top, so the next paint sees
          // selected == topIndex and rebuilds bottomIndex in paintFrame.
          scrollTo(selected - 1);
          bottomIndex--;
          if(getLabel(selected) == null) {
            scrollTo(selected - 1);
            bottomIndex--;
          }
        } else {
          // From the first entry the selection wraps to the last one, which is pinned as
          // bottomIndex.
          scrollTo(items.size() - 1);
          bottomIndex = (items.size() - 1);
        }
      }
    }
  }

  /**
   * Counts words as spaces plus one. For "ab cd ef", indexOf finds spaces at 2 and 5 and then
   * returns -1; incrementing that to 0 ends the loop with maxSpaces = 3. An empty string gives 0
   * words and adds no lines.
   */
  final public void wrapText(String text) {
    synchronized (items) {
      int space = 0, maxSpaces = 0;
      String line = "";
      if (text.length() > 0) {
        do {
          maxSpaces++;
          space = text.indexOf(" ", space);
        } while (++space > 0);
      }
      space = 0;
      String nextWord;

      // Greedy fill: a word joins the current line while the result, measured in the measuring
      // font rather than the one paint sets, fits in width - 4. Otherwise the line is stored and
      // the word starts a new one. A word too wide for the box still gets its own line, and if it
      // is the first word, an empty line is stored before it.
      for (int op = 0; op < maxSpaces; op++) {
        if (op < maxSpaces - 1) {
          nextWord = text.substring(space, text.indexOf(" ", space));
          space = text.indexOf(" ", space) + 1;
        } else {
          nextWord = text.substring(space, text.length());
        }

        if ((line.length() > 0) && (ChatCanvas.measureGraphics.getFont().stringWidth(line + ' ' + nextWord) <= width - 4)) {
          line = line.concat(" " + nextWord);
        } else if ((line.length() == 0) && (ChatCanvas.measureGraphics.getFont().stringWidth(nextWord) <= (width -4))) {
          line = line.concat(nextWord);
        } else {
          items.addElement(line);
          line = nextWord;
        }
        // The last word never causes a store by itself, so the pending line is added here.
        if ((op + 1) == maxSpaces) {
          items.addElement(line);
        }
      }

      topIndex = 0;
      // Counts how many rows fit under one title row. Height 285 and rowHeight 14 leave 271, which
      // stays positive through 20 subtractions, so bottomIndex becomes 19, or the last line if
      // there are fewer.
      int currentH = height - rowHeight;
      int linesPerPage = 0;

      while(currentH > 0 && linesPerPage < items.size()) {
        linesPerPage++;
        currentH -= rowHeight;
      }

      bottomIndex = linesPerPage - 1;
    }
  }



  final public void paint(Graphics graphics) {
    synchronized (items) {
      graphics.setFont(Font.getFont(64, 0, Font.SIZE_SMALL));

      // The box is centred horizontally on the screen and vertically in the content area below the
      // title bar.
      int left = (ChatCanvas.screenWidth - width) / 2;
      int top = ChatCanvas.titleBarHeight + (ChatCanvas.contentHeight - height) / 2;

      if (mode == 21 || mode == 22
              || mode == 20  || mode == 37
              || mode == 40) {
              // If it's one of these screens bypass test.
      } else if (mode == 23) {
          needsScroll = 0;
      } else {
        // In menu modes, a selection at the top edge is always drawn top-down.
        if(selected == topIndex) {
          needsScroll = 0;
          this.paintFrame(graphics, left, top);
        } else if (selected == bottomIndex) {
          // needed sums the title row and the entries from the end, with separators adding
          // separatorHeight, until it passes height. With height 150, rowHeight 14 and ten plain
          // entries it reaches 154, so the list is drawn bottom-up. Between the edges, needsScroll
          // keeps its last value so the view does not jump.
          int needed=rowHeight;
          for(int i=items.size()-1;i>=0 && needed <= height;i--) {
            needed+=(getLabel(i) == null)?separatorHeight:rowHeight;
          }

          if(needed>height) {
            needsScroll=1;
          } else {
            needsScroll=0;
          }
        }
      }
      if(needsScroll==0) {
        paintFrame(graphics, left, top);
        return;
      }

      int lineHeight = ChatCanvas.textLineHeight(graphics);

      graphics.setColor(0xFF, 0xFF, 0xFF);

      // fill background
      graphics.fillRect(left, top, width, height);

      // In the bottom-up path, y starts just above the bottom border, and each row's height is
      // subtracted before that row is drawn.
      int y = height - 2;
      int op = bottomIndex;

      graphics.setColor(0, 0, 0);

      if (mode == 21 || mode == 20
        || mode == 22 || mode == 37 
        || mode == 40) {

        // Text lines stop once y reaches the box top; the title bar painted afterwards covers any
        // line that overlaps it.
        y -= rowHeight;

        while(y > 0 && op >= 0) {
          graphics.drawString((String) items.elementAt(op), left + width / 2, top + y + rowHeight / 2
                  - lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
          y -= rowHeight;
          op--;
        }
      } else if (mode != 23) {
        // Menu rows continue while y is below the title row, so the last row drawn may still reach
        // into it and is then covered by the title bar.
        while (y > rowHeight && op >= 0) {
          if (op == selected) {
            int highlightLeft = left + (padding << 1) - 3;
            if (getIconRef(op) != -1 && ChatCanvas.getEmoticonPixels(getIconRef(op)) != null) {
              highlightLeft += 12;
            }
            graphics.setColor(242, 245, 251);
            // y has not yet been reduced for this row, hence the -rowHeight offset to match where
            // the row is drawn.
            graphics.fillRect(highlightLeft + 1, top + y + 2 - rowHeight, (graphics.getFont().stringWidth(getLabel(op)) + 3), rowHeight-3);
            graphics.setColor(51, 85, 153);
            graphics.drawRect(highlightLeft, top + y + 1 - rowHeight, (graphics.getFont().stringWidth(getLabel(op)) + 4), rowHeight-2);
          }

          graphics.setColor(0, 0, 0);

          if (this.getIconRef(op) != -1 && ChatCanvas.getEmoticonPixels(this.getIconRef(op)) != null) {
            y -= rowHeight;
            graphics.drawRGB(ChatCanvas.getEmoticonPixels(this.getIconRef(op)), 0, 12, left + padding, top + y + (rowHeight - 12) / 2, 12,
                    12, true);
            graphics.drawString(this.getLabel(op), left + (padding << 1) + 12,
                    top + y + rowHeight / 2 - lineHeight / 2, Graphics.LEFT | Graphics.TOP);

            if (getSubText(op) != null && getSubText(op).length() > 0) {
              graphics.drawString(getSubText(op),
                      left + width - (ARROW_RIGHT_MARGIN), top + y + rowHeight / 2 - lineHeight / 2, Graphics.RIGHT | Graphics.TOP);
            }
          } else if (getLabel(op) == null) {
            graphics.setColor(160,160,160);
            y -= separatorHeight;
            graphics.drawLine(left + 4, top + y + 1, left + width - 4, top + y + 1);
          } else {
            y -= rowHeight;
            if(isChecked(op)) graphics.setColor(CHECKED,CHECKED,CHECKED);
            graphics.drawString(getLabel(op), left + (padding << 1), top + y + rowHeight / 2 - lineHeight / 2, Graphics.LEFT | Graphics.TOP);
            if (getSubText(op) != null && getSubText(op).length() > 0) {
              graphics.drawString(getSubText(op),
                      left + width - (ARROW_RIGHT_MARGIN), top + y + rowHeight / 2 - lineHeight / 2, Graphics.RIGHT | Graphics.TOP);
            }
          }

          op--;
        }
      }

      // The first entry actually drawn becomes topIndex, so scrollUp and the next paint start from
      // what is on screen.
      topIndex = op + 1;

      // paint title bar
      if (mode == 21) {
        // Mode 21 gets a red title tint and all other modes light blue; the bar is painted after
        // the rows so it covers any overlap.
        graphics.setColor(0xFF, 0x80, 0x80);
      } else {
        graphics.setColor(0xAA, 0xCC, 0xEE);
      }
      graphics.fillRect(left+2, top+2, width - 3, rowHeight - 2);
      graphics.setColor(0, 0, 0);



      graphics.drawString(title, left + width / 2, top + rowHeight / 2
              - lineHeight / 2, Graphics.HCENTER | Graphics.TOP);

      // show "up" arrow
            if (mode != 23) {
                if (this.topIndex >= 0) {
              ChatCanvas.drawArrowUp(graphics, left + width - ARROW_RIGHT_MARGIN, top + rowHeight + 3);
            }
            // The down arrow shows only while entries remain below bottomIndex.
            if (this.bottomIndex < (this.items.size() - 1)) {
              ChatCanvas.drawArrowDown(graphics, left + width - ARROW_RIGHT_MARGIN, top + height - ARROW_BOTTOM_MARGIN);
            }
            }
      graphics.setColor(0, 0, 0);
      graphics.drawRect(left, top, width - 1, height - 1);
      graphics.drawRect(left, top, width, rowHeight);
    }
  }

  /**
   * Draws rows from topIndex downward, starting just below the title bar, until y reaches height,
   * so the last row may run past the border. bottomIndex is then set to the last row that started
   * inside the box.
   */
  private void paintFrame(Graphics graphics, int left, int top) {
    int lineHeight = ChatCanvas.textLineHeight(graphics);
    graphics.setColor(0xFF, 0xFF, 0xFF);

    // fill background
    graphics.fillRect(left, top, width, height);

    // paint title bar
    if (mode == 21) {
      graphics.setColor(0xFF, 0x80, 0x80);
    } else {
      graphics.setColor(0xAA, 0xCC, 0xEE);
    }

    graphics.fillRect(left+2, top+2, width - 3, titleHeight-2);
    graphics.setColor(0, 0, 0);

    graphics.drawString(title, left + width / 2, top + titleHeight / 2
            - lineHeight / 2, Graphics.HCENTER | Graphics.TOP);

    int y = titleHeight;
    int op = this.topIndex;

    if (mode != 21 && mode != 20
            && mode != 22 && mode != 23
            && mode != 37 && mode != 40) {
      while (y < height && op <= (this.items.size() - 1)) {
        if (op == selected) {
          int highlightLeft = left + (padding << 1) - 3;
          if (getIconRef(op) != -1 && ChatCanvas.getEmoticonPixels(getIconRef(op)) != null) {
            highlightLeft += 12;
          }
          graphics.setColor(242, 245, 251);
          graphics.fillRect(highlightLeft + 1, top + y + 2, (graphics.getFont().stringWidth(getLabel(op)) + 3), rowHeight-3);
          graphics.setColor(51, 85, 153);
          graphics.drawRect(highlightLeft, top + y + 1, (graphics.getFont().stringWidth(getLabel(op)) + 4), rowHeight-2);
        }

        graphics.setColor(0, 0, 0);

        if((ChatCanvas.getEmoticonPixels(this.getIconRef(op)) != null)) {
          graphics.drawRGB(ChatCanvas.getEmoticonPixels(this.getIconRef(op)), 0,
                    12, left + padding, top + y + (rowHeight - 12) / 2, 12,
                    12, true);
          if(isChecked(op)) graphics.setColor(CHECKED,CHECKED,CHECKED);
          graphics.drawString(this.getLabel(op), left + (padding << 1) + 12,
                  top + y + rowHeight / 2 - lineHeight / 2, Graphics.LEFT | Graphics.TOP);
          if (getSubText(op) != null && getSubText(op).length() > 0) {
            graphics.drawString(getSubText(op),
                    left + width - (ARROW_RIGHT_MARGIN), top + y + rowHeight / 2 - lineHeight / 2, Graphics.RIGHT | Graphics.TOP);
          }
          y += rowHeight;
        } else if (getLabel(op) == null) {
          graphics.setColor(160, 160, 160);
          graphics.drawLine(left + 4, top + y + 1, left + width - 4, top + y + 1);
          // Separator rows take separatorHeight instead of a full row.
          y += separatorHeight;
        } else {
          if(isChecked(op)) graphics.setColor(CHECKED,CHECKED,CHECKED);
          graphics.drawString(getLabel(op), left + (padding << 1), top + y + rowHeight / 2 - lineHeight / 2, Graphics.LEFT | Graphics.TOP);
          if (getSubText(op) != null && getSubText(op).length() > 0) {
            graphics.drawString(getSubText(op),
                    left + width - (ARROW_RIGHT_MARGIN), top + y + rowHeight / 2 - lineHeight / 2, Graphics.RIGHT | Graphics.TOP);
          }
          y += rowHeight;
        }

        op++;
      }
      bottomIndex = op - 1;
    } else {
      while (y < height && op <= (this.items.size() - 1)) {
        graphics.drawString((String) this.items.elementAt(op), left + width / 2, top + y + rowHeight / 2
                - lineHeight / 2, Graphics.HCENTER | Graphics.TOP);

        y += rowHeight;
        op++;
      }
      if (mode == 23) {
        // Chunks are ANIM_MARGIN (16) pixels apart, matching the shift by 4, and the strip is
        // centred. For example, width 210 gives (210-10)/16 = 12 chunks spanning 192 pixels,
        // starting 9 pixels in.
        int chunksAcross = (width - ANIM_WINDOW_MARGIN)/ANIM_MARGIN;
        int startLeft = left + (width - (chunksAcross << 4))/2;
        int startHeight = top + height - 20;
        for(int i = 0 ; i < chunksAcross; i++) {
          // In the forward phase the first animFrame chunks use one image and the rest the other;
          // the backward phase swaps them, so the strip fills from the left and then empties from
          // the left.
          if( (animForward && i < animFrame) || (!animForward && i >= animFrame )) {
            graphics.drawRGB(ChatCanvas.getEmoticonPixels(6), 0, ANIM_SIZE, startLeft + i * ANIM_MARGIN, startHeight, ANIM_SIZE, ANIM_SIZE, true);
          } else {
            graphics.drawRGB(ChatCanvas.getEmoticonPixels(7), 0, ANIM_SIZE, startLeft + i * ANIM_MARGIN, startHeight, ANIM_SIZE, ANIM_SIZE, true);
          }
        }
        // Each paint advances one chunk; after the last chunk the phase flips and the count
        // restarts at 1.
        animFrame += ANIM_TICK;
        if(animFrame > chunksAcross) {
          animForward = !animForward;
          animFrame = ANIM_TICK;
        }
      }
    }

    if(mode != 23) {
      if(topIndex > 0)
        ChatCanvas.drawArrowUp(graphics, left + width - 8, top + rowHeight + 3);
      // The down arrow needs the last row to have run past the bottom and more than one visible
      // row.
      if ((y > height) && (this.bottomIndex <= (this.items.size() - 1)) && (this.bottomIndex != this.topIndex))
        ChatCanvas.drawArrowDown(graphics, left + width - 11, top + height - 7);
    }
    graphics.setColor(0, 0, 0);
    // draw menu border
    graphics.drawRect(left, top, width - 1, height - 1);
    graphics.drawRect(left, top, width, titleHeight);
  }

  public synchronized final void start() {
    // Each call replaces the field, so an earlier loop sees it is no longer current and exits
    // after its next sleep.
    thread = new Thread(this);
    thread.start();
  }

  public synchronized final void stop() {
    // Clearing the volatile field ends run after its current one-second sleep.
    thread = null;
  }

  public final void run() {
    Thread currentThread = Thread.currentThread();
    try {
      // Repaints once a second while this thread is the current one; any exception, such as an
      // interrupt during sleep, ends the loop silently.
      while (currentThread == thread) {
        ((Canvas) canvas).repaint();
        Thread.sleep(1000);
      }
    } catch (Exception exc) {
    }
  }
}
