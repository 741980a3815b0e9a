/*
 * A centred pop-up list that shows a window of up to linesPerPage entries, from firstVisible to
 * lastVisible inclusive. cursor is the highlighted row and current is the chosen entry, marked
 * with an icon. moveUp and moveDown move the cursor and slide the window, wrapping at both ends,
 * and RequestBuilder submits label with the value of entries[current].
 */
package bmir.gif;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import bmir.protocol.com.projectgoth.Roshan.ChatCanvas;

final class ListView {

    /**
     * Used by RequestBuilder as the parameter name.
     */
    String label;

    Vector entries;

    int current = 0;

    int cursor = 0;

    /**
     * Pixel width of the pop-up box; it is centred horizontally by paint.
     */
    int width;

    private int firstVisible = 0;

    private int lastVisible = 0;

    ListView(String label, int baseX, int baseY, int avgWidth, int maxWidth, Vector entries) {
        this.label = label;
        this.current = 0;
        this.entries = null;
        this.width = maxWidth;
    }

    /**
     * The box is linesPerPage rows tall and centred on the screen; each row leaves 4 + 12 px at
     * the left for the check icon.
     */
    public final void paint(Graphics g) {
        int totalH = HtmlRenderer.linesPerPage * HtmlRenderer.rowHeight;
        int startX = HtmlRenderer.screenWidth / 2 - this.width / 2;
        int startY = HtmlRenderer.screenHeight / 2 - totalH / 2;
        int y = startY;
        g.setColor(255, 255, 255);
        g.fillRect(startX, y, this.width, totalH);
        for (int i = this.firstVisible; i <= this.lastVisible; ++i) {
            if (i == this.cursor) {
                g.setColor(226, 226, 226);
                g.fillRect(startX, y, this.width, HtmlRenderer.rowHeight);
            }
            g.setColor(0, 0, 0);
            g.drawString(ChatCanvas.truncateText(((ListOption)this.entries.elementAt(i)).label, this.width - 4 - HtmlRenderer.rowHeight, g), startX + 4 + 12, y, Graphics.TOP | Graphics.LEFT);
            if (i == this.current) {
                g.drawRGB(ChatCanvas.getEmoticonPixels(1), 0, 12, startX + HtmlRenderer.rowHeight / 2 - 6, y + (HtmlRenderer.rowHeight - 12) / 2, 12, 12, true);
            }
            y += HtmlRenderer.rowHeight;
        }
        g.setColor(0, 0, 0);
        g.drawRect(startX, startY, this.width, totalH);
    }

    /**
     * Inside the window only the cursor moves. At the window's bottom the window slides down one
     * row, and at the last entry it wraps to the top. Example: 10 entries, 4 per page, window 6..9
     * with the cursor on 9 gives cursor 0 and window 0..3.
     */
    public final void moveDown() {
        if (this.cursor == this.lastVisible) {
            if (this.lastVisible == this.entries.size() - 1) {
                this.cursor = 0;
                this.firstVisible = 0;
                this.clampBottomFromTop();
            } else {
                ++this.cursor;
                ++this.lastVisible;
                this.clampTopFromBottom();
            }
        } else {
            ++this.cursor;
        }
    }

    /**
     * The mirror of moveDown: at entry 0 it wraps so that the cursor is on the last entry and that
     * entry ends the window, e.g. window 6..9 for 10 entries and 4 per page.
     */
    public final void moveUp() {
        if (this.cursor == this.firstVisible) {
            if (this.firstVisible == 0) {
                this.cursor = this.entries.size() - 1;
                this.lastVisible = this.entries.size() - 1;
                this.clampTopFromBottom();
            } else {
                --this.cursor;
                --this.firstVisible;
                this.clampBottomFromTop();
            }
        } else {
            --this.cursor;
        }
    }

    /**
     * Puts the cursor on the chosen entry. If that entry fits on the first page the window starts
     * at 0; otherwise the entry becomes the bottom row, e.g. 4 per page and current 6 give window
     * 3..6.
     */
    public final void focusCurrent() {
        this.cursor = this.current;
        if (this.cursor < HtmlRenderer.linesPerPage) {
            this.firstVisible = 0;
            this.clampBottomFromTop();
        } else {
            this.lastVisible = this.cursor;
            this.clampTopFromBottom();
        }
    }

    /**
     * Sets the top so the window holds linesPerPage rows ending at lastVisible, never going below
     * 0.
     */
    private void clampTopFromBottom() {
        if (this.lastVisible - (HtmlRenderer.linesPerPage - 1) <= 0) {
            this.firstVisible = 0;
        } else {
            this.firstVisible = this.lastVisible - (HtmlRenderer.linesPerPage - 1);
        }
    }

    /**
     * Sets the bottom linesPerPage - 1 rows after firstVisible, capped at the last entry.
     */
    private void clampBottomFromTop() {
        if (this.firstVisible + (HtmlRenderer.linesPerPage - 1) >= this.entries.size() - 1) {
            this.lastVisible = this.entries.size() - 1;
        } else {
            this.lastVisible = this.firstVisible + (HtmlRenderer.linesPerPage - 1);
        }
    }
}
