package bmir.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.ui.com.projectgoth.Roshan.MainCanvas;

/**
 * A control which displays visually a list of items and provides support for
 * navigation through the list.
 * 
 */

public final class MenuList implements Runnable {
    public String title;

    public int state;

    public int itemWidth;

    public int itemHeight;
    //The following members determine the layout of the MenuList.
    private static int headerHeight;

    private static int gapHeight = 3;

    private static int rowHeight;

    private static int padding = 4;

    //Member for keep the reference to Main Canvas
    private MainCanvas canvas;

    //State members
    private int selected = 0;

    private int index;

    private int firstVisible = 0;

    private int lastVisible = 0;

    private Vector items;

    private int drawMode = 0;//drawMode=0 => draw mode "normal"

    //drawMode=1 => draw mode "inversed"
    //Member which keeps reference to the thread that repaints the canvas
    private volatile Thread thread = null;

    //Members for pulsing animation feature
    private int pulseStep = 1;

    private boolean pulseForward = true;

    /**
     * Constructor.
     * 
     * @param canvas
     *            Main canvas.
     * @param state
     *            State of the application
     * @param title
     *            Title to show at the top of the control.
     * @param index
     *            Index of the control.
     */
    public MenuList(MainCanvas canvas, int state, String title, int index) {
        this.canvas = canvas;
        this.state = state;
        this.title = title;
        this.index = index;
        // headerHeight and rowHeight are static, so every new MenuList resets them for all
        // instances from the current measuring font; one pixel of margin is added above and below
        // the text.
        headerHeight = rowHeight = MainCanvas.measureGraphics.getFont()
                .getHeight() + 2;
        // Integer division runs before the multiply: a 176 pixel screen gives 176 / 8 * 7 = 22 * 7
        // = 154.
        itemWidth = MainCanvas.screenWidth / 8 * 7;
        // For example a content height of 200 gives 200 / 16 * 15 = 12 * 15 = 180, so the list
        // leaves a small margin around itself.
        itemHeight = MainCanvas.contentHeight / 16 * 15;
        items = new Vector();
    }

    /**
     * Method which shifts selection highlight to the first item in the list.
     */
    public final void reset() {
        // Resetting the window to 0..0 before moving the cursor keeps moveCursor from shifting
        // firstVisible forward; paint recomputes lastVisible afterwards.
        synchronized (this) {
            firstVisible = 0;
            lastVisible = 0;
            moveCursor(0);
        }
    }

    /**
     * Appends a new item to the list
     * 
     * @param index
     *            Id of the item
     * @param text
     *            Text item item to be added
     * @param highlighted
     *            Specifies whether the item should be highlighted
     */
    public final void addItem(int index, String text, byte highlighted,
            String url, int value) {
        // items is the lock shared by the edit, navigation, wrap and paint paths, so no item is
        // added while a paint walks the list.
        synchronized (items) {
            items.addElement(new ItemData(index, text, highlighted, url, value,
                    null));
        }
    }

    /**
     * The index, highlighted and url arguments are not stored: the new item always has id -1, the
     * highlight byte 1, an empty url and the url argument as its hint.
     */
    public final void insertItem(int index, int position, String text,
            byte highlighted, String url) {
        synchronized (items) {
            // Throws ArrayIndexOutOfBoundsException when position is below 0 or above the current
            // count; position equal to the count appends.
            items.insertElementAt(new ItemData(-1, text, (byte) 1, "", -1, url),
                    position);
        }
    }

    /**
     * Method for retrieving the text of an item.
     * 
     * @param index
     *            Index of the item to get
     * @return Returns the String shown by that item
     */
    public final String getText(int index) {
        return ((ItemData) items.elementAt(index)).title;
    }

    /**
     * Method which tells if the specified item is highlighted.
     * 
     * @param index
     *            Index of the item to check the highlight status
     * @return Returns true if highlighted, else otherwise
     */
    public final boolean isHighlighted(int index) {
        // Only the value 2 counts as highlighted, so the 1 that insertItem stores is not.
        if (((ItemData) items.elementAt(index)).align == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method which returns the integer attached to the specified item.
     * 
     * @param index
     *            Index of the item to inspect
     * @return Returns the integer stored along the item specified
     */
    public final int getItemValue(int index) {
        return ((ItemData) items.elementAt(index)).value;
    }

    /**
     * Get the hint of the specified item.
     * 
     * @param index
     *            Index of the item to get the hint.
     * @return Returns the hint of the specified item.
     */
    public final String getHint(int index) {
        return ((ItemData) items.elementAt(index)).height;
    }

    /**
     * Set the hint of an item in the list.
     * 
     * @param index
     *            Index of the item.
     * @param hint
     *            Hint of the item.
     */
    public final void setHint(int index, String hint) {
        ((ItemData) items.elementAt(index)).height = hint;
    }

    /**
     * Method which returns the index of the currently selected item.
     * 
     * @return Returns the index of the current item
     */
    public final int getSelected() {
        return selected;
    }

    public final String getDetail(int index) {
        return ((ItemData) items.elementAt(index)).url;
    }

    /**
     * Get the index of this control.
     * 
     * @return Returns the index
     */
    public final int getIndex() {
        return index;
    }

    /**
     * Method which sets the text of this control
     * 
     * @param text
     *            Text to show
     */
    public final void setText(String text) {
        synchronized (items) {
            items.removeAllElements();
            wrapText(text);
        }
    }

    /**
     * Inner method which performs some verifications upon call of moveDown() or
     * moveUp() and adjusts the visible range if necessary.
     * 
     * @param index
     *            Index which it must be established on the items.
     */
    private void moveCursor(int index) {
        // Moving past either edge of the window slides it by one row, so callers must move at most
        // one step outside the current window per call.
        synchronized (this) {
            // Moving below the window sets lastVisible to the target but advances firstVisible by
            // only one; paint corrects firstVisible in the inverted mode.
            if (index > lastVisible) {
                firstVisible++;
                lastVisible = index;
            } else if (index < firstVisible) {
                firstVisible = index;
                lastVisible--;
            }
            selected = index;
        }//synchronized
    }

    /**
     * Method which enables to replace the specified item.
     * 
     * @param index
     *            Index of the item
     * @param text
     *            New contents of the item
     * @param highlighted
     *            Item highlighted or not.
     * @param url
     *            String of the link of an item.
     * @param value
     *            Value associated to an item
     * @param hint
     *            Hint for an item.
     */
    public final void replaceItem(int index, int id, String text,
            byte highlighted, String url, int value, String hint) {
        synchronized (items) {
            items.setElementAt(new ItemData(id, text, highlighted, url, value,
                    null), index);
        }
    }

    /**
     * Get the ID of the specified index.
     * 
     * @param index
     *            Index of the item to get ID
     * @return Returns the ID of the item in the list
     */
    private int getItemId(int index) {
        return ((ItemData) items.elementAt(index)).index;
    }

    /**
     * Method which returns the number of items of this control.
     * 
     * @return Returns the number of items
     */
    public final int getCount() {
        return items.size();
    }

    /**
     * Moves focus to the next item in the list.
     */
    public final void moveDown() {
        synchronized (items) {
            // State 23 ignores navigation and also skips the repaint below.
            if (state != 23) {
                // These states show wrapped text rather than selectable items, so scrolling moves
                // the whole window without changing the selection.
                if (state == 21 || state == 20 || state == 22 || state == 37
                        || state == 40)
                {
                    // Scrolls only when the header row plus every line are taller than the box;
                    // otherwise nothing moves.
                    if (lastVisible <= items.size() - 1
                            && itemHeight - rowHeight * (items.size() + 1) <= 0) {
                        if (lastVisible != items.size() - 1) {
                            lastVisible++;
                            firstVisible++;
                        }
                        // Inverted drawing anchors the window at lastVisible, so the view is
                        // painted from the bottom up.
                        drawMode = 1;
                    }
                } else {
                    if (selected < items.size() - 1 && selected < lastVisible) {
                        moveCursor(selected + 1);
                        // A null text marks a separator row, which can't be selected, so the
                        // cursor skips one more step; two separators in a row are not skipped.
                        if (getText(selected) == null) {
                            moveCursor(selected + 1);
                        }
                        if (selected <= items.size() - 1
                                && selected > lastVisible) {
                            lastVisible++;
                        }
                    } else if (selected < items.size() - 1
                            && selected == lastVisible) {
                        // At the lower edge the window and the cursor advance together.
                        moveCursor(++lastVisible);
                        if (getText(selected) == null) {
                            moveCursor(++lastVisible);
                        }
                    } else {
                        // Past the last item the selection wraps around to the top.
                        firstVisible = 0;
                        moveCursor(0);
                    }
                }//else
            }//if
            else {
                return;
            }
        }//synchronized
        ((Canvas) canvas).repaint();
    }

    /**
     * Moves focus to the previous item in the list.
     */
    public final void moveUp() {
        synchronized (items) {
            if (state != 23)
            {
                if (state == 21 || state == 20 || state == 22 || state == 37
                        || state == 40) {
                    // firstVisible never goes below 0 here, so this only returns when all lines
                    // fit and nothing needs to scroll.
                    if (firstVisible < 0
                            || itemHeight - rowHeight * (items.size() + 1) > 0) {
                        return;
                    } else {
                        if (firstVisible > 0) {
                            lastVisible--;
                            firstVisible--;
                        }
                        // Normal drawing is anchored at firstVisible, matching an upward scroll.
                        drawMode = 0;
                    }
                } else {
                    if (selected > 0 && selected > firstVisible) {
                        moveCursor(selected - 1);
                        if (getText(selected) == null) {
                            moveCursor(selected - 1);
                        }
                        if (selected >= 0 && selected < firstVisible) {
                            firstVisible--;
                        }
                    } else if (selected > 0 && selected == firstVisible) {
                        moveCursor(selected - 1);
                        lastVisible--;
                        if (getText(selected) == null) {
                            moveCursor(selected - 1);
                            lastVisible--;
                        }
                    } else {
                        // Above the first item the selection wraps around to the bottom and the
                        // window ends at the last item; paint works out its top.
                        moveCursor(items.size() - 1);
                        // Unlike moveDown, this method does not repaint; the caller has to do it.
                        lastVisible = items.size() - 1;
                    }
                }//else
            }//if
        }//synchronized
    }

    /**
     * Method for wrapping text
     * 
     * @param text
     *            Text to wrap
     */
    public final void wrapText(String text) {
        // The lines are stored as plain Strings, not ItemData, so the item getters (getText,
        // getHint, getItemValue) throw ClassCastException on a list filled this way.
        synchronized (items) {
            int b = 0, spaceNum = 0, offset = 0, width;
            String word, temp = "";
            //Count words in the text.
            if (text.length() > 0) {
                // There is one word per space plus one, so "a b" gives 2 and a trailing space
                // gives an empty last word.
                do {
                    spaceNum++;
                } while ((b = text.indexOf(" ", b) + 1) > 0);
            }//if
            //Start making lines
            for (int ii = 0; ii < spaceNum; ii++) {
                //Get a word.
                if (ii < spaceNum - 1) {
                    // Every word except the last ends at the next space; the last word runs to the
                    // end of the text.
                    word = text
                            .substring(offset, text.indexOf(" ", offset));
                    offset = text.indexOf(" ", offset) + 1;
                } else {
                    word = text.substring(offset, text.length());
                }//else
                //Check bounds
                if (temp.length() > 0
                        && MainCanvas.measureGraphics
                                .getFont()
                                .stringWidth(
                                        new StringBuffer(String.valueOf(temp))
                                                .append(" ").append(word)
                                                .toString()) <= itemWidth - 4) {
                    temp = temp.concat(new StringBuffer(" ").append(word)
                            .toString());
                } else if (temp.length() == 0
                        && MainCanvas.measureGraphics.getFont().stringWidth(
                                word) <= itemWidth - 4) {
                    temp = temp.concat(word);
                } else {
                    // A single word wider than the line still becomes a line of its own, and an
                    // empty first line is added when the first word is too wide.
                    items.addElement(temp);
                    temp = word;
                }
                //Add the last line.
                if (ii + 1 == spaceNum) {
                    // Runs on the last word after it has been placed, so the pending line is never
                    // lost.
                    items.addElement(temp);
                }
            }
            // An empty text adds no lines, so lastVisible becomes -1 below.
            firstVisible = 0;
            //Find the last line that fits below the header
            width = itemHeight - rowHeight;
            int ii = 0;
            // Counts one line for each started row, so a partly visible last row still counts: 100
            // pixels of height with 15 pixel rows gives 85 after the header and 6 lines, indices 0
            // to 5.
            while (width > 0 && ii < items.size()) {
                width -= rowHeight;
                ii++;
            }//while
            lastVisible = ii - 1;
        }//synch
    }//wrapText

    /**
     * Paint the list on the canvas.
     * 
     * @param g
     *            Graphics context.
     */
    public final void paint(Graphics g) {
        synchronized (items) {
            // Only the Graphics context gets this font; line widths were measured with
            // MainCanvas.measureGraphics, so they can differ.
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL));
            int left = (MainCanvas.screenWidth - itemWidth) / 2;
            int top = (MainCanvas.contentHeight - itemHeight) / 2
                    + MainCanvas.titleBarHeight;
            //Calculate if necessary for menu with more items than can fit.
            if (state != 21 && state != 22 && state != 20 && state != 37
                    && state != 40) {
                if (state != 23)
                {
                    // When the cursor is at the top of the window, normal mode paints and this
                    // branch calls paintBody a first time.
                    if (selected == firstVisible) {
                        drawMode = 0;
                        paintBody(g, left, top);
                    } else if (selected == lastVisible) {
                        // Adds up the row heights from the end, counting 3 pixels for each
                        // separator, to see whether the tail of the list overflows the box.
                        int h = rowHeight;
                        int ii;
                        for (ii = items.size() - 1; ii >= 0 && h <= itemHeight; ii--) {
                            h += (getText(ii) != null ? rowHeight
                                    : gapHeight);
                        }
                        // Bottom-up drawing is used only if the tail does not fit; otherwise the
                        // list is drawn top-down.
                        if (h > itemHeight) {
                            drawMode = 1;
                        } else {
                            drawMode = 0;
                        }
                    }
                }//if
                else {
                    drawMode = 0;
                }
            }//if
            if (drawMode == 0) {
                paintBody(g, left, top);
            } else {
                /**
                 * ***********************
                 * Draw an inverted menu * ***********************
                 */
                int ii;
                int lineH = MainCanvas.fontLineHeight(g);

                //Draw background
                g.setColor(255, 255, 255);
                g.fillRect(left, top, itemWidth, itemHeight);

                // Drawing goes from the bottom edge upward, keeping 2 pixels of border.
                int part = itemHeight - 2;
                int l = lastVisible;

                //Draw items
                g.setColor(0, 0, 0);
                if (state == 21 || state == 20 || state == 22 || state == 37
                        || state == 40) {
                    // Text lines are drawn upward from lastVisible until the space or the lines
                    // run out; the header row is overdrawn at the end.
                    for (ii = part - rowHeight; ii > 0 && l >= 0; l--, ii -= rowHeight) {
                        //Draw item text
                        g.drawString((String) items.elementAt(l), left
                                + itemWidth / 2, top + ii + rowHeight
                                / 2 - lineH / 2, Graphics.HCENTER
                                | Graphics.TOP);
                    }
                } else if (state != 23)
                {
                    // The loop stops once the space left is only the header row, so items never
                    // draw into the title.
                    while (part > rowHeight && l >= 0) {
                        if (l == selected) {
                            //Draw selection box
                            int xx = left + (padding << 1) - 3;
                            // A known emoticon pushes the text and its selection box 12 pixels
                            // right.
                            if (getItemId(l) != -1
                                    && MainCanvas.loadEmoticon(getItemId(l)) != null) {
                                xx += 12;
                            }//if
                            g.setColor(242, 245, 251);
                            g.fillRect(xx + 1, top + part + 2 - rowHeight,
                                    g.getFont().stringWidth(getText(l)) + 3,
                                    rowHeight - 3);
                            g.setColor(51, 85, 153);
                            g.drawRect(xx, top + part + 1 - rowHeight, g
                                    .getFont().stringWidth(getText(l)) + 4,
                                    rowHeight - 2);
                        }//if
                        //Draw item text
                        g.setColor(0, 0, 0);
                        if (getItemId(l) != -1
                                && MainCanvas.loadEmoticon(getItemId(l)) != null) {
                            // part is reduced before drawing, because each row is placed above the
                            // rows already drawn.
                            part -= rowHeight;
                            g.drawRGB(MainCanvas.loadEmoticon(getItemId(l)), 0,
                                    12, left + padding, top + part
                                            + (rowHeight - 12) / 2, 12, 12,
                                    true);
                            g.drawString(getText(l),
                                    left + (padding << 1) + 12, top + part
                                            + rowHeight / 2 - lineH / 2,
                                    Graphics.LEFT | Graphics.TOP);
                            if (getHint(l) != null && getHint(l).length() > 0) {
                                g.drawString(getHint(l), left + itemWidth - 8,
                                        top + part + rowHeight / 2 - lineH / 2,
                                        Graphics.RIGHT | Graphics.TOP);
                            }
                        } else if (getText(l) == null) {
                            g.setColor(160, 160, 160);
                            // A separator takes only a 3 pixel gap instead of a full row.
                            part -= gapHeight;
                            g.drawLine(left + 4, top + part + 1, left
                                    + itemWidth - 4, top + part + 1);
                        } else {
                            part -= rowHeight;
                            if (isHighlighted(l)) {
                                g.setColor(192, 192, 192);
                            }
                            g.drawString(getText(l), left + (padding << 1), top
                                    + part + rowHeight / 2 - lineH / 2,
                                    Graphics.LEFT | Graphics.TOP);
                            if (getHint(l) != null && getHint(l).length() > 0) {
                                g.drawString(getHint(l), left + itemWidth - 8,
                                        top + part + rowHeight / 2 - lineH / 2,
                                        Graphics.RIGHT | Graphics.TOP);
                            }
                        }//else
                        l--;
                    }//while
                }//case

                //Save some indices
                firstVisible = l + 1;

                //Draw title
                if (state == 21) {
                    g.setColor(255, 128, 128);
                } else {
                    g.setColor(170, 204, 238);
                }//else
                g.fillRect(left + 2, top + 2, itemWidth - 3, rowHeight - 2);
                g.setColor(0, 0, 0);
                g.drawString(title, left + itemWidth / 2, top + rowHeight
                        / 2 - lineH / 2, Graphics.HCENTER | Graphics.TOP);

                //Scroll arrows are not drawn in state 23
                if (state != 23) {
                    //Draw arrow up
                    if (firstVisible >= 0) {
                        MainCanvas.drawArrowUp(g, left + itemWidth - 8, top
                                + rowHeight + 3);
                    }//if
                    //Draw arrow down
                    if (lastVisible < items.size() - 1) {
                        MainCanvas.drawArrowDown(g, left + itemWidth - 8, top
                                + itemHeight - 7);
                    }//if
                }
                g.setColor(0, 0, 0);
                g.drawRect(left, top, itemWidth - 1, itemHeight - 1);
                // Frames the title row one pixel wider than the outer border.
                g.drawRect(left, top, itemWidth, rowHeight);
            }//else
        }//synchronized
    }//paint

    /**
     * Draws the title and the rows from firstVisible down, and for list states sets lastVisible to
     * the last row it drew.
     */
    private void paintBody(Graphics g, int left, int top) {
        //Save some needed values
        int lineH = MainCanvas.fontLineHeight(g);

        //Draw background
        g.setColor(255, 255, 255);
        g.fillRect(left, top, itemWidth, itemHeight);

        //Draw title
        if (state == 21) {
            g.setColor(255, 128, 128);
        } else {
            g.setColor(170, 204, 238);
        }//else
        g.fillRect(left + 2, top + 2, itemWidth - 3, headerHeight - 2);
        g.setColor(0, 0, 0);
        g.drawString(title, left + itemWidth / 2, top + headerHeight / 2
                - lineH / 2, Graphics.HCENTER | Graphics.TOP);

        //Save values into inner variables for later reference
        int yp = headerHeight;
        int l = firstVisible;

        //Draw body
        //Check which menu is showed
        if (state == 21 || state == 20 || state == 22 || state == 23
                || state == 37 || state == 40) {
            // The last row can start just above the bottom and draw past it; no clipping is set
            // here.
            while (yp < itemHeight && l <= items.size() - 1) {
                //Draw item text
                g.drawString((String) items.elementAt(l), left
                        + itemWidth / 2, top + yp + rowHeight / 2 - lineH
                        / 2, Graphics.HCENTER | Graphics.TOP);
                yp += rowHeight;
                l++;
            }//while
            // Each paint moves the pulse by one step, so the animation speed follows the repaint
            // rate, one second per step from run().
            if (state == 23) {
                //Pulse animation
                int top2 = top, left2 = left;
                Graphics g2 = g;
                MenuList pg = this;

                int ii;
                // One 16 pixel cell per icon, with 10 pixels of margin: 154 pixels wide gives (154
                // - 10) / 16 = 9 icons.
                int pulseCount = (pg.itemWidth - 10) / 16;
                // The row is centred: 9 cells take 144 pixels, so (154 - 144) / 2 = 5 pixels of
                // offset.
                int lef = left2 + (pg.itemWidth - (pulseCount << 4)) / 2;
                int yy = top2 + pg.itemHeight - 20;

                for (ii = 0; ii < pulseCount; ii++) {
                    // The forward phase draws the first pulseStep icons in the first style; the
                    // backward phase draws those from pulseStep on, so the fill grows and then
                    // shrinks.
                    if (pg.pulseForward && ii < pg.pulseStep || !pg.pulseForward
                            && ii >= pg.pulseStep) {
                        g2.drawRGB(MainCanvas.loadEmoticon(6), 0, 12,
                                lef + 16 * ii, yy, 12, 12, true);
                    } else {
                        g2.drawRGB(MainCanvas.loadEmoticon(7), 0, 12,
                                lef + 16 * ii, yy, 12, 12, true);
                    }
                }
                pulseStep++;
                // After the full count the direction turns and the step starts again from 1.
                if (pulseStep > pulseCount) {
                    pulseForward = !pulseForward;
                    pulseStep = 1;
                }
            }
        } else {
            while (yp < itemHeight && l <= items.size() - 1) {
                //Draw selection box
                if (l == selected) {
                    int x = left + (padding << 1) - 3;
                    if (getItemId(l) != -1
                            && MainCanvas.loadEmoticon(getItemId(l)) != null) {
                        x += 12;
                    }//if
                    g.setColor(242, 245, 251);
                    g.fillRect(x + 1, top + yp + 2, g.getFont().stringWidth(
                            getText(l)) + 3, rowHeight - 3);
                    g.setColor(51, 85, 153);
                    g.drawRect(x, top + yp + 1, g.getFont().stringWidth(
                            getText(l)) + 4, rowHeight - 2);
                }//if
                //Draw item text
                g.setColor(0, 0, 0);
                // Unlike the inverted path, this path does not check for id -1 first, so
                // loadEmoticon is called with -1 too.
                if (MainCanvas.loadEmoticon(getItemId(l)) != null) {
                    g.drawRGB(MainCanvas.loadEmoticon(getItemId(l)), 0, 12,
                            left + padding, top + yp + (rowHeight - 12) / 2, 12,
                            12, true);
                    if (isHighlighted(l)) {
                        g.setColor(192, 192, 192);
                    }//if
                    g.drawString(getText(l), left + (padding << 1) + 12, top
                            + yp + rowHeight / 2 - lineH / 2, Graphics.LEFT
                            | Graphics.TOP);
                    if (getHint(l) != null && getHint(l).length() > 0) {
                        g.drawString(getHint(l), left + itemWidth - 8, top + yp
                                + rowHeight / 2 - lineH / 2,
                                Graphics.RIGHT | Graphics.TOP);
                    }
                    yp += rowHeight;
                } else if (getText(l) == null) {
                    g.setColor(160, 160, 160);
                    g.drawLine(left + 4, top + yp + 1, left + itemWidth - 4, top
                            + yp + 1);
                    // Separators advance only 3 pixels, so more rows can fit than the item height
                    // divided by the row height.
                    yp += gapHeight;
                } else {
                    if (isHighlighted(l)) {
                        g.setColor(192, 192, 192);
                    }
                    g.drawString(getText(l), left + (padding << 1), top + yp
                            + rowHeight / 2 - lineH / 2, Graphics.LEFT
                            | Graphics.TOP);
                    if (getHint(l) != null && getHint(l).length() > 0) {
                        g.drawString(getHint(l), left + itemWidth - 8, top + yp
                                + rowHeight / 2 - lineH / 2,
                                Graphics.RIGHT | Graphics.TOP);
                    }
                    yp += rowHeight;
                }//else
                l++;
            }//while
            //Save some indices
            lastVisible = l - 1;
        }//else

        if (state != 23)
        {
            //Draw arrow up if necessary
            if (firstVisible > 0) {
                MainCanvas.drawArrowUp(g, left + itemWidth - 8, top
                        + rowHeight + 3);
            }//if
            //Draw arrow down if necessary
            if (yp > itemHeight && lastVisible <= items.size() - 1
                    && lastVisible != firstVisible) {
                MainCanvas.drawArrowDown(g, left + itemWidth - 11, top
                        + itemHeight - 7);
            }//if
        }

        g.setColor(0, 0, 0);
        g.drawRect(left, top, itemWidth - 1, itemHeight - 1);
        g.drawRect(left, top, itemWidth, headerHeight);
    }//paintBody

    /**
     * Start animating the control's pulse.
     */
    public final synchronized void start() {
        // Each call starts a new thread; the older one sees that it is no longer the current
        // thread and ends after its next sleep.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Stop animating the control's pulse.
     */
    public final synchronized void stop() {
        // The thread is not interrupted; it stops on its next check, up to one second later.
        thread = null;
    }

    /**
     * Runs as separate thread and animates control's pulse.
     * 
     * @see java.lang.Runnable#run()
     */
    public final void run() {

        Thread myThread = Thread.currentThread();
        try {
            // Checking against the volatile field lets stop() or a later start() end this loop
            // without a shared flag.
            while (myThread == thread) {
                ((Canvas) canvas).repaint();
                Thread.sleep(1000L);
            }
        } catch (Exception e) {
            // An interrupt during the sleep ends the animation without a final repaint.
            return;
        }
    }
}//class MenuList
