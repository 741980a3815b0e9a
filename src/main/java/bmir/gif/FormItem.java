package bmir.gif;

public final class FormItem {

    public boolean enabled = false;

    public boolean checked;

    public String label;

    public String value;

    public int kind;

    /**
     * The hidden flag is not stored, and enabled stays false.
     */
    public FormItem(boolean hidden, String name, int kind, String value) {
        this.label = name;
        this.kind = kind;
        this.value = value;
    }

    /**
     * Always kind 6 and enabled; the enabled argument ends up in checked.
     */
    public FormItem(boolean multiline, boolean enabled, String label, int height, String initialValue) {
        this.enabled = true;
        this.label = label;
        this.kind = 6;
        this.value = initialValue;
        this.checked = enabled;
    }
}
