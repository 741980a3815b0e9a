/*
 * Plain holder for an index, a position and a size, with no behaviour.
 */
package bmir.chatui;

public final class ColorRegion {

  public int x;
  public int y;
  public int width;
  public int height;
  public int index;

  ColorRegion(int index, int x, int y) {
    this.index = -1;
    this.index = index;
    this.x = x;
    this.y = y;
  }
}
