/*
 * Mutable holder for a row and column plus name, flags and value.
 */
package bmir.chat;

public final class Slot {
	public int row;
	public int column;
	public String name;
	public int flags = 0;
	public String value;
	
	Slot(int r, int c) {
		this.row = r;
		this.column = c;
	}
}
