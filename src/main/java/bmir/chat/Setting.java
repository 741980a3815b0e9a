/*
 * Holds one settings entry: label, value, integer type and checked state. The second constructor
 * always makes a checked entry of type 6 and stores tickerMode in flagged; it ignores typeTicker
 * and colors.
 */
package bmir.chat;

public final class Setting {
  public String value;
  public String label;
  public boolean flagged;
  public int type;
  public boolean checked = false;

  public Setting(boolean checked, String title, int type, String value) {
    this.checked = checked;
    this.label = title;
    this.type = type;
    this.value = value;
  }

  public Setting(boolean typeTicker, boolean tickerMode, String title, int colors, String value) {
    checked = true;
    this.label = title;
    this.type = 6;
    this.value = value;
    this.flagged = tickerMode;
  }
}
