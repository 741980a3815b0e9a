package bmir.browser2;

/**
 * A positioned entry with a label, flags and a hint.
 */
public final class Cell {

	/**
	 * Column index of the cell.
	 */
	public int col;

	/**
	 * Row index of the cell.
	 */
	public int row;

	/**
	 * Label text of the cell.
	 */
	public String label;

	/**
	 * State flags of the cell.
	 */
	public int flags = 0;
	
	/**
	 * Hint text of the cell.
	 */
	public String hint;

	/**
	 * Package-private, so cells are only created within this package; flags start at 0 and label
	 * and hint at null.
	 */
	Cell(int colIndex, int rowIndex) {
		col = colIndex;
		row = rowIndex;
	}
}
