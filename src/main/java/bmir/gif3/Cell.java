/*
 * Holds a column and row position with an optional label, span and tag.
 */
package bmir.gif3;

public final class Cell {
    public int col;
    public int row;
    public String label;
    public int span = 0;
    public String tag;
    
    Cell(int col, int row) {
        this.col = col;
        this.row = row;
    }
}
