package bmir.ui2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.ui2.com.projectgoth.Roshan.Util;

// A form button with a name and a label, drawn as a box with a gradient.
final class SoftKey {

	// The name sent with the label when the form is submitted.
	String command;
	
	// The label of the button
	String label;
	
	SoftKey(String command, String label) {
		this.command = command;
		this.label = label;
	}

	/* Paint the soft key between the top py and the bottom pw, starting at px */
	public final void paint(Graphics g, int px, int py, int pw, boolean active) {
		g.setColor(0, 0, 0);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// totalWidth is the right edge, not a width: the label width plus 10 pixels of padding,
		// counted from px.
		int totalWidth = px + g.getFont().stringWidth(label) + 10;
		int startPx = px;
		int startPy = py;
		int totalPy = pw;
		Util.drawBevelBox(g, startPx, totalWidth, startPy, totalPy);
		int i;
        int[] rgb;
        // A gradient from white to light blue fills the box one line at a time, inside the border.
        for (i = startPy + 2; i <= totalPy - 2; i++) {
                rgb = ContactListPanel.interpolateColor(255, 255, 255, 188, 212, 246, i, startPy + 1, totalPy - 1);
                g.setColor(rgb[0], rgb[1], rgb[2]);
                g.drawLine(startPx + 1, i, totalWidth - 1, i);
        }
		if (active) {
			Util.drawTabHighlight(g, startPx, totalWidth, startPy, totalPy);
			// The active key also sets the shared action label.
			ImageUtil.actionLabel = "Go!";
		
		}
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(0, 0, 0);
			g.drawString(label, startPx + 6, startPy + 1, Graphics.LEFT|Graphics.TOP);
	}
       
}
