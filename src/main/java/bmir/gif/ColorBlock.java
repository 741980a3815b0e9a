package bmir.gif;

/**
 * The constructor sets priority and the index range; pixelWidth and pixelHeight start at 0.
 */
public final class ColorBlock {

    public int priority = -1;
    public int startIndex;
    public int endIndex;
    public int pixelWidth;
    public int pixelHeight;

    ColorBlock(int p, int s, int e) {
        priority = p;
        startIndex = s;
        endIndex = e;
    }
}
