/*
 * Draws a framed text box: a frame, an optional highlight strip as wide as maxLineWidth, then the
 * text one character at a time in a small font. Lines wrap at maxLineWidth pixels, and output
 * stops once maxLines lines are used.
 */
package bmir.browser;

import bmir.browser.com.projectgoth.Roshan.Utils;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class MessageBox {

    public int maxLines = 1;
    public int maxLineWidth = 5;
    public String title;
    public String text;
    public String hint;
    public int boxWidth = 320;

    public final void paint(Graphics g, int x, int y, int width,
                            int height, boolean highlight) {
        Utils.drawFrame(g, x, width, y, height);
        if (highlight) {
            Utils.drawHighlight(g, x, x + maxLineWidth, y, height);
        }
        if (text == null || text.length() <= 0) {
            return;
        }
        g.setColor(0, 0, 0);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                                 Font.SIZE_SMALL);
        g.setFont(font);
        font = g.getFont();
        char[] text = new char[this.text.length()];
        this.text.getChars(0, this.text.length(), text, 0);
        int width2 = 0;
        int curLines = 1;
        int curY = y + 1;
        int curX = x + 2;
        for (int i = 0; i < text.length; ++i) {
            char c = text[i];
            int add = font.charWidth(c);
            // width2 is the pixel width of the current line so far. With maxLineWidth 5 and
            // 4-pixel glyphs, the second character makes 8 and starts a new line, or ends drawing
            // when maxLines is 1.
            if ((width2 += add) > maxLineWidth) {
                if (curLines >= maxLines) {
                    return;
                }
                ++curLines;
                curY += font.getHeight() + 1;
                width2 = add;
                curX = x + 2;
            }
            g.drawChar(c, curX, curY, Graphics.LEFT | Graphics.TOP);
            // The next character goes right after the line's accumulated width.
            curX = width2 + x + 2;
        }
    }
}
