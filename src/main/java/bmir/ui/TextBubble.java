/*
 * Draws a bubble as an inset panel with an optional highlight border, then writes the subtitle one
 * character at a time in small black text, wrapping when a line exceeds maxWidth pixels and
 * stopping after maxLines lines.
 */
package bmir.ui;

import bmir.ui.com.projectgoth.Roshan.UiUtils;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextBubble {

	public String title; 
	public String subtitle;
	public String caption;
	public int maxLines = 1;
	public int maxWidth = 5;
	public int bubbleWidth = 320;
	
	public final void drawBubble(Graphics g, int xcord, int y, int width, int h, boolean selected) {
		
		UiUtils.drawInsetPanel(g, xcord, width, y, h);
		if (selected)
			UiUtils.drawHighlightBorder(g, xcord, xcord + maxWidth, y, h);
		
		// A null or empty subtitle leaves only the panel drawn.
		if (subtitle == null || subtitle.length() <= 0)
			return;
		
		g.setColor(0x00000000);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		int lineWidth, charWidth;
		lineWidth = charWidth = 0;
				
		Font f = g.getFont();
		char chars[] = new char[subtitle.length()];
		subtitle.getChars(0, subtitle.length(), chars, 0);
		int numLines = 1;
		int yy = y+1;
		int xx = xcord+2;
				
		for (int i = 0; i < chars.length; ++i) {
			charWidth = f.charWidth(chars[i]);
			lineWidth += charWidth;
			if (lineWidth > maxWidth) {
				/* line is full; see if we may continue on the next line */
				if (numLines >= maxLines)
					/* already reached our max # of lines? stop right away */
					break;
				++numLines;
				yy += f.getHeight() + 1;
				xx = xcord+2;
				// The character that overflowed opens the new line, so its width seeds lineWidth;
				// e.g. with maxWidth 5 and 3-pixel characters, the second character gives 6 > 5
				// and wraps.
				lineWidth = charWidth;				
			}
			g.drawChar(chars[i], xx, yy, Graphics.TOP | Graphics.LEFT);
			// The next character's x is the left padding plus the width already used on this line.
			xx = xcord+2 + lineWidth;
		}
	}
}
