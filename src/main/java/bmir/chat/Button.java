/*
 * Draws one form button sized to its label: a raised panel, a vertical gradient fill, and a
 * highlighted face when selected, which also sets the page status text to "Go!". The label is
 * drawn last in small plain black text.
 */
package bmir.chat;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.chat.com.projectgoth.Roshan.UiUtils;

 final class Button {
  String name;
  String label;

  Button(String name2, String label2) {
    this.name = name2;
    this.label = label2;
  }

  public final void paint(Graphics g, int x, int y, int rowY, boolean isSelected) {
    g.setColor(0, 0, 0);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    int width = g.getFont().stringWidth(label);
    // From here on width holds the button's right edge, not its width: label width plus 5 pixels
    // of padding on each side, so x=10 and a 40-pixel label give 60.
    width = x + width + 5 * 2;
    UiUtils.drawRaisedPanel(g, x, width, y, rowY);

    // One horizontal line per row from y+2 to rowY-2 leaves the panel border rows untouched. Each
    // row's colour comes from ContactList.interpolate between white and (188,212,246), for row i
    // within the range y+1..rowY-1.
    for (int i = y + 2; i <= rowY - 2; i++) {
      int[] buttonGradient = ContactList.interpolate(255, 255, 255, 188, 212, 246, i, y + 1, rowY - 1);
      g.setColor(buttonGradient[0], buttonGradient[1], buttonGradient[2]);
      g.drawLine(x + 1, i, width - 1, i);
    }

    if (isSelected) {
      UiUtils.drawButtonFace(g, x, width, y, rowY);
      HtmlPageView.statusText = "Go!";
    }

    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(0, 0, 0);
    g.drawString(label, x + 5 + 1, y + 1, Graphics.TOP | Graphics.LEFT);
  }
}
