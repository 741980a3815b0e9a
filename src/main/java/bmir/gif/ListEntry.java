/*
 * Holds a mutable span from startPos to endPos plus text, label and flags, which start at zero.
 */
package bmir.gif;

public final class ListEntry {
    public int startPos;
    public int endPos;
    public String text;
    public int flags = 0;
    public String label;

    ListEntry(int startPos, int endPos) {
        this.startPos = startPos;
        this.endPos = endPos;
    }
}
