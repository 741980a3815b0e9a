package bmir.chatui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.chatui.com.projectgoth.Roshan.UiUtil;

/**
 * The Class Button.
 */
final class Button
{

		String mName;
		String mText;

		/**
		* Instantiates a new button.
		*/
		Button(String name, String text)
		{
		    super();
		    mName = name;
		    mText = text;
		}

		/**
		* Draw button.
		* 
		* @param g   The graphics to draw on.
		* @param x   The left edge.
		* @param y   The top edge.
		* @param fh  The bottom edge.
		* @param s   Whether the button is selected.
		*/
		public final void drawButton(final Graphics g, final int x, final int y, final int fh, final boolean s)
		{
		    g.setColor(0, 0, 0);
		    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		    // Width is the text width plus 10 pixels, and the text starts 6 pixels in.
		    int w = x + g.getFont().stringWidth(mText) + 10;
		    UiUtil.drawBox(g, x, w, y, fh);
		    for(int i = y + 2; i <= fh - 2; i++)
		    {
		        // Each row is shaded from white at the top to light blue at the bottom.
		        int c[] = BuddyList.interpolateColor(255, 255, 255, 188, 212, 246, i, y + 1, fh - 1);
		        g.setColor(c[0], c[1], c[2]);
		        g.drawLine(x + 1, i, w - 1, i);
		    }

		    if(s)
		    {
		        UiUtil.drawSelectBorder(g, x, w, y, fh);
		        // Drawing a selected button also sets the shared status text.
		        HtmlView.mStatusText = "Go!";
		    }
		    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		    g.setColor(0, 0, 0);
		    g.drawString(mText, x + 6, y + 1, Graphics.TOP | Graphics.LEFT);
		}

	}
