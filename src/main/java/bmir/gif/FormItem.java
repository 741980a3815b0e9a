package bmir.gif;

public final class FormItem {

    public boolean breakable = false;

    public boolean checked;

    public String value;

    public String label;

    public int kind;

    /**
     * The breakable flag is not stored, and breakable stays false.
     */
    public FormItem(boolean breakable, String value, int kind, String label) {
        this.value = value;
        this.kind = kind;
        this.label = label;
    }

    /**
     * Always kind TYPE_OPTION_ITEM and breakable; the breakable and kind arguments are ignored.
     */
    public FormItem(boolean breakable, boolean checked, String value, int kind, String label) {
        this.breakable = true;
        this.value = value;
        this.kind = FormScreen.TYPE_OPTION_ITEM;
        this.label = label;
        this.checked = checked;
    }
}
