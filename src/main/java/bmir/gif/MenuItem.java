package bmir.gif;

/**
 * label comes from the third argument, value from the fourth.
 */
public final class MenuItem {

    public int type;
    public String label;
    public String value;

    public MenuItem(int t, int v, String s, String l) {
        type = t;
        label = s;
        value = l;
    }
}
