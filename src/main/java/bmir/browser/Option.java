/*
 * Holds a label and whether it is currently selected.
 */
package bmir.browser;

final class Option {

    public String label;
    public boolean selected = false;

    Option(String str, boolean flag) {
        label = str;
        selected = flag;
    }
}
