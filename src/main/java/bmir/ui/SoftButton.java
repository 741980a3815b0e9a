/*
 * Draws a button for its caption: an inset panel as wide as the caption plus 10 pixels, a gradient
 * from white to light blue, a frame when selected, then the caption text.
 */
package bmir.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.ui.com.projectgoth.Roshan.UiUtils;

final class SoftButton
{
	String name;
	String caption;

	SoftButton(String name, String caption)
	{
		this.name = name;
		this.caption = caption;
	}

	public final void drawButton(Graphics g, int x, int top, int btnWidth, boolean selected)
	{
		g.setColor(0, 0, 0);
		g.setFont(Font.getFont(64, 0, Font.SIZE_SMALL));
		int right = x + g.getFont().stringWidth(caption) + 10;

		UiUtils.drawInsetPanel(g, x, right, top, btnWidth);
		
		// highlight
		int[] boxColor;
		
		// Fills rows from top + 2 to btnWidth - 2, so btnWidth serves as the bottom y coordinate
		// here and in the panel and frame calls.
		for (int index = top + 2; index <= btnWidth - 2; ++index)
		{
			boxColor = ContactList.interpolateColor(0xFF, 0xFF, 0xFF, 0xBC, 0xD4, 0xF6, index, top + 1, btnWidth - 1);
			g.setColor(boxColor[0], boxColor[1], boxColor[2]);
			g.drawLine(x + 1, index, right - 1, index);
		}

		if (selected)
		{
			UiUtils.drawButtonFrame(g, x, right, top, btnWidth);
			// A selected button also sets FormCanvas.buttonLabel to "Go!".
			FormCanvas.buttonLabel = "Go!";
		}
		
		g.setFont(Font.getFont(64, 0, Font.SIZE_SMALL));
		g.setColor(0, 0, 0);
		g.drawString(caption, x + 6, top + 1, Graphics.TOP | Graphics.LEFT);
	}
}
