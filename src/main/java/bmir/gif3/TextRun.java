/*
 * Captures a text string together with the Graphics context's current font style, font size and
 * color at construction.
 */
package bmir.gif3;

import javax.microedition.lcdui.Graphics;

final class TextRun {

		public int style = 0;
		public String text;
		public int color;
		public int fontSize;
		
		TextRun(Graphics g, String text) {
			style = g.getFont().getStyle();
			this.text = text;
			color = g.getColor();
			fontSize = g.getFont().getSize();
		}

 }
