/*
 * Paints a bevelled box and, when text is present, draws that text in black one character at a
 * time, moving to a new line whenever the running width passes padding and stopping once maxLines
 * is exceeded.
 */
package bmir.emoticon;

import bmir.emoticon.com.projectgoth.Roshan.UiUtil;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class WrappedTextBox {
    public String hint;
    public int maxLines = 1;
    public int padding = 5;
    public String label;
    public String text;
    public int width = 320;
    
    public final void paint(Graphics g, int x, int y, int w, int h, boolean drawLabel){
	UiUtil.drawBevelBox(g,x,w,y,h);
	if(drawLabel){
	    UiUtil.drawOutline(g,x,x+this.padding,y,h);
	}
	// Null or empty text leaves only the box painted.
	if(this.text != null && this.text.length() > 0){
	    g.setColor(0,0,0);
	    // Proportional face, plain style, small size; the anchor 20 below is TOP|LEFT.
	    g.setFont(Font.getFont(64,0,8));
	    Font font = g.getFont();
	    char[] chars = new char[this.text.length()];
	    this.text.getChars(0,this.text.length(),chars,0);
	    int cx = x + 2;
	    int lineNum = 1;
	    int x1 = 0;
	    int y1 = y + 1;
	    for(int i = 0; i < chars.length; i++){
		char ch = chars[i];
		int width = font.charWidth(ch);
		x1 += width;
		// With padding 5 and 3-pixel characters, the second character makes x1 reach 6 and starts
		// a new line.
		if(x1 > this.padding){
		    lineNum++;
		    if(lineNum > this.maxLines){
			return;
		    }
		    y1 += font.getHeight()+1;
		    // The wrapped character is drawn at the line start, so the running width restarts from
		    // its own width.
		    x1 = width;
		    cx = x + 2;
		}
		g.drawChar(ch,cx,y1,20);
		cx = x1 + x + 2;
	    }
	}
    }
}
