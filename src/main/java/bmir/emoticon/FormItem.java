/*
 * Plain record of one form input: kind, name, a flag byte, hint, length limit and default value,
 * each stored as passed to the constructor.
 */
package bmir.emoticon;

public final class FormItem {
    public int kind;
    public String name;
    public String hint;
    public int limit;
    public String defaultValue;
    public byte flags;

    public FormItem(int kind, String name, byte flags, String hint, int limit, String defaultValue) {
        this.kind = kind;
        this.name = name;
        this.flags = flags;
        this.hint = hint;
        this.limit = limit;
        this.defaultValue = defaultValue;
    }
}
