/*
 * Pairs a text string with the font style, font size and colour read from a Graphics context when
 * the run is created.
 */
package bmir.emoticon;

import javax.microedition.lcdui.Graphics;

final class TextRun {
	public int style=0;
	public String text;
	public int color;
	public int fontSize;

	TextRun(Graphics g, String text) {
		style=g.getFont().getStyle();
		this.text = text;
		color=g.getColor();
		fontSize=g.getFont().getSize();
	}
}
