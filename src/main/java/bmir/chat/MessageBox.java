/*
 * Paints a raised panel, an optional highlight border, then the text in small plain black font,
 * wrapped character by character at the lineWidth field and cut off after maxLines lines.
 */
package bmir.chat;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import bmir.chat.com.projectgoth.Roshan.UiUtils;

final class MessageBox {
    
    public String name;

    public String title;

    public String text;

    public int maxLines = 1;

    public int lineWidth = 5;

    public int width = 320;
    
    
    public final void paint(Graphics g, int x, int y, int width, int height, boolean highlight) {
      
        UiUtils.drawRaisedPanel(g, x, width, y, height);
        
        if (highlight) {
            UiUtils.drawHighlightBorder(g, x, x + lineWidth, y, height);
        }
        
        if (text == null || text.length() <= 0) {
            return;
        }
        
        g.setColor(0, 0, 0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        Font f = g.getFont();
        
        
        char[] targetArray = new char[text.length()];
        text.getChars(0, text.length(), targetArray, 0);
        
        int numLines = 1;
        // Shadows the lineWidth field: this local is the running pixel width of the current line,
        // checked against the field as the wrap limit.
        int lineWidth = 0;
        int lineHeight = y + 1;
        
        int left = x + 2;
        
        for (int i = 0; i < targetArray.length; i++) {
             char c = targetArray[i];
                      
            int cw = f.charWidth(c);
            lineWidth += cw;
            // With a limit of 50 and 6-pixel characters, the ninth character brings the total to
            // 54, moves to a new line and is drawn first there.
            if (lineWidth > this.lineWidth) {
                if (numLines >= maxLines) {
                    break;
                }
                numLines++;
                lineHeight += f.getHeight() + 1;
                lineWidth = cw;
                left = x + 2;
            }

            // Anchor 20 is TOP|LEFT, so lineHeight is the glyph's top edge.
            g.drawChar(c, left, lineHeight, 20);

            left = lineWidth + x + 2;
        }
        
        
    }

}
