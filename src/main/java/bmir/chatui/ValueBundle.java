/*
 * Holds a label, key, value and int array in public fields, left empty or set together.
 */
package bmir.chatui;

public final class ValueBundle {
    public String label;
    public String key;
    public int[] data;
    public String value;

    public ValueBundle() {
    }

    public ValueBundle(String labelText, String value, String key, int[] byteData) {
        label = labelText;
        this.value = value;
        this.key = key;
        data = byteData;
    }
}
