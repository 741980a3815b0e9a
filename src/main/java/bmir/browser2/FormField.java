/*
 * Groups one form element's widget references, icon, position, size, padding and spacing as
 * package-visible mutable fields.
 */
package bmir.browser2;

import javax.microedition.lcdui.Image;

final class FormField {

  public ListMenu focus;
  public PasswordInput border;
  public WrappedText shadow;
  public Button background;
  public TextRun style;
  public StringFlag cursor;

  public Image icon;

  int left;
  int top;
  int width;
  int height;

  int padding;    
  int spacing;
}
