/*
 * Draws a form submit button sized to its label: a bevel box filled with a vertical gradient from
 * white to light blue, with a frame added when it is selected. RequestBuilder submits it as
 * key=label.
 */
package bmir.gif;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.protocol.com.projectgoth.Roshan.Utils;

final class SoftButton {

    String key;

    String label;

    SoftButton(String key, String displayLabel) {
        this.key = key;
        this.label = displayLabel;
    }

    /**
     * The box spans startY to labelY and is the label's width plus 10 px wide. Painting a selected
     * button also sets the renderer's status line to "Go!".
     */
    public final void paint(Graphics g, int startX, int startY, int labelY, boolean selected) {
        int i;
        int[] c;
        int textWidth;
        g.setColor(0, 0, 0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int buttonWidth = (textWidth = g.getFont().stringWidth(this.label)) + 10;
        Utils.drawBevelBox(g, startX, startX + buttonWidth, startY, labelY);
        i = startY + 2;
        // One line per pixel row, with the colour interpolated over startY+1..labelY-1.
        while (i <= labelY - 2) {
            c = ContactList.interpolate(255, 255, 255, 188, 212, 246, i, startY + 1, labelY - 1);
            g.setColor(c[0], c[1], c[2]);
            g.drawLine(startX + 1, i, startX + buttonWidth - 1, i);
            ++i;
        }
        if (selected) {
            Utils.drawTabFrame(g, startX, startX + buttonWidth, startY, labelY);
            HtmlRenderer.statusText = "Go!";
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0, 0, 0);
        g.drawString(this.label, startX + 6, startY + 1, Graphics.TOP | Graphics.LEFT);
    }
}
