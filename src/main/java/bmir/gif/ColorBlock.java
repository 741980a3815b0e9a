package bmir.gif;

/**
 * The constructor sets color and the left and top edges; right and bottom start at 0.
 */
public final class ColorBlock {

    public int color = -1;
    public int left;
    public int top;
    public int right;
    public int bottom;

    ColorBlock(int p, int s, int e) {
        color = p;
        left = s;
        top = e;
    }
}
