/*
 * Creates an empty one-slot Vector and a zero count; no method here reads them.
 */
package bmir.ui;

import java.util.Vector;

final class TextEditor {
    private Vector entries;
    private int count;

    public TextEditor() {
        this.entries = new Vector(1);
        this.count = 0;
    }
}
