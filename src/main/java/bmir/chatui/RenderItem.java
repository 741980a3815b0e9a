package bmir.chatui;

import javax.microedition.lcdui.Image;

/**
 * Holds position, size, grid cell and optional attached parts; it has no behaviour.
 */
final class RenderItem {

  int width;
  int height;
  int offsetX;
  int offsetY;
  int column;
  int row;


  public Image image;
  public TextRun textStyle;
  public TextField layout;
  public Button background;
  public ScrollList border;
  public TextArea shadow;
  public Checkbox tint;
}
