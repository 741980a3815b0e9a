/*
 * Draws a framed list item whose body text is placed one character at a time and wrapped within a
 * line budget. The raised frame comes first, then the focus border, then the text.
 */
package bmir.browser2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import bmir.browser2.com.projectgoth.Roshan.RoshanUtils;

final class WrappedText {
    public String title;
    public String body;
    public String hint;
    public int maxLines = 1;
    public int padding = 5;
    public int width = 320;
    /**
     * The body wraps whenever the summed character widths on a line exceed padding, not w. With
     * padding 5 and 3-pixel characters, one character fits per line.
     */
    public final void drawWrapped(Graphics g, int x, int y, int w, int itemHeight, boolean focus) {
        
            RoshanUtils.drawRaisedFrame(g, x, w, y, itemHeight);
            if (focus) {
                RoshanUtils.drawHighlightBorder(g, x, x+padding, y, itemHeight);
            }
            
            if (body != null && body.length() > 0) {
                g.setColor(0,0,0);
                g.setFont(Font.getFont(0x40,0,0x8));
                Font f = g.getFont(); 
                char [] chars = new char[body.length()];
                body.getChars(0, body.length(), chars, 0);
                int wrapWidth    = 0;
                int lineCount    = 1;
                int lineY        = y+1;
                int lineX        = x+2;
                for (int i=0; i<chars.length; i++) {
                    char c     = chars[i];
                    int charW  = f.charWidth(c);
                    if ((wrapWidth += charW) > padding) {
                        // When maxLines is reached, the remaining characters are dropped, so the
                        // default of 1 cuts the text after the first line.
                        if (lineCount >= maxLines) {
                            break;
                        } else {
                            lineCount++;
                            lineY += f.getHeight()+1;
                            lineX = x+2;
                            wrapWidth = charW;
                        }
                    }
                    g.drawChar(c, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                    
                    // The next character is placed after the width accumulated on this line,
                    // measured from the inner margin at x+2.
                    lineX = wrapWidth+x+2;
                }
            }
        
    }
}
