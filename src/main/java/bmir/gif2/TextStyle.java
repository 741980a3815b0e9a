/*
 * Snapshots the Graphics context's current colour, font style and font size with a text string, so
 * later changes to the Graphics leave the record unchanged.
 */
package bmir.gif2;

import javax.microedition.lcdui.Graphics;

final class TextStyle
{
	public String text;
	public int color;
	public int style = 0;
	public int size;
	
	TextStyle(Graphics g, String text)
	{
		style = g.getFont().getStyle();
		this.text = text;
		this.color = g.getColor();
		this.size = g.getFont().getSize(); 
	}
}
