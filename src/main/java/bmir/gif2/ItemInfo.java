/*
 * Plain holder that pairs two integers given at construction with mutable flags, label and hint
 * fields.
 */
package bmir.gif2;

public final class ItemInfo {

    ItemInfo(int command, int action) {
        major = command;
        minor = action;
    }

    public int major;
    public int minor;
    public int flags = 0;
    public String label; 
    public String hint;

}
