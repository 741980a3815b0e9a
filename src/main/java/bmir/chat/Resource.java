/*
 * Mutable record filled field by field through setProperty, which maps numeric codes to fields.
 * Numeric fields go through Integer.parseInt, so a non-numeric value throws NumberFormatException,
 * and byte fields keep only the low 8 bits. The constructors differ in the category they set (1,
 * 0, 4 or 3) and in the fields they preset.
 */
package bmir.chat;

public final class Resource {
  /**
   * Stays -1 until code 53 sets it.
   */
  public int index = -1;
  public int width;
  public String title;
  public String caption;
  public String hint;
  public byte align;
  public String url;
  public String text;
  public String author;
  public String extra;
  public byte style;
  public byte weight;
  public byte spacing;
  public byte border;
  public byte kind;
  public byte flags;
  public int category;
  public String name;
  public boolean enabled;
  public int depth;

  /**
   * Category 1: stores title, kind cast to byte, and width taken from value.
   */
  public Resource(String title, int type, int value, int salt) {
    category = 1;
    this.title = title;
    this.width = value;
    this.kind = (byte) type;
    flags = 0;
  }

  /**
   * Category 0: stores name and width taken from weight, and starts with enabled false and depth
   * 0.
   */
  public Resource(String name, int weight, boolean state, int flags) {
    category = 0;
    this.name = name;
    enabled = false;
    width = weight;
    depth = 0;
  }

  public Resource(byte kind) {
    category = 4;
  }

  public Resource() {
    category = 3;
  }

  /**
   * Codes not listed leave the record unchanged. setProperty(54, "120") sets width to 120, while
   * setProperty(58, "300") stores 300 cast to byte, which is 44.
   */
  public final void setProperty(int code, String val) {
    switch (code) {
      case 55:
        name = val;
        break;
      case 57:
        hint = val;
        break;
      case 54:
        width = Integer.parseInt(val);
        break;
      case 58:
        align = (byte) Integer.parseInt(val);
        break;
      case 59:
        url = val;
        break;
      case 75:
        text = val;
        break;
      case 77:
        author = val;
        break;
      case 60:
        style = (byte) Integer.parseInt(val);
        break;
      case 76:
        weight = (byte) Integer.parseInt(val);
        break;
      case 78:
        spacing = (byte) Integer.parseInt(val);
        break;
      case 80:
        border = (byte) Integer.parseInt(val);
        break;
      case 79:
        extra = val;
        break;
      case 69:
        kind = (byte) Integer.parseInt(val);
        break;
      case 70:
        flags = (byte) Integer.parseInt(val);
        break;
      case 4:
        title = val;
        break;
      case 1:
        caption = val;
        break;
      case 53:
        index = Integer.parseInt(val);
    }
  }

  /**
   * Style 0 increases depth by one; any other style decreases it, with no lower bound.
   */
  public final void adjustDepth(int style, int flags) {
    if (style == 0) {
      depth++;
    } else {
      depth--;
    }
  }
}
