/*
 * Pairs a text string with a mutable on/off flag.
 */
package bmir.browser2;

final class StringFlag {
    public boolean enabled = false;
    public String text;
    StringFlag(String _text, boolean _enabled) {
        text = _text;
        enabled = _enabled;
    }
}
