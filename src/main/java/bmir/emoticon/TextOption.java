/*
 * Holds a text string together with a flag saying whether it is enabled.
 */
package bmir.emoticon;

final class TextOption {
    public boolean enabled = false;
    public String text;
    
    TextOption(String text, boolean enabled) {
	this.text = text;
	this.enabled = enabled;
    }
}
