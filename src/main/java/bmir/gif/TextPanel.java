package bmir.gif;

import bmir.protocol.com.projectgoth.Roshan.Utils;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws a bevelled box with text that wraps by character into at most maxLines lines.
 */
final class TextPanel {
    public String title;
    public String text;
    public String hint;
    public int maxLines = 1;
    public int lineWidth = 5;
    public int width = 320;

    /**
     * paint the textbox on the specified graphic context
     *
     * @param g     graphic context
     * @param x     x position of text
     * @param y     y position of text
     * @param width width of textbox
     * @param height height of textbox
     * @param selected whether the highlight border is drawn
     */
    public final void paint(Graphics g, int x, int y, int width, int height, boolean selected) {
        //Draw the bevelled textbox surround
        Utils.drawBevelBox(g, x, width, y, height);
        if (selected) {
            Utils.drawHighlightBorder(g, x, x + lineWidth, y, height);
        }
        if (text != null && text.length() > 0) {
            //change to black
            g.setColor(0, 0, 0);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            Font font = g.getFont();
            char[] str = new char[text.length()];
            text.getChars(0, text.length(), str, 0);
            int strWidth = 0, curLine = 1, textY = y + 1, strHeight = 0;
            //start from the startPosition x
            int textX = x + 2;
            strHeight = font.getHeight() + 1;
            for (int i = 0; i < str.length; i++) {
                    char c = str[i];
                    int charWidth = font.charWidth(c);
                    strWidth += charWidth;
                    // Wrapping uses the field lineWidth rather than the width argument. A
                    // character that would pass it starts a new line.
                    if (strWidth > lineWidth) {
                        // Once maxLines lines are full, the remaining text is silently not drawn.
                        if (curLine >= maxLines) {                            
                            return;
                        }
                        // The line's width restarts from the character that caused the wrap,
                        // because that character is drawn first on the new line.
                        strWidth = charWidth;
                        curLine += 1;
                        textY += strHeight;
                        textX = x + 2;
                    }
                    g.drawChar(c, textX, textY, g.TOP | g.LEFT);
                    textX += charWidth;
            }

        }//end if
    }

}
