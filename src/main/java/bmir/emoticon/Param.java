/*
 * Name-value pair; the constructor stores only value, so name stays null unless assigned.
 */
package bmir.emoticon;

public final class Param {
    public String name = null;
    public String value;

    Param(String name, String value) {
        this.value = value;
    }
}
