package bmir.chatui;

import javax.microedition.lcdui.Image;

/**
 * Holds edges, kind, form index and optional attached parts; it has no behaviour.
 */
final class RenderItem {

  int left;
  int top;
  int right;
  int bottom;
  int kind;
  int formIndex;


  public Image image;
  public TextRun textRun;
  public TextField textField;
  public Button button;
  public ScrollList list;
  public TextArea textArea;
  public Checkbox checkbox;
}
