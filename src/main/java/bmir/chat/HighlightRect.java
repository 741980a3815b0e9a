/*
 * Records an index and a line span; the constructor leaves both column fields at zero.
 */
package bmir.chat;

public final class HighlightRect {
	public int startCol;
	public int startLine;

	public int endLine;
	public int endCol;
	public int index = -1;

	HighlightRect(int i, int startY, int endY) {
		index = i;
		startLine = startY;
		endLine = endY;
	}
}
