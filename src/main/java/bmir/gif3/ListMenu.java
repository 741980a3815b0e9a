/*
 * Draws a centred box of either selectable entries or wrapped text lines on the app canvas and
 * keeps a scrolling window over them. Entries come in through the item methods, while setText and
 * wrapText fill the list with String lines instead. cursor, firstVisible and lastVisible mark the
 * selection and the visible slice; scrollUp and scrollDown move them under the lock on the item
 * list. paint then decides whether rows are laid out from the top or from the bottom and records
 * that choice in pendingScroll. Modes 20, 21, 22, 37 and 40 show text lines, mode 23 adds animated
 * dots, other modes show selectable rows, and start runs a thread that repaints every second.
 */
package bmir.gif3;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.gif3.com.projectgoth.Roshan.AppState;

public final class ListMenu implements Runnable {
    /**
     * 0 paints rows top-down starting at firstVisible; 1 paints them bottom-up ending at
     * lastVisible, and paint then recomputes firstVisible from what fitted.
     */
    private int pendingScroll = 0;
    /**
     * Holds entry objects in row modes but plain String lines after wrapText; the text-mode paint
     * paths cast each element to String.
     */
    private Vector items;
    private int cursor = 0;
    /**
     * firstVisible and lastVisible are inclusive indexes of the slice shown below the title row.
     */
    private int firstVisible = 0;
    private int lastVisible = 0;
    /**
     * Selects the layout and scrolling behaviour; 21 also turns the title bar red.
     */
    public int mode;
    public String title;
    /**
     * Read back only through getRows; layout here does not use it.
     */
    private int rows;
    /**
     * animFrame counts dots in the current sweep of the mode 23 animation, and animForward picks
     * whether the sweep fills from the left or empties from the left.
     */
    private int animFrame = 1;
    private boolean animForward = true;
    /**
     * Volatile so the loop in run sees the null written by stop from another thread.
     */
    private volatile Thread thread = null;
    private AppState canvas;
    public int boxWidth;
    public int boxHeight;
    /**
     * These heights are static, so every instance shares them and each constructor resets them
     * from the current font.
     */
    private static int titleHeight;
    private static int separatorHeight = 3;
    private static int rowHeight;
    private static int padding = 4;

    /**
     * Sizes the box from the screen with integer division done first: a 176 by 208 screen gives
     * 176 / 8 * 7 = 154 wide and 208 / 16 * 15 = 195 high. Rows are the font height plus 2.
     */
    public ListMenu(AppState canvas, int mode, String title, int rows) {
        this.canvas = canvas;
        this.mode = mode;
        this.title = title;
        this.rows = rows;
        rowHeight = titleHeight = AppState.screenGraphics.getFont().getHeight() + 2;
        boxWidth = AppState.screenWidth / 8 * 7;
        boxHeight = AppState.screenHeight / 16 * 15;
        items = new Vector();
    }

    /**
     * With both bounds at 0, setCursor(0) falls into neither shift branch and only sets the
     * cursor.
     */
    public final void reset() {
        synchronized (this) {
            firstVisible = 0;
            lastVisible = 0;
            setCursor(0);
        }
    }

    /**
     * Locks items, not this, so it serialises with painting and scrolling rather than with reset.
     */
    public final void addItem(int iconId, String text, byte type, String subText, int itemCode) {
        synchronized (items) {
            items.addElement(new ConfigEntry(iconId, text, type, subText, itemCode, null));
        }
    }

    /**
     * Stores an entry with icon -1, type 1, empty sub-text and code -1, keeping only text and
     * extra from the arguments; index must lie between 0 and the current size or Vector throws.
     */
    public final void insertItem(int iconId, int index, String text, byte type, String extra) {
        synchronized (items) {
            items.insertElementAt(new ConfigEntry(-1, text, (byte) 1, "", -1, extra), index);
        }
    }

    /**
     * A null text marks a separator row, which the scroll methods step over and paint draws as a
     * grey line.
     */
    public final String getText(int i) {
        return ((ConfigEntry) items.elementAt(i)).text;
    }

    /**
     * Type 2 is drawn in grey but can still be selected.
     */
    public final boolean isDisabled(int i) {
        if (((ConfigEntry) items.elementAt(i)).type == 2) {
            return true;
        }
        return false;
    }

    public final int getItemCode(int i) {
        return ((ConfigEntry) items.elementAt(i)).itemCode;
    }

    public final String getSubText(int i) {
        return ((ConfigEntry) items.elementAt(i)).subText;
    }

    /**
     * Changes the entry in place without taking the items lock; the new value shows on the next
     * paint.
     */
    public final void setSubText(int i, String subText) {
        ((ConfigEntry) items.elementAt(i)).subText = subText;
    }

    public final int getCursor() {
        return cursor;
    }

    /**
     * Only entries made by insertItem carry an extra; addItem and setItem store null.
     */
    public final String getExtra(int i) {
        return ((ConfigEntry) items.elementAt(i)).extra;
    }

    public final int getRows() {
        return rows;
    }

    /**
     * Clearing and wrapping happen under one lock, so paint never sees a half-built list; wrapText
     * takes the same monitor again, which Java allows.
     */
    public final void setText(String text) {
        synchronized (items) {
            items.removeAllElements();
            wrapText(text);
        }
    }

    /**
     * Shifts the window by one row when pos leaves it: with firstVisible 0 and lastVisible 4, pos
     * 5 gives 1 and 5. Callers that jump to either end reset the bounds themselves.
     */
    private void setCursor(int pos) {
        synchronized (this) {
            if (pos > lastVisible) {
                firstVisible++;
                lastVisible = pos;
            } else if (pos < firstVisible) {
                firstVisible = pos;
                lastVisible--;
            }
            cursor = pos;
        }
    }

    /**
     * Replaces the entry at an existing index and stores null as extra, as addItem does.
     */
    public final void setItem(int index, int iconId, String text, byte type, String subText, int itemCode, String extra) {
        synchronized (items) {
            items.setElementAt(new ConfigEntry(iconId, text, type, subText, itemCode, null), index);
        }
    }

    private int getIconId(int index) {
        return ((ConfigEntry) items.elementAt(index)).iconId;
    }

    public final int getCount() {
        return items.size();
    }

    /**
     * Mode 23 returns before the repaint at the end, so a key press changes nothing there.
     */
    public final void scrollDown() {
        synchronized (items) {
            if (mode == 23) {
                return;
            }
            if (mode == 21 || mode == 20 || mode == 22 || mode == 37 || mode == 40) {
                // text modes scroll only when the lines overflow the box
                if (lastVisible <= items.size() - 1 && boxHeight - rowHeight * (items.size() + 1) <= 0) {
                    // At the last line the window stays put, but pendingScroll 1 still makes paint
                    // anchor the lines at the bottom. Scrolling needs the lines plus title to
                    // overflow: box 195, row 14, 13 lines gives 195 - 14 * 14 = -1.
                    if (lastVisible != items.size() - 1) {
                        lastVisible++;
                        firstVisible++;
                    }
                    pendingScroll = 1;
                }
            } else if (cursor < items.size() - 1 && cursor < lastVisible) {
                setCursor(cursor + 1);
                if (getText(cursor) == null) {
                    setCursor(cursor + 1);
                }
                if (cursor <= items.size() - 1 && cursor > lastVisible) {
                    lastVisible++;
                }
            } else if (cursor < items.size() - 1) {
                // With the cursor on the last visible row, pre-incrementing lastVisible grows the
                // window before setCursor runs, so setCursor sees no overflow; paint then finds
                // cursor == lastVisible and recomputes firstVisible bottom-up.
                if (cursor == lastVisible) {
                    setCursor(++lastVisible);
                    if (getText(cursor) == null) {
                        setCursor(++lastVisible);
                    }
                } else {
                    // With the cursor already below the window, the view and cursor wrap to the
                    // first entry.
                    firstVisible = 0;
                    setCursor(0);
                }
            } else {
                // At the last entry a further step down wraps to the top.
                firstVisible = 0;
                setCursor(0);
            }
        }
        ((Canvas) canvas).repaint();
    }

    /**
     * Unlike scrollDown it does not request a repaint.
     */
    public final void scrollUp() {
        synchronized (items) {
            if (mode == 23) {
                return;
            }
            if (mode == 21 || mode == 20 || mode == 22 || mode == 37 || mode == 40) {
                // Text that fits the box does not scroll at all, mirroring the overflow test in
                // scrollDown.
                if (firstVisible < 0 || boxHeight - rowHeight * (items.size() + 1) > 0) {
                    return;
                }
                // At the first line the window stays, and pendingScroll 0 makes paint lay the
                // lines out from the top again.
                if (firstVisible > 0) {
                    lastVisible--;
                    firstVisible--;
                }
                pendingScroll = 0;
            } else {
                if (cursor > 0 && cursor > firstVisible) {
                    setCursor(cursor - 1);
                    if (getText(cursor) == null) {
                        setCursor(cursor - 1);
                    }
                    if (cursor >= 0 && cursor < firstVisible) {
                        firstVisible--;
                    }
                } else if (cursor > 0) {
                    // Here setCursor lowers firstVisible to the new position itself; lastVisible
                    // is also pulled down so the window keeps its size.
                    if (cursor == firstVisible) {
                        setCursor(cursor - 1);
                        lastVisible--;
                        if (getText(cursor) == null) {
                            setCursor(cursor - 1);
                            lastVisible--;
                        }
                    } else {
                        // Wrapping to the end sets lastVisible to the last index, so paint sees
                        // cursor == lastVisible and decides from the total height whether to draw
                        // bottom-up.
                        setCursor(items.size() - 1);
                        lastVisible = items.size() - 1;
                    }
                } else {
                    setCursor(items.size() - 1);
                    lastVisible = items.size() - 1;
                }
            }
        }
    }

    /**
     * Greedily fills lines no wider than boxWidth - 4 and appends them to items without clearing
     * it; setText does the clearing.
     */
    public final void wrapText(String text) {
        synchronized (items) {
            int pos = 0;
            int wordCount = 0;
            String line = "";
            // count the space-separated words
            if (text.length() > 0) {
                // indexOf returns -1 after the last space, so ++pos becomes 0 and ends the loop;
                // "a b c" counts 3 words, and two adjacent spaces yield an empty word.
                do {
                    wordCount++;
                    pos = text.indexOf(" ", pos);
                } while (++pos > 0);
            }
            pos = 0;
            for (int word = 0; word < wordCount; word++) {
                String wordText;
                if (word < wordCount - 1) {
                    wordText = text.substring(pos, text.indexOf(" ", pos));
                    pos = text.indexOf(" ", pos) + 1;
                } else {
                    wordText = text.substring(pos, text.length());
                }
                // A word joins the current line with a space only if the joined width still fits.
                if (line.length() > 0 && AppState.screenGraphics.getFont().stringWidth(line + " " + wordText) <= boxWidth - 4) {
                    line += " " + wordText;
                } else if (line.length() == 0 && AppState.screenGraphics.getFont().stringWidth(wordText) <= boxWidth - 4) {
                    line += "" + wordText;
                } else {
                    items.addElement(line);
                    line = wordText;
                }
                // The last word always flushes whatever line is being built.
                if (word + 1 == wordCount) {
                    items.addElement(line);
                }
            }
            // Counts how many lines fit below the title: box 195 and row 14 leave 181, which the
            // loop spends 13 times (181 - 14 * 13 = -1), so lastVisible becomes 12 when there are
            // that many lines. Empty text leaves it at -1.
            firstVisible = 0;
            int space = boxHeight - rowHeight;
            int count = 0;
            while (space > 0 && count < items.size()) {
                count++;
                space -= rowHeight;
            }
            lastVisible = count - 1;
        }
    }

    public final void paint(Graphics g) {
        synchronized (items) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL));
            // The box is centred, then pushed down by AppState.topOffset.
            int x = (AppState.screenWidth - boxWidth) / 2;
            int y = (AppState.screenHeight - boxHeight) / 2 + AppState.topOffset;
            // Only row modes choose pendingScroll here; text modes keep the value set by the
            // scroll methods.
            if (mode != 21 && mode != 22 && mode != 20 && mode != 37 && mode != 40) {
                if (mode != 23) {
                    if (cursor == firstVisible) {
                        pendingScroll = 0;
                        paintItems(g, x, y);
                    } else if (cursor == lastVisible) {
                        // paint bottom-up when the entries from the end overflow the box
                        int usedHeight = rowHeight;
                        // Sums row heights from the end, counting separators as 3 and starting
                        // with one row for the title. Box 195 with 13 rows of 14 reaches 196 and
                        // paints bottom-up; 12 rows stop at 182. A cursor strictly inside the
                        // window leaves pendingScroll unchanged.
                        for (int row = items.size() - 1; row >= 0 && usedHeight <= boxHeight; usedHeight += getText(row) == null ? separatorHeight : rowHeight, row--) {
                            /* empty */
                        }
                        if (usedHeight > boxHeight) {
                            pendingScroll = 1;
                        } else {
                            pendingScroll = 0;
                        }
                    }
                } else {
                    pendingScroll = 0;
                }
            }
            if (pendingScroll == 0) {
                paintItems(g, x, y);
            } else {
                // Bottom-up layout: offset starts just above the box bottom and each row subtracts
                // its own height before drawing, stopping once the title row is reached.
                int left = x;
                int top = y;
                int textHeight = AppState.getTextHeight(g);
                g.setColor(255, 255, 255);
                g.fillRect(left, top, boxWidth, boxHeight);
                int offset = boxHeight - 2;
                int index = lastVisible;
                g.setColor(0, 0, 0);
                if (mode != 21 && mode != 20 && mode != 22 && mode != 37 && mode != 40) {
                    if (mode != 23) {
                        while (offset > rowHeight && index >= 0) {
                            if (index == cursor) {
                                // The highlight box is sized to the text width and moves 12 pixels
                                // right when the row has an icon.
                                int highlightX = left + (padding << 1) - 3;
                                if (getIconId(index) != -1 && AppState.getIcon(getIconId(index)) != null) {
                                    highlightX += 12;
                                }
                                g.setColor(242, 245, 251);
                                g.fillRect(highlightX + 1, top + offset + 2 - rowHeight, g.getFont().stringWidth(getText(index)) + 3, rowHeight - 3);
                                g.setColor(51, 85, 153);
                                g.drawRect(highlightX, top + offset + 1 - rowHeight, g.getFont().stringWidth(getText(index)) + 4, rowHeight - 2);
                            }
                            g.setColor(0, 0, 0);
                            if (getIconId(index) == -1 || AppState.getIcon(getIconId(index)) == null) {
                                if (getText(index) == null) {
                                    g.setColor(160, 160, 160);
                                    offset -= separatorHeight;
                                    g.drawLine(left + 4, top + offset + 1, left + boxWidth - 4, top + offset + 1);
                                } else {
                                    offset -= rowHeight;
                                    if (isDisabled(index)) {
                                        g.setColor(192, 192, 192);
                                    }
                                    g.drawString(getText(index), left + (padding << 1), top + offset + rowHeight / 2 - textHeight / 2, 20);
                                    if (getSubText(index) != null && getSubText(index).length() > 0) {
                                        g.drawString(getSubText(index), left + boxWidth - 8, top + offset + rowHeight / 2 - textHeight / 2, 24);
                                    }
                                }
                            } else {
                                offset -= rowHeight;
                                // Icons are 12 by 12 ARGB arrays drawn with alpha processing,
                                // vertically centred in the row.
                                g.drawRGB(AppState.getIcon(getIconId(index)), 0, 12, left + padding, top + offset + (rowHeight - 12) / 2, 12, 12, true);
                                g.drawString(getText(index), left + (padding << 1) + 12, top + offset + rowHeight / 2 - textHeight / 2, 20);
                                if (getSubText(index) != null && getSubText(index).length() > 0) {
                                    g.drawString(getSubText(index), left + boxWidth - 8, top + offset + rowHeight / 2 - textHeight / 2, 24);
                                }
                            }
                            index--;
                        }
                    }
                } else {
                    // Text lines are centred with anchor 17, which is HCENTER | TOP; 20 and 24
                    // elsewhere are LEFT | TOP and RIGHT | TOP.
                    int lineY = offset - rowHeight;
                    while (lineY > 0 && index >= 0) {
                        g.drawString((String) items.elementAt(index), left + boxWidth / 2, top + lineY + rowHeight / 2 - textHeight / 2, 17);
                        lineY -= rowHeight;
                        index--;
                    }
                }
                // The topmost row drawn becomes firstVisible, which later scrolling and top-down
                // paints start from.
                firstVisible = index + 1;
                if (mode == 21) {
                    g.setColor(255, 128, 128);
                } else {
                    g.setColor(170, 204, 238);
                }
                g.fillRect(left + 2, top + 2, boxWidth - 3, rowHeight - 2);
                g.setColor(0, 0, 0);
                g.drawString(title, left + boxWidth / 2, top + rowHeight / 2 - textHeight / 2, 17);
                if (mode != 23) {
                    // firstVisible is at least 0 here, so the up arrow appears whenever the box is
                    // painted bottom-up.
                    if (firstVisible >= 0) {
                        AppState.drawUpArrow(g, left + boxWidth - 8, top + rowHeight + 3);
                    }
                    if (lastVisible < items.size() - 1) {
                        AppState.drawDownArrow(g, left + boxWidth - 8, top + boxHeight - 7);
                    }
                }
                g.setColor(0, 0, 0);
                // The outer frame and the title border are drawn last, over the row content.
                g.drawRect(left, top, boxWidth - 1, boxHeight - 1);
                g.drawRect(left, top, boxWidth, rowHeight);
            }
        }
    }

    /**
     * Lays rows out top-down from firstVisible and, in row modes, sets lastVisible to the last row
     * started, which may be cut off by the box bottom.
     */
    private void paintItems(Graphics g, int x, int y) {
        int textHeight = AppState.getTextHeight(g);
        g.setColor(255, 255, 255);
        g.fillRect(x, y, boxWidth, boxHeight);
        if (mode == 21) {
            g.setColor(255, 128, 128);
        } else {
            g.setColor(170, 204, 238);
        }
        g.fillRect(x + 2, y + 2, boxWidth - 3, titleHeight - 2);
        g.setColor(0, 0, 0);
        g.drawString(title, x + boxWidth / 2, y + titleHeight / 2 - textHeight / 2, 17);
        int offset = titleHeight;
        int index = firstVisible;
        if (mode == 21 || mode == 20 || mode == 22 || mode == 23 || mode == 37 || mode == 40) {
            while (offset < boxHeight && index <= items.size() - 1) {
                g.drawString((String) items.elementAt(index), x + boxWidth / 2, y + offset + rowHeight / 2 - textHeight / 2, 17);
                offset += rowHeight;
                index++;
            }
            if (mode == 23) {
                // animated progress dots
                int dotCount = (boxWidth - 10) / 16;
                int dotsX = x + (boxWidth - (dotCount << 4)) / 2;
                int dotsY = y + boxHeight - 20;
                for (int dot = 0; dot < dotCount; dot++) {
                    // In the forward sweep the first animFrame dots use icon 6; in the backward
                    // sweep the dots from animFrame on do, so the filled run grows and then
                    // shrinks.
                    if ((animForward && dot < animFrame) || (!animForward && dot >= animFrame)) {
                        g.drawRGB(AppState.getIcon(6), 0, 12, dotsX + 16 * dot, dotsY, 12, 12, true);
                    } else {
                        g.drawRGB(AppState.getIcon(7), 0, 12, dotsX + 16 * dot, dotsY, 12, 12, true);
                    }
                }
                // Each paint advances one frame, and after dotCount frames the sweep turns and
                // restarts at 1; the thread in run drives this once a second.
                animFrame++;
                if (animFrame > dotCount) {
                    animForward = !animForward;
                    animFrame = 1;
                }
            }
        } else {
            while (offset < boxHeight && index <= items.size() - 1) {
                if (index == cursor) {
                    int highlightX = x + (padding << 1) - 3;
                    if (getIconId(index) != -1 && AppState.getIcon(getIconId(index)) != null) {
                        highlightX += 12;
                    }
                    g.setColor(242, 245, 251);
                    g.fillRect(highlightX + 1, y + offset + 2, g.getFont().stringWidth(getText(index)) + 3, rowHeight - 3);
                    g.setColor(51, 85, 153);
                    g.drawRect(highlightX, y + offset + 1, g.getFont().stringWidth(getText(index)) + 4, rowHeight - 2);
                }
                g.setColor(0, 0, 0);
                // Rows with an icon shift their text 12 pixels right and always take a full row
                // height.
                if (AppState.getIcon(getIconId(index)) != null) {
                    g.drawRGB(AppState.getIcon(getIconId(index)), 0, 12, x + padding, y + offset + (rowHeight - 12) / 2, 12, 12, true);
                    if (isDisabled(index)) {
                        g.setColor(192, 192, 192);
                    }
                    g.drawString(getText(index), x + (padding << 1) + 12, y + offset + rowHeight / 2 - textHeight / 2, 20);
                    if (getSubText(index) != null && getSubText(index).length() > 0) {
                        g.drawString(getSubText(index), x + boxWidth - 8, y + offset + rowHeight / 2 - textHeight / 2, 24);
                    }
                    offset += rowHeight;
                } else if (getText(index) == null) {
                    g.setColor(160, 160, 160);
                    g.drawLine(x + 4, y + offset + 1, x + boxWidth - 4, y + offset + 1);
                    // Separators take only 3 pixels, so more rows fit when they are present.
                    offset += separatorHeight;
                } else {
                    if (isDisabled(index)) {
                        g.setColor(192, 192, 192);
                    }
                    g.drawString(getText(index), x + (padding << 1), y + offset + rowHeight / 2 - textHeight / 2, 20);
                    if (getSubText(index) != null && getSubText(index).length() > 0) {
                        g.drawString(getSubText(index), x + boxWidth - 8, y + offset + rowHeight / 2 - textHeight / 2, 24);
                    }
                    offset += rowHeight;
                }
                index++;
            }
            // The last row started becomes lastVisible, which scrollDown compares the cursor
            // against.
            lastVisible = index - 1;
        }
        if (mode != 23) {
            if (firstVisible > 0) {
                AppState.drawUpArrow(g, x + boxWidth - 8, y + rowHeight + 3);
            }
            // The down arrow shows only when drawn rows ran past the box bottom and the window
            // holds more than one row.
            if (offset > boxHeight && lastVisible <= items.size() - 1 && lastVisible != firstVisible) {
                AppState.drawDownArrow(g, x + boxWidth - 11, y + boxHeight - 7);
            }
        }
        g.setColor(0, 0, 0);
        g.drawRect(x, y, boxWidth - 1, boxHeight - 1);
        g.drawRect(x, y, boxWidth, titleHeight);
    }

    /**
     * Replacing the field makes any earlier thread exit on its next check, since it no longer
     * matches.
     */
    public final synchronized void start() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * The running loop ends after its current sleep, when it sees the field no longer refers to
     * it.
     */
    public final synchronized void stop() {
        thread = null;
    }

    /**
     * Repaints once a second while this thread is still the current one; an interrupt during sleep
     * ends the loop through the caught exception.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        try {
            while (thread == this.thread) {
                ((Canvas) canvas).repaint();
                Thread.sleep(1000L);
            }
        } catch (Exception exception) {
        }
    }
}
