package bmir.browser;

/**
 * Holds a point together with optional caption, tooltip and flag values.
 */
public final class Coordinate {

	/* X of coordinate */
	public int x;

	/* Y of coordinate */
	public int y;
   
	public String caption;
    
	/* tooltip */
	public String tooltip;
    
	/* Flags */
	public int flags;
    
	/**
	 * Coordinate constructor
	 * @param x x of coordinate.
	 * @param y y of coordinate.
	 */
	Coordinate(int x, int y) {
		// Flags start at zero, and caption and tooltip start as null.
		this.flags = 0;
		this.x = x;
		this.y = y;
	}
}
