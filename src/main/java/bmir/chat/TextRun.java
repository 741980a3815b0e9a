/*
 * Snapshots a string with the Graphics context's current font style, font size and colour.
 */
package bmir.chat;

import javax.microedition.lcdui.Graphics;

final class TextRun {
	public int style = 0;
	public String text;
	public int color;
	public int size;
	
	TextRun(final Graphics g, final String s) {
		style = g.getFont().getStyle();
		text = s;
		color = g.getColor();
		size = g.getFont().getSize();
	}
}
