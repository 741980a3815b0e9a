/*
 * Draws a centred pop-up box on the owning ChatCanvas. The box shows either a selectable list of
 * Link rows or, in modes 20, 21, 22, 23, 37 and 40, word-wrapped message lines that setMessage
 * stores as plain Strings. A Link row can carry an optional 12-pixel icon and a right-aligned
 * detail, and a row with a null label is a separator. selectNext and selectPrevious move a window
 * of rows between firstVisible and lastVisible, together with selectedIndex. paint then picks top-
 * or bottom-anchored drawing through drawMode, and each drawing pass writes back the window edge
 * it actually reached. In busy mode 23, resetBusy starts a thread that repaints about once a
 * second until dismiss clears worker, and each repaint advances the progress dots.
 */
package bmir.gif;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.protocol.com.projectgoth.Roshan.ChatCanvas;

public final class ScrollMenu
implements Runnable {
    // 0: rows are laid out from firstVisible downwards, 1: from lastVisible upwards
    private int drawMode = 0;
    /**
     * Holds Link rows in list modes, or String lines after setMessage. The Vector itself is the
     * lock shared by edits, navigation and painting.
     */
    private Vector items;
    private int selectedIndex = 0;
    /**
     * Inclusive range of rows on screen. drawFromTop rewrites lastVisible and drawFromBottom
     * rewrites firstVisible from the row heights they actually drew.
     */
    private int firstVisible = 0;
    private int lastVisible = 0;
    public int mode;
    public String title;
    private int menuId;
    /**
     * Animation state for drawBusyDots: dotPhase counts from 1 up to the dot count, and dotForward
     * flips each time it wraps.
     */
    private int dotPhase = 1;
    private boolean dotForward = true;
    /**
     * Thread that drives periodic repaints. run loops only while this field still refers to it, so
     * clearing or replacing the field stops the old thread.
     */
    private volatile Thread worker = null;
    private ChatCanvas owner;
    public int width;
    public int height;
    /**
     * These sizes are shared by every instance and reset by each constructor. rowHeight sizes the
     * title bar, and lineHeight sizes each text row.
     */
    private static int rowHeight;
    private static int separatorHeight = 3;
    private static int lineHeight;
    private static int padding = 4;

    public ScrollMenu(ChatCanvas chatCanvas, int mode, String title, int menuId) {
        this.owner = chatCanvas;
        this.mode = mode;
        this.title = title;
        this.menuId = menuId;
        // Both heights are the measuring font height plus 2; for example, a 12-pixel font gives
        // 14-pixel rows.
        rowHeight = lineHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 2;
        // The box takes seven eighths of the screen width and fifteen sixteenths of the content
        // height, dividing first. For example, width 176 gives 154 and content height 160 gives
        // 150.
        this.width = (ChatCanvas.screenWidth / 8) * 7;
        this.height = (ChatCanvas.contentHeight / 16) * 15;
        this.items = new Vector();
    }

    /**
     * Resets scrolling to the top and puts the selection on row 0.
     */
    public final void open() {
        synchronized (this) {
            this.firstVisible = 0;
            this.lastVisible = 0;
            this.moveSelectionTo(0);
        }
    }

    /**
     * Appends a Link row, passing null as the final constructor argument, where insertItem passes
     * the hint.
     */
    public final void addItem(int icon, String text, byte kind, String detail, int value) {
        synchronized (this.items) {
            this.items.addElement(new Link(icon, text, kind, detail, value, null));
        }
    }

    /**
     * The id, kind and extra arguments are ignored. The inserted row always has icon -1, kind 1, an
     * empty detail and value -1, and only the text and hint are kept.
     */
    public final void insertItem(int id, int index, String text, byte kind, String hint) {
        synchronized (this.items) {
            this.items.insertElementAt(new Link(-1, text, (byte) 1, "", -1, hint), index);
        }
    }

    /**
     * Casts to Link, so calling this on a String line added by setMessage throws
     * ClassCastException. A null label marks a separator row.
     */
    public final String getItemLabel(int index) {
        return ((Link)this.items.elementAt(index)).label;
    }

    /**
     * Rows of kind 2 are drawn in grey.
     */
    public final boolean isItemDisabled(int index) {
        if (((Link)this.items.elementAt(index)).kind == 2) {
            return true;
        }
        return false;
    }

    public final int getItemId(int index) {
        return ((Link)this.items.elementAt(index)).id;
    }

    public final String getItemDetail(int index) {
        return ((Link)this.items.elementAt(index)).detail;
    }

    /**
     * Changes the text drawn right-aligned at the row's right edge.
     */
    public final void setItemDetail(int index, String name) {
        ((Link)this.items.elementAt(index)).detail = name;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final String getItemHint(int index) {
        return ((Link)this.items.elementAt(index)).hint;
    }

    /**
     * Returns the menuId given at construction, not mode.
     */
    public final int getReturnMode() {
        return this.menuId;
    }

    /**
     * Clears and re-wraps under the same lock, so a paint never sees the lines half rebuilt; the
     * nested lock in setMessage is reentrant.
     */
    public final void updateMessage(String text) {
        synchronized (this.items) {
            this.items.removeAllElements();
            this.setMessage(text);
        }
    }

    /**
     * Nudges the window by one row when index falls outside it. Past lastVisible, firstVisible
     * advances one and lastVisible jumps to index; before firstVisible, firstVisible jumps to
     * index and lastVisible drops one. For example, window 0..5 with index 6 becomes 1..6. The
     * drawing passes later correct the far edge from real row heights.
     */
    private void moveSelectionTo(int index) {
        synchronized (this) {
            if (index > this.lastVisible) {
                this.firstVisible++;
                this.lastVisible = index;
            } else if (index < this.firstVisible) {
                this.firstVisible = index;
                this.lastVisible--;
            }
            this.selectedIndex = index;
        }
    }

    /**
     * The hint argument is not passed on; the new row gets null in that position.
     */
    public final void replaceItem(int index, int icon, String text, byte kind, String detail, int value, String hint) {
        synchronized (this.items) {
            this.items.setElementAt(new Link(icon, text, kind, detail, value, null), index);
        }
    }

    private int getItemIcon(int index) {
        return ((Link)this.items.elementAt(index)).icon;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Moves the selection down one row, stepping over a separator, and scrolls at lastVisible.
     * After the last row it wraps to the top, then repaints.
     */
    public final void selectNext() {
        synchronized (this.items) {
            // Busy mode ignores navigation, and this early return also skips the repaint.
            if (this.mode == 23) {
                return;
            }
            // Text modes have no selection. They scroll by one line only when the lines plus the
            // title row overflow the box, then switch to bottom anchoring.
            if (this.mode == 21 || this.mode == 20 || this.mode == 22 || this.mode == 37 || this.mode == 40) {
                // For example, height 150 and lineHeight 14: 10 lines give 150 - 154 = -4, so the
                // text scrolls; 9 lines give 10, so it stays put.
                if (this.lastVisible <= this.items.size() - 1 && this.height - lineHeight * (this.items.size() + 1) <= 0) {
                    if (this.lastVisible != this.items.size() - 1) {
                        this.lastVisible++;
                        this.firstVisible++;
                    }
                    this.drawMode = 1;
                }
            } else if (this.selectedIndex < this.items.size() - 1 && this.selectedIndex < this.lastVisible) {
                this.moveSelectionTo(this.selectedIndex + 1);
                // A row with a null label is a separator and is stepped over once.
                if (this.getItemLabel(this.selectedIndex) == null) {
                    this.moveSelectionTo(this.selectedIndex + 1);
                }
                if (this.selectedIndex <= this.items.size() - 1 && this.selectedIndex > this.lastVisible) {
                    this.lastVisible++;
                }
            } else if (this.selectedIndex < this.items.size() - 1 && this.selectedIndex == this.lastVisible) {
                // lastVisible is raised first, so moveSelectionTo sees the index inside the window
                // and only sets the selection. drawFromBottom then derives firstVisible on the
                // next paint.
                this.moveSelectionTo(++this.lastVisible);
                if (this.getItemLabel(this.selectedIndex) == null) {
                    this.moveSelectionTo(++this.lastVisible);
                }
            } else {
                // Past the last row, wrap to the top.
                this.firstVisible = 0;
                this.moveSelectionTo(0);
            }
        }
        ((Canvas)this.owner).repaint();
    }

    /**
     * Moves the selection up one row, stepping over a separator, and wraps from the top to the
     * last row. Unlike selectNext, it does not request a repaint.
     */
    public final void selectPrevious() {
        synchronized (this.items) {
            if (this.mode == 23) {
                return;
            }
            if (this.mode == 21 || this.mode == 20 || this.mode == 22 || this.mode == 37 || this.mode == 40) {
                // An overflowing text page scrolls up one line and returns to top-anchored
                // drawing.
                if (this.firstVisible >= 0 && this.height - lineHeight * (this.items.size() + 1) <= 0) {
                    if (this.firstVisible > 0) {
                        this.lastVisible--;
                        this.firstVisible--;
                    }
                    this.drawMode = 0;
                }
                return;
            }
            if (this.selectedIndex > 0 && this.selectedIndex > this.firstVisible) {
                this.moveSelectionTo(this.selectedIndex - 1);
                if (this.getItemLabel(this.selectedIndex) == null) {
                    this.moveSelectionTo(this.selectedIndex - 1);
                }
                if (this.selectedIndex >= 0 && this.selectedIndex < this.firstVisible) {
                    this.firstVisible--;
                }
                return;
            }
            if (this.selectedIndex > 0 && this.selectedIndex == this.firstVisible) {
                // At the top edge the window is lowered here. paint then sees selectedIndex ==
                // firstVisible, and drawFromTop recomputes lastVisible from row heights.
                this.moveSelectionTo(this.selectedIndex - 1);
                this.lastVisible--;
                if (this.getItemLabel(this.selectedIndex) == null) {
                    this.moveSelectionTo(this.selectedIndex - 1);
                    this.lastVisible--;
                }
            } else {
                // Wrapping to the last row makes selectedIndex equal lastVisible, so paint
                // measures whether bottom anchoring is needed.
                this.moveSelectionTo(this.items.size() - 1);
                this.lastVisible = this.items.size() - 1;
            }
        }
    }

    /** Word-wraps the text into lines that fit the menu width and appends them as items. */
    public final void setMessage(String text) {
        synchronized (this.items) {
            int visibleCount;
            int wordIndex;
            String line = "";
            int wordCount = 0;
            int pos = 0;
            // Counts words as one more than the number of spaces. indexOf returns -1 after the
            // last space, and the pre-increment turns that into 0, which ends the loop. For
            // example, "a b c" counts 3; an empty string counts 0 and adds no lines.
            if (text.length() > 0) {
                do {
                    ++wordCount;
                    pos = text.indexOf(" ", pos);
                } while (++pos > 0);
            }
            String word = text;
            pos = 0;
            for (wordIndex = 0; wordIndex < wordCount; ++wordIndex) {
                if (wordIndex < wordCount - 1) {
                    word = text.substring(pos, text.indexOf(" ", pos));
                    pos = text.indexOf(" ", pos) + 1;
                } else {
                    word = text.substring(pos, text.length());
                }
                // Greedy fill: a word joins the current line while the joined text is at most
                // width - 4 pixels wide. Otherwise the line is flushed and the word starts the
                // next line even if it alone is wider. A first word that is too wide flushes an
                // empty line before it.
                if (line.length() > 0 && ChatCanvas.measureGraphics.getFont().stringWidth(line + " " + word) <= this.width - 4) {
                    line = line.concat(" " + word);
                } else if (line.length() == 0 && ChatCanvas.measureGraphics.getFont().stringWidth(word) <= this.width - 4) {
                    line = line.concat(word);
                } else {
                    this.items.addElement(line);
                    line = word;
                }
                // After the final word, the pending line is flushed.
                if (wordIndex + 1 != wordCount) continue;
                this.items.addElement(line);
            }
            this.firstVisible = 0;
            // Counts the lines that fit below the title row. For example, height 150 and
            // lineHeight 14 leave 136, which fits 10 lines, so lastVisible becomes 9 when at least
            // 10 lines exist.
            int remaining = this.height - lineHeight;
            visibleCount = 0;
            while (remaining > 0 && visibleCount < this.items.size()) {
                remaining -= lineHeight;
                ++visibleCount;
            }
            this.lastVisible = visibleCount - 1;
            return;
        }
    }

    public final void paint(Graphics graphics) {
        synchronized (this.items) {
            // Drawing uses a small proportional font, but row heights still come from the
            // measuring font.
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            int x = (ChatCanvas.screenWidth - this.width) / 2;
            // Centres the box within the content area. For example, content height 160, box height
            // 150 and contentTop 20 give y = 25.
            int y = (ChatCanvas.contentHeight - this.height) / 2 + ChatCanvas.contentTop;
            // In list modes, a selection on the first visible row forces top anchoring. On the
            // last visible row, rows are measured upward from the end, and bottom anchoring is
            // used only if they overflow, so short lists stay at the top. Text modes keep the
            // drawMode that navigation set.
            if (this.mode != 21 && this.mode != 22 && this.mode != 20 && this.mode != 37 && this.mode != 40) {
                if (this.mode == 23) {
                    this.drawMode = 0;
                } else if (this.selectedIndex == this.firstVisible) {
                    this.drawMode = 0;
                    this.drawFromTop(graphics, x, y);
                } else if (this.selectedIndex == this.lastVisible) {
                    // For example, height 150 and lineHeight 14 with no separators: usedHeight
                    // starts at 14 for the title. Ten rows reach 154, which is more than 150, so
                    // bottom anchoring is chosen; nine rows reach 140, so top anchoring stays.
                    // Each separator adds 3 instead.
                    int usedHeight = lineHeight;
                    for (int index = this.items.size() - 1; index >= 0 && usedHeight <= this.height; --index) {
                        usedHeight += this.getItemLabel(index) == null ? separatorHeight : lineHeight;
                    }
                    this.drawMode = usedHeight > this.height ? 1 : 0;
                }
            }
            if (this.drawMode == 0) {
                this.drawFromTop(graphics, x, y);
                return;
            }
            this.drawFromBottom(graphics, x, y);
            return;
        }
    }

    /**
     * Lays rows upward from lastVisible until the title row is reached, then sets firstVisible to
     * the row after the last one drawn. The title bar, arrows and border are drawn last, so they
     * cover any row that crossed into the title area.
     */
    private void drawFromBottom(Graphics graphics, int x, int y) {
        int fontHeight = ChatCanvas.lineHeight(graphics);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(x, y, this.width, this.height);
        // offset is the bottom edge of the next row, 2 pixels above the box bottom. Each branch
        // subtracts that row's height before drawing it.
        int offset = this.height - 2;
        int index = this.lastVisible;
        graphics.setColor(0, 0, 0);
        if (this.mode != 21 && this.mode != 20 && this.mode != 22 && this.mode != 37 && this.mode != 40) {
            if (this.mode != 23) {
                for (; offset > lineHeight && index >= 0; index--) {
                    if (index == this.selectedIndex) {
                        // The highlight starts just left of the label, moves right 12 pixels when
                        // an icon is drawn, and is sized from the label's pixel width.
                        int boxX = x + (padding << 1) - 3;
                        if (this.getItemIcon(index) != -1 && ChatCanvas.getEmoticonPixels(this.getItemIcon(index)) != null) {
                            boxX += 12;
                        }
                        graphics.setColor(242, 245, 251);
                        graphics.fillRect(boxX + 1, y + offset + 2 - lineHeight, graphics.getFont().stringWidth(this.getItemLabel(index)) + 3, lineHeight - 3);
                        graphics.setColor(51, 85, 153);
                        graphics.drawRect(boxX, y + offset + 1 - lineHeight, graphics.getFont().stringWidth(this.getItemLabel(index)) + 4, lineHeight - 2);
                    }
                    graphics.setColor(0, 0, 0);
                    if (this.getItemIcon(index) != -1 && ChatCanvas.getEmoticonPixels(this.getItemIcon(index)) != null) {
                        offset -= lineHeight;
                        graphics.drawRGB(ChatCanvas.getEmoticonPixels(this.getItemIcon(index)), 0, 12, x + padding, y + offset + (lineHeight - 12) / 2, 12, 12, true);
                        graphics.drawString(this.getItemLabel(index), x + (padding << 1) + 12, y + offset + lineHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.LEFT);
                        if (this.getItemDetail(index) != null && this.getItemDetail(index).length() > 0) {
                            graphics.drawString(this.getItemDetail(index), x + this.width - 8, y + offset + lineHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.RIGHT);
                        }
                    } else if (this.getItemLabel(index) == null) {
                        graphics.setColor(160, 160, 160);
                        offset -= separatorHeight;
                        graphics.drawLine(x + 4, y + offset + 1, x + this.width - 4, y + offset + 1);
                    } else {
                        offset -= lineHeight;
                        if (this.isItemDisabled(index)) {
                            graphics.setColor(192, 192, 192);
                        }
                        graphics.drawString(this.getItemLabel(index), x + (padding << 1), y + offset + lineHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.LEFT);
                        if (this.getItemDetail(index) != null && this.getItemDetail(index).length() > 0) {
                            graphics.drawString(this.getItemDetail(index), x + this.width - 8, y + offset + lineHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                }
            }
        } else {
            // Text modes: each wrapped row is drawn centred.
            for (int row = offset - lineHeight; row > 0 && index >= 0; row -= lineHeight, index--) {
                graphics.drawString((String)this.items.elementAt(index), x + this.width / 2, y + row + lineHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Records where the upward pass stopped, so the next top-anchored paint and navigation
        // start from the row actually at the top.
        this.firstVisible = index + 1;
        if (this.mode == 21) {
            graphics.setColor(255, 128, 128);
        } else {
            graphics.setColor(170, 204, 238);
        }
        graphics.fillRect(x + 2, y + 2, this.width - 3, lineHeight - 2);
        graphics.setColor(0, 0, 0);
        graphics.drawString(this.title, x + this.width / 2, y + lineHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
        if (this.mode != 23) {
            if (this.firstVisible >= 0) {
                ChatCanvas.drawArrowUp(graphics, x + this.width - 8, y + lineHeight + 3);
            }
            // The down arrow shows while rows remain below lastVisible.
            if (this.lastVisible < this.items.size() - 1) {
                ChatCanvas.drawArrowDown(graphics, x + this.width - 8, y + this.height - 7);
            }
        }
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x, y, this.width - 1, this.height - 1);
        graphics.drawRect(x, y, this.width, lineHeight);
    }

    /**
     * Draws the title, then rows downward from firstVisible while each row's top edge is still
     * inside the box, so the last row may be clipped. In list modes it records the last row drawn
     * as lastVisible.
     */
    private void drawFromTop(Graphics graphics, int x, int y) {
        int fontHeight = ChatCanvas.lineHeight(graphics);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(x, y, this.width, this.height);
        if (this.mode == 21) {
            graphics.setColor(255, 128, 128);
        } else {
            graphics.setColor(170, 204, 238);
        }
        graphics.fillRect(x + 2, y + 2, this.width - 3, rowHeight - 2);
        graphics.setColor(0, 0, 0);
        graphics.drawString(this.title, x + this.width / 2, y + rowHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
        // offset is the top of the next row, starting below the title bar.
        int offset = rowHeight;
        int index = this.firstVisible;
        // Text lines, including the busy message of mode 23, are each one lineHeight high.
        if (this.mode == 21 || this.mode == 20 || this.mode == 22 || this.mode == 23 || this.mode == 37 || this.mode == 40) {
            while (offset < this.height && index <= this.items.size() - 1) {
                graphics.drawString((String)this.items.elementAt(index), x + this.width / 2, y + offset + lineHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
                offset += lineHeight;
                ++index;
            }
            if (this.mode == 23) {
                this.drawBusyDots(graphics, x, y);
            }
        } else {
            // List rows each take lineHeight, except separators, which take separatorHeight.
            while (offset < this.height && index <= this.items.size() - 1) {
                if (index == this.selectedIndex) {
                    int boxX = x + (padding << 1) - 3;
                    if (this.getItemIcon(index) != -1 && ChatCanvas.getEmoticonPixels(this.getItemIcon(index)) != null) {
                        boxX += 12;
                    }
                    graphics.setColor(242, 245, 251);
                    graphics.fillRect(boxX + 1, y + offset + 2, graphics.getFont().stringWidth(this.getItemLabel(index)) + 3, lineHeight - 3);
                    graphics.setColor(51, 85, 153);
                    graphics.drawRect(boxX, y + offset + 1, graphics.getFont().stringWidth(this.getItemLabel(index)) + 4, lineHeight - 2);
                }
                graphics.setColor(0, 0, 0);
                // Unlike drawFromBottom, this does not first check for an icon of -1. It
                // calls getEmoticonPixels(-1) directly.
                if (ChatCanvas.getEmoticonPixels(this.getItemIcon(index)) != null) {
                    graphics.drawRGB(ChatCanvas.getEmoticonPixels(this.getItemIcon(index)), 0, 12, x + padding, y + offset + (lineHeight - 12) / 2, 12, 12, true);
                    if (this.isItemDisabled(index)) {
                        graphics.setColor(192, 192, 192);
                    }
                    graphics.drawString(this.getItemLabel(index), x + (padding << 1) + 12, y + offset + lineHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.LEFT);
                    if (this.getItemDetail(index) != null && this.getItemDetail(index).length() > 0) {
                        graphics.drawString(this.getItemDetail(index), x + this.width - 8, y + offset + lineHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.RIGHT);
                    }
                    offset += lineHeight;
                } else if (this.getItemLabel(index) == null) {
                    graphics.setColor(160, 160, 160);
                    graphics.drawLine(x + 4, y + offset + 1, x + this.width - 4, y + offset + 1);
                    offset += separatorHeight;
                } else {
                    if (this.isItemDisabled(index)) {
                        graphics.setColor(192, 192, 192);
                    }
                    graphics.drawString(this.getItemLabel(index), x + (padding << 1), y + offset + lineHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.LEFT);
                    if (this.getItemDetail(index) != null && this.getItemDetail(index).length() > 0) {
                        graphics.drawString(this.getItemDetail(index), x + this.width - 8, y + offset + lineHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.RIGHT);
                    }
                    offset += lineHeight;
                }
                ++index;
            }
            this.lastVisible = index - 1;
        }
        if (this.mode != 23) {
            if (this.firstVisible > 0) {
                ChatCanvas.drawArrowUp(graphics, x + this.width - 8, y + lineHeight + 3);
            }
            // offset passes height only after a row that started inside the box was cut off, which
            // means more rows may remain below.
            if (offset > this.height && this.lastVisible <= this.items.size() - 1 && this.lastVisible != this.firstVisible) {
                ChatCanvas.drawArrowDown(graphics, x + this.width - 11, y + this.height - 7);
            }
        }
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x, y, this.width - 1, this.height - 1);
        graphics.drawRect(x, y, this.width, rowHeight);
    }

    /** Draws the row of progress dots; each call advances the animation by one step. */
    private void drawBusyDots(Graphics graphics, int x, int y) {
        // Gives each dot a 16-pixel slot, a 12-pixel image plus a gap, after a 10-pixel margin.
        // For example, width 154 gives 9 dots spanning 144 pixels, starting 5 pixels in.
        int dotCount = (this.width - 10) / 16;
        int startX = x + (this.width - (dotCount << 4)) / 2;
        int dotY = y + this.height - 20;
        for (int dot = 0; dot < dotCount; dot++) {
            // While moving forward, the first dotPhase dots use image 6 and the rest use image 7.
            // Moving backward reverses this, so the run of image 6 sweeps across and back.
            if (this.dotForward && dot < this.dotPhase || !this.dotForward && dot >= this.dotPhase) {
                graphics.drawRGB(ChatCanvas.getEmoticonPixels(6), 0, 12, startX + 16 * dot, dotY, 12, 12, true);
            } else {
                graphics.drawRGB(ChatCanvas.getEmoticonPixels(7), 0, 12, startX + 16 * dot, dotY, 12, 12, true);
            }
        }
        // The phase runs from 1 to the dot count, then returns to 1 and flips direction.
        this.dotPhase++;
        if (this.dotPhase > dotCount) {
            this.dotForward = !this.dotForward;
            this.dotPhase = 1;
        }
    }

    /**
     * Starts a new repaint thread. Replacing worker makes any earlier thread leave its loop after
     * its current sleep.
     */
    public final synchronized void resetBusy() {
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final synchronized void dismiss() {
        // run sees the cleared field at its next check and ends within about one second.
        this.worker = null;
    }

    /**
     * Repaints the owner about once a second for as long as this thread is the current worker. Any
     * exception, such as an interrupt during sleep, ends the loop quietly.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        try {
            // The field is volatile, so a cleared or replaced worker is seen on the next pass.
            while (thread == this.worker) {
                ((Canvas)this.owner).repaint();
                Thread.sleep(1000L);
            }
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

}
