package bmir.ui;

import javax.microedition.lcdui.Graphics;

final class TextRun {
    public int color; /* set in constructor */
    public int style = 0;
    public String text; /* set in constructor */
    public int size; /* set in constructor */

    /**
     * Copies g's current font style, size and colour at construction. Later changes to g do not
     * alter this run.
     */
    TextRun(Graphics g, String someText) {
        this.style = g.getFont().getStyle();
        this.text = someText;
        this.color = g.getColor();
        this.size = g.getFont().getSize();
    }
}
