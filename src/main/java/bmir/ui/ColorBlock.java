/*
 * Holds a start and end range with an index; the constructor leaves weight and span at zero.
 */
package bmir.ui;

public final class ColorBlock {
    public int weight;
    public int index;
    public int end;
    public int start;
    public int span;

    ColorBlock(int idx, int s, int e) {
        this.index = -1;
        this.index = idx;
        this.start = s;
        this.end = e;
    }
}
