/*
 * Snapshots a string together with the given Graphics' current color, font style and font size at
 * construction time.
 */
package bmir.chatui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextRun {

  public int style;
  public String text;
  public int color;
  public int size;

  TextRun(Graphics g, String str) {
    style = Font.STYLE_PLAIN;
    style = g.getFont().getStyle();
    text = str;
    color = g.getColor();
    size = g.getFont().getSize();
  }
}
