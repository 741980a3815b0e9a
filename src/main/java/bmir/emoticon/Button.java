/*
 * Holds a form button's action and label and paints it as a bevelled box sized to its label,
 * filled with a vertical gradient and highlighted when selected. Request reads action and label as
 * a query pair.
 */
package bmir.emoticon;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.emoticon.com.projectgoth.Roshan.UiUtil;

final class Button {
    String action;
    String label;

    Button(String action, String label) {
        this.action = action;
        this.label = label;
    }

    public final void draw(Graphics g, int x, int topY, int bottomY, boolean selected) {
        g.setColor(0, 0, 0);
        g.setFont(Font.getFont(64, 0, 8));
        // The box is the label width plus 10 wide, giving 6 pixels before the text and 4 after it.
        int rightX = x + g.getFont().stringWidth(this.label) + 10;
        UiUtil.drawBevelBox(g, x, rightX, topY, bottomY);
        int yy = topY + 2;
        while (yy <= bottomY - 2) {
            int[] bg = ChatListView.interpolateColor(255, 255, 255, 188, 212, 246, yy, topY + 1, bottomY - 1);
            g.setColor(bg[0], bg[1], bg[2]);
            g.drawLine(x + 1, yy, rightX - 1, yy);
            ++yy;
        }
        if (selected) {
            UiUtil.drawHighlight(g, x, rightX, topY, bottomY);
            ImageUtil.goLabel = "Go!";
        }
        g.setFont(Font.getFont(64, 0, 8));
        g.setColor(0, 0, 0);
        g.drawString(this.label, x + 6, topY + 1, 20);
    }
}
