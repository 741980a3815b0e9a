/*
 * Draws a labelled button: a frame, a vertical gradient from white to pale blue, and black text,
 * plus a bevel when the button is active.
 */
package bmir.browser;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.browser.com.projectgoth.Roshan.Utils;

final class Button {
	String name;
	String label;

	Button(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public final void draw(Graphics g, int x, int y1, int y2, boolean active) {
		g.setColor(0, 0, 0);
		g.setFont(Font.getFont(64, 0, 8));

		// The width is the label's pixel width plus 10, so the text drawn at x + 6 keeps about 4
		// px of space on its right.
		int w = g.getFont().stringWidth(label) + 10;
		Utils.drawFrame(g, x, x + w, y1, y2);

		// Vertical gradient fill, one line at a time.
		for (int y = y1 + 2; y <= y2 - 2; y++) {
			// Each line gets a colour between white and (188, 212, 246), chosen from where y lies
			// in the span y1 + 1 to y2 - 1.
			int[] color = BuddyList.interpolateColor(255, 255, 255, 188, 212, 246, y, y1 + 1, y2 - 1);
			g.setColor(color[0], color[1], color[2]);
			g.drawLine(x + 1, y, x + w - 1, y);
		}

		if (active) {
			Utils.drawBevel(g, x, x + w, y1, y2);
			// Drawing an active button also sets the renderer's shared status text.
			HtmlRenderer.statusText = "Go!";
		}

		g.setFont(Font.getFont(64, 0, 8));
		g.setColor(0, 0, 0);
		// Anchor 20 is TOP | LEFT.
		g.drawString(label, x + 6, y1 + 1, 20);
	}
}
