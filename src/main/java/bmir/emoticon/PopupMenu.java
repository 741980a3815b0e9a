/*
 * Single-choice popup drawn centred on screen, ImageUtil.maxRows rows of ImageUtil.rowHeight tall.
 * rows holds Param entries shown by name; selectedIndex is the chosen entry, marked with an icon,
 * while cursor is the highlighted row. firstVisible to lastVisible is the scrolled window:
 * moveDown and moveUp wrap at the ends, and ensureVisible puts the cursor on the selection and
 * scrolls to it.
 */
package bmir.emoticon;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import bmir.emoticon.com.projectgoth.Roshan.MainCanvas;

final class PopupMenu {
    String title;
    Vector rows;
    int selectedIndex = 0;
    int cursor = 0;
    int width;
    private int firstVisible = 0;
    private int lastVisible = 0;

    /**
     * Keeps only title and width; x, y, height and options are not stored, and rows starts null,
     * so it must be assigned before paint or any move method.
     */
    PopupMenu(String title, int x, int y, int height, int width, Vector options) {
        this.title = title;
        this.selectedIndex = 0;
        this.rows = null;
        this.width = width;
    }

    public final void paint(Graphics g) {
        int popupHeight = ImageUtil.maxRows * ImageUtil.rowHeight;
        int popupLeft = ImageUtil.screenWidth / 2 - this.width / 2;
        // Example: screenHeight 320, maxRows 5 and rowHeight 20 give a 100-pixel popup from y 110.
        int row = ImageUtil.screenHeight / 2 - popupHeight / 2;
        int top = row;
        g.setColor(255, 255, 255);
        g.fillRect(popupLeft, row, this.width, popupHeight);
        for (int i = this.firstVisible; i <= this.lastVisible; ++i) {
            if (i == this.cursor) {
                g.setColor(226, 226, 226);
                g.fillRect(popupLeft, row, this.width, ImageUtil.rowHeight);
            }
            g.setColor(0, 0, 0);
            // Text starts 16 pixels in to leave room for the 12-pixel selection icon.
            g.drawString(MainCanvas.truncateText(((Param)this.rows.elementAt(i)).name, this.width - 4 - ImageUtil.rowHeight, g), popupLeft + 4 + 12, row, 20);
            if (i == this.selectedIndex) {
                g.drawRGB(MainCanvas.getEmoticonPixels(1), 0, 12, popupLeft + ImageUtil.rowHeight / 2 - 6, row + (ImageUtil.rowHeight - 12) / 2, 12, 12, true);
            }
            row += ImageUtil.rowHeight;
        }
        g.setColor(0, 0, 0);
        g.drawRect(popupLeft, top, this.width, popupHeight);
    }

    public final void moveDown() {
        // On the last visible row: if it is also the last entry, wrap to the first page; otherwise
        // slide the window down one row.
        if (this.cursor == this.lastVisible) {
            if (this.lastVisible == this.rows.size() - 1) {
                this.firstVisible = 0;
                this.cursor = 0;
                this.adjustLast();
            } else {
                ++this.cursor;
                ++this.lastVisible;
                this.adjustFirst();
            }
        } else {
            ++this.cursor;
        }
    }

    public final void moveUp() {
        if (this.cursor == this.firstVisible) {
            // At the first entry, wrap to the last entry with the window ending there.
            if (this.firstVisible == 0) {
                this.cursor = this.rows.size() - 1;
                this.lastVisible = this.rows.size() - 1;
                this.adjustFirst();
            } else {
                --this.cursor;
                --this.firstVisible;
                this.adjustLast();
            }
        } else {
            --this.cursor;
        }
    }

    /**
     * A selection within the first page (index below maxRows) shows the first page; otherwise the
     * selection becomes the bottom row. Example: maxRows 5 and selectedIndex 7 give lastVisible 7
     * and firstVisible 3.
     */
    public final void ensureVisible() {
        this.cursor = this.selectedIndex;
        if (this.cursor < ImageUtil.maxRows) {
            this.firstVisible = 0;
            this.adjustLast();
        } else {
            this.lastVisible = this.cursor;
            this.adjustFirst();
        }
    }

    /**
     * Sets firstVisible to lastVisible minus (maxRows - 1), clamped at 0.
     */
    private void adjustFirst() {
        if (this.lastVisible - (ImageUtil.maxRows - 1) <= 0) {
            this.firstVisible = 0;
        } else {
            this.firstVisible = this.lastVisible - (ImageUtil.maxRows - 1);
        }
    }

    /**
     * Sets lastVisible to firstVisible plus (maxRows - 1), clamped to the last entry; e.g. with 3
     * entries and maxRows 5 it is 2.
     */
    private void adjustLast() {
        if (this.firstVisible + (ImageUtil.maxRows - 1) >= this.rows.size() - 1) {
            this.lastVisible = this.rows.size() - 1;
        } else {
            this.lastVisible = this.firstVisible + (ImageUtil.maxRows - 1);
        }
    }
}
