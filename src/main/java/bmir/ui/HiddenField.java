/*
 * Pairs a string key with a string value, both set by the constructor.
 */
package bmir.ui;

final class HiddenField {
    public String key;
    public String value;

    HiddenField(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
