/*
 * Paints one form button sized to its caption: a frame, a white-to-light-blue gradient, and, when
 * focused, a selection mark plus "Go!" in the shared PageView status text; QueryBuilder sends its
 * title=caption pair.
 */
package bmir.gif2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.gif2.com.projectgoth.Roshan.UiUtil;

final class Button
{
	String title;
	String caption;
	
	
	Button(String _title, String _caption) {
		this.title = _title;
		this.caption = _caption;
	}
	
	
	public final void paint(Graphics g, int x1, int y1, int y2, boolean current) {
		// initialize the required resources
		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		// Width is the caption width plus 10, e.g. a 40 px caption at x1 = 10 ends at 60, with the
		// text inset 6 px.
		int x2 = x1 + g.getFont().stringWidth(this.caption) + 10;
		
		// draw the white frame and the border
		UiUtil.drawFrame(g, x1, x2, y1, y2);
        // set the gradient
		for (int i = y1 + 2; i <= y2 - 2; i++) {
			int[] rgb = ConversationList.interpolateColor(255, 255, 255, 188, 212, 246, i, y1 + 1, y2 - 1);
			g.setColor(rgb[0], rgb[1], rgb[2]);			
			
            g.drawLine(x1 + 1, i, x2 - 1, i);
		}
		if (current) {
			UiUtil.drawSelection(g, x1, x2, y1, y2);
			PageView.statusText = "Go!";
		}
		// draw the text
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0x000000);
		g.drawString(this.caption, x1 + 6, y1 + 1, 20);
	}
}
