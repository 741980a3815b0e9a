/*
 * Stores a string together with the style, size and color read from a Graphics context when
 * constructed; because these are copied as ints, later changes to that context do not affect them.
 */
package bmir.browser;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextRun
{
    public int style = Font.STYLE_PLAIN;
    public String text;
	public int color;
	public int size;

    TextRun(Graphics g, String str)
    {
        style = g.getFont().getStyle();
        text = str;
		color = g.getColor();
		size = g.getFont().getSize();
    }
}
