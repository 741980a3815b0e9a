/*
 * Mutable span from start to end with label, tooltip and a zero-default priority.
 */
package bmir.emoticon;

public final class Cell {
  public int start;
  public int end;
  public String label;
  public int priority = 0;
  public String tooltip;

  Cell(int start, int end) {
    this.start = start;
    this.end = end;
  }

}
