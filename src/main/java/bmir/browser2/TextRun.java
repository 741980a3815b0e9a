package bmir.browser2;

import javax.microedition.lcdui.Graphics;

final class TextRun {

  public int color;
  public int size;
  public String text;
  public int style = 0; //BOLD, ITALIC or UNDERLINED

  /**
   * Snapshots g's current font style, size and color, so later changes to g don't alter this run.
   */
  TextRun(Graphics g, String s) {
    style = g.getFont().getStyle();
    text = s;
    color = g.getColor();
    size = g.getFont().getSize(); //SIZE_SMALL, SIZE_MEDIUM or SIZE_LARGE
  }
}
