/*
 * Holds one piece of option text and whether it is selected.
 */
package bmir.gif3;

final class TextOption {
    public String text;
    public boolean selected = false;
    
    TextOption(String text, boolean selected) {
        this.text = text;
        this.selected = selected;
    }
}
