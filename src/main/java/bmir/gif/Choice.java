/*
 * Holds a label together with a flag saying whether it is selected.
 */
package bmir.gif;

final class Choice {
    public String label;
    public boolean selected = false;
    Choice(String _label, boolean _selected)
    {
        this.label = _label;
        this.selected = _selected;
    }
}
