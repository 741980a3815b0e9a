package bmir.chatui;

/**
 * Provides a representation of a checkbox.
 */
final class Checkbox {
    public String name;
    /**
     * Defaults to false, but the constructor always overwrites it with its argument.
     */
    public boolean enabled = false;

    /**
     * Constructor
     */
    Checkbox(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

}
