/*
 * Paints a text box with MIDP graphics: a raised frame, an orange border when focused, then the
 * text drawn character by character in black, wrapped onto new lines and cut off silently once
 * maxLines lines are filled.
 */
package bmir.gif3;

import bmir.gif3.com.projectgoth.Roshan.UiHelper;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextPanel {
    
    public int maxLines = 1;
    public int padding = 5;
    public int maxWidth = 320;
    public String text;
    public String title;
    public String hint;
    
    public final void paint(Graphics g, int x, int y, int size, int totalWidth, boolean focused) {
        UiHelper.drawRaisedFrame(g, x, size, y, totalWidth);
        if (focused) {
            UiHelper.drawOrangeBorder(g, x, x + this.padding, y, totalWidth);
        }
        if(this.text != null && this.text.length() > 0) {
            g.setColor(0, 0, 0);
            // Proportional face, plain style, small size.
            g.setFont(Font.getFont(64, 0, 8));
            Font font = g.getFont();
            char[] chars = new char[this.text.length()];
            this.text.getChars(0, this.text.length(), chars, 0);
            int current = 0;
            int line = 1;
            int lineY = y + 1;
            int lineX = x + 2;
            
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                int charWidth = font.charWidth(c);
                current += charWidth;
                // The wrap width is padding, not maxWidth: with padding 5 and 3-pixel characters,
                // the second character gives 6 > 5, so each line holds one character.
                if (current > this.padding) {
                    if (line >= this.maxLines) {
                        // Characters beyond the last allowed line are dropped.
                        return;
                    }
                    ++line;
                    lineX = x + 2;
                    lineY += font.getHeight() + 1;
                    current = charWidth;
                }
                // Anchor 20 is TOP | LEFT.
                g.drawChar(c, lineX, lineY, 20);
                lineX += charWidth;
            }
        }
        
    }

}
