/*
 * Pairs a key string with a value string, both set by the constructor.
 */
package bmir.gif;

final class HiddenField {

    public String key;
    public String value;

    HiddenField(String k, String v) {
        key = k;
        value = v;
    }

}
