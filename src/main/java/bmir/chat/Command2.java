/*
 * Plain data holder for a command's code, text, kind, URL, width and hint. The constructor's icon
 * argument is stored as hint.
 */
package bmir.chat;

public final class Command2 {
  public int code;
  public String text;
  public byte kind;
  public String url;
  public int width;
  public String hint;

  public Command2(int code, String text, byte kind, String url, int width, String icon) {
    this.code = code;
    this.text = text;
    this.kind = kind;
    this.url = url;
    this.width = width;
    this.hint = icon;
  }
}
