/*
 * Holds one list choice; RequestBuilder submits its value.
 */
package bmir.gif;

public final class ListOption {

    public String label = null;

    public String value;

    ListOption(String label, String value) {
        this.value = value;
    }
}
