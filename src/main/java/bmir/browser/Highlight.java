/*
 * Records an index and a top-left position; the constructor leaves right and bottom at zero.
 */
package bmir.browser;

public final class Highlight
{
	public int left, top, right, bottom;
	public int index;

	Highlight(int i, int x, int y)
	{
		index = -1;
		index = i;
		left = x;
		top = y;
	}
}
