/*
 * Snapshots a string with the font style, font size and colour current on a Graphics; later
 * changes to that Graphics leave it unchanged.
 */
package bmir.gif;

import javax.microedition.lcdui.Graphics;

final class TextRun {

    public int style = 0;
    public String text;
    public int color;
    public int fontSize;

    TextRun(Graphics g, String s) {
        style = g.getFont().getStyle();
        text = s;
        color = g.getColor();
        fontSize = g.getFont().getSize();
    }

} // end class TextRun
