/*
 * Plain record of a dialog field with type, value, label, checked and hidden flags. The
 * five-argument constructor ignores its flag and type arguments, always setting type 6 and checked
 * true.
 */
package bmir.emoticon;

public final class Dialog {
    public int type;
    public String value;
    public String label;
    public boolean checked;
    public boolean hidden;

    public Dialog(boolean flag, String label, int type, String value) {
        this.checked = false;
        this.label = label;
        this.type = type;
        this.value = value;
    }

    public Dialog(boolean flag, boolean hidden, String label, int type, String value) {
        this.checked = true;
        this.label = label;
        this.type = 6;
        this.value = value;
        this.hidden = hidden;
    }
}
