package bmir.gif;

/**
 * path comes from the third argument, name from the fourth.
 */
public final class MenuItem {

    public int type;
    public String path;
    public String name;

    public MenuItem(int t, int v, String s, String l) {
        type = t;
        path = s;
        name = l;
    }
}
