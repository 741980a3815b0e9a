/*
 * Holds a start and end position plus label, tooltip and level, which defaults to zero.
 */
package bmir.ui2;

public final class Cell {
	public int startPos, endPos;
	
    public String label;
    
    public String tooltip;
	
    public int level = 0;

    Cell(int start, int end) {
    	startPos = start;
		endPos = end;
    }
}
