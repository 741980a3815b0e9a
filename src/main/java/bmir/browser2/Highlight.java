/*
 * Records an id and a left/top origin; right and bottom start at zero.
 */
package bmir.browser2;

public final class Highlight {

  public int id = -1;
  public int left;
  public int top;
  public int right;
  public int bottom;

  Highlight(int i, int x, int y) {
    id = i;
    left = x;
    top = y;
  }
}
