package bmir.gif;

/**
 * Plain holder for one menu row: its icon index, label, kind, right-hand detail text, id and hint.
 */
public final class Link {

    public int icon;

    public String label;

    public byte kind;

    public String hint;

    public int id;

    public String detail;

    public Link(int icon, String label, byte kind, String detail, int id, String hint) {
        this.icon = icon;
        this.label = label;
        this.kind = kind;
        this.detail = detail;
        this.id = id;
        this.hint = hint;
    }
}
