/*
 * Public x, y position with an index (-1 by default) and w and h sizes left at zero.
 */
package bmir.emoticon;

public final class Highlight {
	public int x;
    public int y;
    public int w;
    public int h;
    public int index = -1;

    Highlight(int index, int x, int y) {
        this.index = index;
        this.x = x;
        this.y = y;
    }}
